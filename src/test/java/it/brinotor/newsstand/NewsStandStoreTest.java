/*
 * Walks the news stand store's tabs, reached from the map's menu through the library. It checks
 * top free, an article's details and reviews, categories, magazines, nearby as pins and as a list,
 * and the language filter. Then come a download, search, and the return to the map. The store's
 * ActivityController is kept so toggleLanguage can pause and resume the store around the Languages
 * screen. current reads whichever screen the store shows now, so each step depends on the tab the
 * previous one chose.
 */
package it.brinotor.newsstand;

import android.content.Context;
import static it.brinotor.Steps.tagged;
import static it.brinotor.newsstand.Screens.back;
import static it.brinotor.newsstand.Screens.clickRow;
import static it.brinotor.newsstand.Screens.current;
import static it.brinotor.newsstand.Screens.followController;
import static it.brinotor.newsstand.Screens.pins;
import static it.brinotor.newsstand.Screens.rows;
import static it.brinotor.newsstand.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import it.brinotor.AppHost;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.Steps;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.ArticleDetailsActivity;
import it.brinotor.newsstand.store.Languages;
import it.brinotor.newsstand.store.ReviewsActivity;
import it.brinotor.newsstand.store.SearchActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/**
 * The news stand store, opened from the map's menu through the library: top free, an
 * article's details and reviews, categories, magazines, nearby on the map and as a list, search
 * and the article languages; each tab shows one Map / My library bar.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NewsStandStoreTest {

	@Test
	public void storeTabsFromTheMenu() throws Exception {
		Activity map = AppHost.startMap();
		// another reader has reviewed the Balearics article
		String token = AppHost.server().addAccount("sea@example.org", "wave1", "seadog");
		HttpURLConnection post = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/articles/review/3?title=Useful&review=Good+list").openConnection();
		post.setRequestMethod("POST");
		post.setRequestProperty("Cookie", "remember_token=" + token);
		assertEquals(200, post.getResponseCode());

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		tagged(menu.getWindow().getDecorView(), MenuActivity.NEWSSTAND_ID).performClick();
		NewsStandActivity newsStand = AppHost.follow(NewsStandActivity.class);
		LibraryActivity library = AppHost.follow(LibraryActivity.class);
		library.findViewById(R.id.titleRightButton).performClick();
		back(library, newsStand);
		// Followed as a controller rather than an activity, so its lifecycle can be driven later.
		ActivityController<StoreActivity> storeController = followController(StoreActivity.class);
		StoreActivity store = storeController.get();
		AppHost.idleFor(1000);
		// The OK button must be laid out with a height before it is pressed.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.NewsStandSettingsOK).getHeight() > 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.NewsStandSettingsOK).performClick();

		// top free, by downloads; an article's details and its reviews
		Activity top = current(store);
		assertTrue(texts(store).containsAll(Arrays.asList("News stand", "Top free", "Popular")));
		// The bar label must appear once, not once per stacked screen.
		assertEquals(1, Collections.frequency(texts(store), "My library"));
		assertEquals(1, ((TextView) store.findViewById(R.id.categoriesButton)).getLineCount());
		// Top free lists by downloads.
		assertEquals(Arrays.asList("Marinas of the Balearics", "Anchoring in the Gulf of Poets", "Regata delle isole"), rows(top));
		clickRow(top, "Marinas of the Balearics");
		Activity details = current(store);
		assertEquals(ArticleDetailsActivity.class, details.getClass());
		assertTrue(texts(details).containsAll(Arrays.asList("Laura Smith", "Coastal Cruising", "1 review")));
		details.findViewById(R.id.DownloadArticleReviewBottomRelativeLayout).performClick();
		ReviewsActivity reviews = AppHost.follow(ReviewsActivity.class);
		AppHost.idleFor(1500);
		assertTrue(texts(reviews).containsAll(Arrays.asList("1. Useful", "Good list")));
		TextView review = Steps.text(Steps.root(reviews), "1. Useful");
		// light on the dark row the list draws it on
		assertTrue(Color.luminance(review.getCurrentTextColor()) - Color.luminance(((ColorDrawable) ((View) review.getParent()).getBackground()).getColor()) > 0.5);

		store.findViewById(R.id.categoriesButton).performClick();
		// Choosing a category narrows the list to that category's articles.
		clickRow(current(store), "Marinas");
		assertEquals(Arrays.asList("Marinas of the Balearics"), rows(current(store)));

		store.findViewById(R.id.magazinesButton).performClick();
		Activity magazines = current(store);
		assertEquals(Arrays.asList("Coastal Cruising", "Vela e Porti"), rows(magazines));
		clickRow(magazines, "Vela e Porti");
		// Choosing a magazine narrows the list to its articles.
		assertEquals(Arrays.asList("Regata delle isole"), rows(current(store)));

		// nearby: one pin per article around the map's centre, then the same as a list
		store.findViewById(R.id.nearByButton).performClick();
		Activity nearby = current(store);
		Set<String> pinned = new HashSet<>();
		// pins gathers pin titles into a set, so only membership is compared, not order.
		pins(nearby.getWindow().getDecorView(), pinned);
		assertEquals(new HashSet<>(Arrays.asList("Marinas of the Balearics", "Anchoring in the Gulf of Poets", "Regata delle isole")), pinned);
		nearby.findViewById(R.id.viewaslist).performClick();
		// As a list the nearby articles come in a different order from top free.
		assertEquals(Arrays.asList("Regata delle isole", "Anchoring in the Gulf of Poets", "Marinas of the Balearics"), rows(current(store)));

		// without Italian articles the top list loses the regatta; ticked again, it comes back
		store.findViewById(R.id.topfreeButton).performClick();
		// languages never fetched yet: the screen fetches them first
		store.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).edit().remove("NEWSSTAND_LANGUAGE").commit();
		toggleLanguage(store, storeController, "Italian");
		// With Italian unticked, the Italian regatta drops out of top free.
		assertEquals(Arrays.asList("Marinas of the Balearics", "Anchoring in the Gulf of Poets"), rows(current(store)));
		toggleLanguage(store, storeController, "Italian");
		assertEquals(Arrays.asList("Marinas of the Balearics", "Anchoring in the Gulf of Poets", "Regata delle isole"), rows(current(store)));

		// the Balearics details were left by a tab switch: the regatta shows and downloads its own
		clickRow(current(store), "Regata delle isole");
		details = current(store);
		assertTrue(texts(details).containsAll(Arrays.asList("Marco Bianchi", "Vela e Porti")));
		details.findViewById(R.id.DownloadArticleDownloadButton).performClick();
		AppHost.idleFor(1500);
		// The download wrote the regatta's files under its id 2, and nothing for the Balearics' id
		// 3.
		assertTrue(new File(ApplicationCommonPaths.articlesPath, "2/toExp/document.xml").exists());
		assertFalse(new File(ApplicationCommonPaths.articlesPath, "3").exists());

		store.findViewById(R.id.searchButton).performClick();
		Activity results = current(store);
		results.findViewById(R.id.fakeSearchBar).performClick();
		ActivityController<SearchActivity> search = followController(SearchActivity.class);
		// the search framework hands the typed query to the searchable activity
		Intent query = new Intent(Intent.ACTION_SEARCH);
		query.putExtra(SearchManager.QUERY, "marina");
		// newIntent delivers the query the way the platform's search would.
		search.newIntent(query);
		// Returning to the results tab makes it run the search.
		back(search.get(), results);
		AppHost.idleFor(1500);
		assertEquals(Arrays.asList("Marinas of the Balearics"), rows(results));
		// another tab and back: the search tab shows its results again, before it is bound anew
		store.findViewById(R.id.categoriesButton).performClick();
		AppHost.idleFor(500);
		store.findViewById(R.id.searchButton).performClick();
		// The search tab shows its last results at once, without a new search.
		assertEquals(Arrays.asList("Marinas of the Balearics"), rows(current(store)));
		// the search tab has the bar once too, and it takes the user back to the map
		assertEquals(1, Collections.frequency(texts(store), "My library"));
		results.findViewById(R.id.backToMapButton).performClick();
		assertTrue(store.isFinishing());
		// Leaving through the map button finishes the store with result code 3000.
		assertEquals(3000, shadowOf(store).getResultCode());
	}

	/**
	 * Pauses the store while Languages is in front and resumes it after Languages closes. This
	 * mirrors the lifecycle of a real return, so the store's resume runs with the changed
	 * languages.
	 */
	private static void toggleLanguage(StoreActivity store, ActivityController<StoreActivity> storeController, String name) throws Exception {
		Activity top = current(store);
		top.findViewById(R.id.languagesButton).performClick();
		storeController.pause();
		Languages languages = AppHost.follow(Languages.class);
		// Lets the language list load before a row is clicked.
		AppHost.idleFor(500);
		clickRow(languages, name);
		// The title's left button closes Languages and keeps the change.
		languages.findViewById(R.id.titleLeftButton).performClick();
		back(languages, top);
		storeController.resume();
	}
}
