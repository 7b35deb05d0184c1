/*
 * Presents an ArticleInfo as a map item at its coordinates, named after it.
 */
package it.brinotor.common;

import it.brinotor.map.ArticleInfo;
import it.brinotor.resources.R;

public class ArticleItem extends GeoItems {

	private ArticleInfo mArticleInfo;

	public ArticleItem(ArticleInfo article) {
		// Map id -1 makes removeFromDb report success without deleting anything.
		super(article.lonMM, article.latMM, -1);
		mArticleInfo = article;
	}
	
	@Override
	public int getIconId() {
		return R.drawable.article_map;
	}
	
	@Override
	public String getName() {
		return mArticleInfo.name;
	}
	
	public long getArticleId() {
		return mArticleInfo.id;
	}

}
