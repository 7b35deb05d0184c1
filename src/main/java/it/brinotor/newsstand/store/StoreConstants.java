/*
 * Builds the store's request URLs by appending a path and query parameters to
 * TargetCostants.BASE_URL, and holds the paging, timeout and language defaults. The list requests
 * share the language parameters from getLanguagesString. The top, category and magazine lists add
 * lat and lon only when both differ from -1. Free text is URL-encoded first, and review text is
 * encoded twice over.
 */
package it.brinotor.newsstand.store;

import android.net.Uri;
import android.util.Log;

import it.brinotor.newsstand.store.StoreService.LanguageSetting;
import it.brinotor.target.TargetCostants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class StoreConstants {

	public static final String NEWSSTAND_INITIALIZED = "NEWSSTAND_INITIALIZED";
	public static final String NEWSSTAND_LANGUAGES = "NEWSSTAND_LANGUAGE";
	/**
	 * Not final, so other code can change the default page and page size at run time.
	 */
	public static int DEFAULT_PAGE = 1;
	public static int DEFAULT_PER_PAGE = 25;
	public final static int STORE_DEFAULT_TIMEOUT = 10000; //10 seconds in milliseconds
	public static final String DEFAULT_LANGUAGE = "all";
	public static final String ALL_LANGUAGES = "all";
	public static final String NO_ENGLISH = "no_en";
	public enum StoreLanguages {
		EN, ALL
	};

	
/**
 * Adds one parameter per language. An active one with id 3 gives "&languages[]=3", an inactive
 * English gives "&languages[]=no_en" and an inactive Italian gives "&languages[]=no_it"; any other
 * inactive language adds nothing. An empty list gives "", and the leading "&" lets the result
 * follow an existing query.
 */
private static String getLanguagesString(List<LanguageSetting> langs) {
		StringBuilder s = new StringBuilder();
			for (LanguageSetting lang : langs) {
				if (lang.isActive()) {
					s.append("&languages[]=" + lang.getId());
				} else {
					if (lang.getName().equals("English")) {
						s.append("&languages[]=" + NO_ENGLISH);
					} else if (lang.getName().equals("Italian")) {
						s.append("&languages[]=" + "no_it");
					}
				}
			}
		return s.toString();
	}
	
	public static String getArticlesMetaInfoUrl(int article_id) {
		return TargetCostants.BASE_URL + "/articles/article_by_id/" + article_id;
	}
	
	public static String getPreinstalledArticlesUrl(List<LanguageSetting> languages) {
		return TargetCostants.BASE_URL + "/articles/preloaded_article_list?app_name=Marine_EuropeHDAndroid" + getLanguagesString(languages);
	}
	
	public static String getTopFreeUrl(int page, int per_page, double lat, double lon, String apiToken, List<LanguageSetting> languages, String orderBy) {
		// The concat runs on the language string before the + chain joins it, so order_by lands
		// last. Example: page 2, per_page 25, token t, no languages and orderBy x give
		// ".../articles/top/free?page=2&per_page=25&token=t&order_by=x".
		String tmpUrl = TargetCostants.BASE_URL + "/articles/top/free?page=" + (page) + 
				"&per_page=" + per_page + 
				"&token=" + apiToken + 
				getLanguagesString(languages).
				concat("&order_by=" + orderBy);

		// -1 in either coordinate leaves out both; lat 45.1 with lon -1 adds no location.
		if (lat != -1 && lon != -1)
			tmpUrl = tmpUrl.concat("&lat=" + lat + "&lon=" + lon);

		return tmpUrl;
	}
	
	/**
	 * url_suffix is sent as the token parameter.
	 */
	public static String getSingleArticleUrl(int id, String url_suffix, String language) {
		return TargetCostants.BASE_URL + "/articles/fetch_ndf/" + id + "?token=" + url_suffix + "&language=" + language;
	}

	public static String getMagazineLogoUrl(String image_url) {
		String result = TargetCostants.BASE_URL + image_url; 
		// Only spaces are escaped; other characters in image_url pass through as they are.
		return result.replace(" ", "%20");
	}

	public static String getCategoriesUrl(String api_token) {
		return TargetCostants.BASE_URL + "/articles/categories?token=" + api_token;
	}

	public static String getArticlesByCategoryUrl(int id, int page, double lat, double lon, int per_page, String api_token, List<LanguageSetting> languages, String orderBy) {
		String tmpUrl = TargetCostants.BASE_URL + "/articles/category/" + id +
												"?page=" + (page) + 
 												"&per_page=" + per_page + 
												"&token=" + api_token + 
												getLanguagesString(languages).
												concat("&order_by=" + orderBy);

		if (lat != -1 && lon != -1)
			tmpUrl = tmpUrl.concat("&lat=" + lat + "&lon=" + lon);

		return tmpUrl;
	}
	
	/**
	 * -1 for radius leaves the radius parameter out; the longitude goes out as lng, not lon.
	 * Unlike the other lists, this one has no order_by, and lat and lng are always sent.
	 */
	public static String getNearArticlesUrl(float lat, float lon, float radius, int page, int per_page, String api_token, List<LanguageSetting> languages) {
		String result = TargetCostants.BASE_URL + 
				"/articles/article_near_location?" +
				"lat=" + lat + 
				"&lng=" + lon + 
				(radius != -1 ? ("&radius=" + radius): "") +
				"&page=" + (page) + 
				"&per_page=" + per_page + 
				"&token=" + api_token +
				getLanguagesString(languages);
		return result;
	}
	
	public static String getSearchKeywordUrl(String query, int page, int per_page, String token, List<LanguageSetting> languages) {
		String escapedQuery = "";
		try { //URL-encoding the query
			// URLEncoder turns a space into "+", so "sail boat" becomes "sail+boat". If UTF-8 is
			// reported unsupported, the method returns "" instead of a URL.
			escapedQuery = URLEncoder.encode(query, "utf-8");
		}
		catch (UnsupportedEncodingException excp) {
			excp.printStackTrace();
			return "";
		}
		String result = TargetCostants.BASE_URL + "/articles/search_keywords?query=" + escapedQuery + 
				"&page=" + page +
				"&per_page=" + per_page +
				"&token=" + token + 
				getLanguagesString(languages);
		return result;
	}
	
	public static String getLiveSearchKeywordUrl(String query, int page, int per_page, String token, List<LanguageSetting> languages) {
		// The query is URL-encoded, as in getSearchKeywordUrl.
		String escapedQuery = "";
		try {
			escapedQuery = URLEncoder.encode(query, "utf-8");
		}
		catch (UnsupportedEncodingException excp) {
			excp.printStackTrace();
			return "";
		}
		String result = TargetCostants.BASE_URL + "/articles/live_search_keywords?query=" + escapedQuery +
				"&page=" + page +
				"&per_page=" + per_page +
				"&token=" + token + 
				getLanguagesString(languages);
		return result;
	}

	public static String getArticleRateUrl(int article_id, int rate, String api_token) {
		return TargetCostants.BASE_URL + "/articles/rate/" + article_id + "?rate=" + rate + "&token=" + api_token;
	}
	
	public static String getArticleReview(int article_id, String api_token) {
		return TargetCostants.BASE_URL + "/articles/review/" + article_id + "?token=" + api_token;
	}

	public static String getArticleReview(int article_id, String title, String review, String api_token) {
		// A null title or review is sent as an empty parameter.
		if (title == null)
			title = "";
		if (review == null)
			review = "";
		
		// Line breaks become spaces before the escaping, so they turn into %2520 as well. Each
		// text is percent-encoded and its escapes encoded once more (a space becomes %2520): the
		// server decodes the query once and keeps the text, which the reviews screen decodes.
		String reviewNoBreak = review.replace("\r\n", " ").replace("\n", " ");
		String titleNoBreak = title.replace("\r\n", " ").replace("\n", " ");
		
		// Uri.encode turns a literal percent into "%25", which then becomes "%2525": "50%" is sent
		// as "50%2525".
		String reviewN = Uri.encode(reviewNoBreak).replace("%", "%25");
		String titleN = Uri.encode(titleNoBreak).replace("%", "%25");
		Log.i("review", reviewN);
		Log.i("title", titleN);
		
		String path = "/articles/review/" + article_id;
		String query = "review=" + reviewN + "&title=" + titleN;
		String uri = TargetCostants.BASE_URL + path + "?" + query;
		Log.i("StoreConstants","getArticleReview() uri: " + uri);
		return uri.toString();
	}

	public static String getArticlePerMagazines(int magazine_id, int page, int per_page, double lat, double lon, String apiToken, List<LanguageSetting> languages, String orderBy) {
		String tmpUrl = TargetCostants.BASE_URL + "/articles/magazine/" + magazine_id + "?page=" + (page) + 
				"&per_page=" + per_page + 
				"&token=" + apiToken + 
				getLanguagesString(languages).
				concat("&order_by=" + orderBy);

		if (lat != -1 && lon != -1)
			tmpUrl = tmpUrl.concat("&lat=" + lat + "&lon=" + lon);

		return tmpUrl;
	}

	public static String getReviewsByArticleUrl(int id, int page, int per_page, String api_token) {
		return TargetCostants.BASE_URL + "/articles/reviews_by_article/" + id + 
				"?page=" + page +
				"&per_page=" + per_page +
				"&token=" + api_token;
	}

	/**
	 * No token is added to this request, and the path is /article/ rather than /articles/.
	 */
	public static String getArticleInfoUrl(long mId) {
		return TargetCostants.BASE_URL + "/article/" + mId;
	}
	
    public static String getArticleLanguages(String apiToken) {
    	return TargetCostants.BASE_URL + "/languages?token=" + apiToken;
    }
	
	public static String getMagazines(String apiToken) {
		return TargetCostants.BASE_URL.
				concat("/articles/magazines?token=" + apiToken);	
	}

	static String getGoToMagazineStatsUrl(String apiToken, long articleId) {
		return TargetCostants.BASE_URL;																
	}

}
