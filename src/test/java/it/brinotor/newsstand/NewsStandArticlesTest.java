package it.brinotor.newsstand;

import static it.brinotor.Steps.tagged;
import static it.brinotor.newsstand.Screens.all;
import static it.brinotor.newsstand.Screens.back;
import static it.brinotor.newsstand.Screens.clickRow;
import static it.brinotor.newsstand.Screens.clickText;
import static it.brinotor.newsstand.Screens.current;
import static it.brinotor.newsstand.Screens.rows;
import static it.brinotor.newsstand.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.brinotor.AppHost;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.reader.GalleryActivity;
import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.newsstand.reader.RateAndReviewActivity;
import it.brinotor.newsstand.store.ReviewsActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import stubs.server.StubServer;

/**
 * The article installed at the start is in the library; an article downloaded from the store
 * opens in the reader (font size and face, gallery, share, rate and review), the library lists
 * both by category and magazine, the new one is deleted, the store lists its review as written,
 * a second download opens too, and the installed one opens its PDF.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NewsStandArticlesTest {

	private static final String BALEARICS = "Marinas of the Balearics";
	private static final String GULF = "Anchoring in the Gulf of Poets";
	private static final String REGATTA = "Regata delle isole";

	@Test
	public void articleDownloadedReadReviewedAndDeleted() throws Exception {
		Activity map = AppHost.startMap();
		StubServer server = AppHost.server();
		server.addAccount("reader@example.org", "pages1", "reader");
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		tagged(menu.getWindow().getDecorView(), MenuActivity.NEWSSTAND_ID).performClick();
		NewsStandActivity newsStand = AppHost.follow(NewsStandActivity.class);
		LibraryActivity library = AppHost.follow(LibraryActivity.class);
		assertEquals(Collections.singletonList(GULF), rows(current(library)));

		// download from the store's details: the store hands over to the library's recent articles
		library.findViewById(R.id.titleRightButton).performClick();
		back(library, newsStand);
		StoreActivity store = AppHost.follow(StoreActivity.class);
		AppHost.idleFor(1000);
		ShadowDialog.getLatestDialog().findViewById(R.id.NewsStandSettingsOK).performClick();
		clickRow(current(store), BALEARICS);
		current(store).findViewById(R.id.DownloadArticleDownloadButton).performClick();
		back(store, newsStand);
		library = AppHost.follow(LibraryActivity.class);
		Activity articles = current(library);
		assertEquals(Arrays.asList(BALEARICS, GULF), rows(articles));

		// the finished download opens the reader
		NewsreaderActivity reader = AppHost.follow(NewsreaderActivity.class);
		AppHost.idleFor(1500);
		List<String> shown = texts(reader);
		assertTrue(shown.containsAll(Arrays.asList(BALEARICS, "Book ahead in July and August; most marinas answer on channel 9.")));
		TextView paragraph = (TextView) reader.getScrollView().getChildAt(2);
		Object face = paragraph.getTypeface();
		reader.findViewById(R.id.mod_text_button).performClick();
		LinearLayout popup = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) popup.getChildAt(0)).getChildAt(1).performClick(); // the larger A
		ListView fonts = (ListView) popup.getChildAt(1);
		fonts.getAdapter().getView(1, null, fonts).performClick(); // Georgia
		assertEquals(NewsreaderActivity.DEFAULT_FONT_SIZE + NewsreaderActivity.INCR, paragraph.getTextSize(), 0);
		assertNotSame(face, paragraph.getTypeface());

		HorizontalListView gallery = (HorizontalListView) reader.findViewById(R.id.gallery);
		assertEquals(1, gallery.getCount());
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		GalleryActivity pictures = AppHost.follow(GalleryActivity.class);
		assertTrue(texts(pictures).contains("Palma harbour"));

		reader.findViewById(R.id.shareButton).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), reader.getString(R.string.button_tell));
		Intent mail = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(BALEARICS, mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// rating asks for an account first; the stand-in stores the rate and the review
		reader.findViewById(R.id.rateReviewButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ThreeButtonRegisterButton2).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.LoginEmailEditText)).setText("reader@example.org");
		((EditText) login.findViewById(R.id.LoginPasswordEditText)).setText("pages1");
		login.findViewById(R.id.LoginButton).performClick();
		RateAndReviewActivity rate = AppHost.follow(RateAndReviewActivity.class);
		List<View> fields = new ArrayList<>();
		all(rate.getWindow().getDecorView(), RatingBar.class, fields);
		all(rate.getWindow().getDecorView(), EditText.class, fields);
		rate.findViewById(R.id.titleRightButton).performClick(); // nothing given yet
		AppHost.idleFor(200);
		assertEquals(rate.getString(R.string.error_data_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(server.reviews(3).isEmpty());
		((RatingBar) fields.get(0)).setRating(4);
		((EditText) fields.get(1)).setText("Handy");
		((EditText) fields.get(2)).setText("Clear list of berths & fuel");
		rate.findViewById(R.id.titleRightButton).performClick();
		AppHost.idleFor(1500);
		assertTrue(rate.isFinishing());
		assertEquals(Collections.singletonMap(1, 4), server.rates(3));
		assertEquals("Handy", server.reviews(3).get(0).title());

		// the library by category and by magazine
		library.findViewById(R.id.categoriesMenuButton).performClick();
		assertEquals(Arrays.asList("All", "Boating", "Marinas"), rows(current(library)));
		library.findViewById(R.id.magazinesMenuButton).performClick();
		assertEquals(Collections.singletonList("Coastal Cruising"), rows(current(library)));
		library.findViewById(R.id.recentMenuButton).performClick();
		articles = current(library);
		// delete from the library: the entry and the article's files go
		reader.findViewById(R.id.backToLibrary).performClick();
		ListView list = Screens.list(articles);
		View row = list.getAdapter().getView(0, null, list);
		AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
		longClick.onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idleFor(200);
		assertEquals(Collections.singletonList(GULF), rows(articles));
		assertFalse(new File(ApplicationCommonPaths.articlesPath, "3").exists());

		// the store lists the review; the regatta is downloaded and read too
		library.findViewById(R.id.titleRightButton).performClick();
		back(library, newsStand);
		store = AppHost.follow(StoreActivity.class);
		clickRow(current(store), BALEARICS);
		current(store).findViewById(R.id.DownloadArticleReviewBottomRelativeLayout).performClick();
		Activity reviews = AppHost.follow(ReviewsActivity.class);
		AppHost.idleFor(1500);
		assertTrue(texts(reviews).containsAll(Arrays.asList("1. Handy", "Clear list of berths & fuel")));
		current(store).findViewById(R.id.titleBackButton).performClick();
		clickRow(current(store), REGATTA);
		current(store).findViewById(R.id.DownloadArticleDownloadButton).performClick();
		back(store, newsStand);
		library = AppHost.follow(LibraryActivity.class);
		articles = current(library);
		reader = AppHost.follow(NewsreaderActivity.class);
		AppHost.idleFor(1500);
		assertTrue(texts(reader).containsAll(Arrays.asList(REGATTA, "La prima tappa parte da Portoferraio con il maestrale al traverso.")));
		assertEquals(1, ((HorizontalListView) reader.findViewById(R.id.gallery)).getCount());
		reader.findViewById(R.id.backToLibrary).performClick();

		// the installed article brings its PDF
		clickRow(articles, GULF);
		reader = AppHost.follow(NewsreaderActivity.class);
		AppHost.idleFor(1500);
		reader.findViewById(400).performClick(); // the PDF button, renumbered by the reader
		Intent pdf = shadowOf(reader).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		assertTrue(pdf.getData().getPath().endsWith("/articles/1/toExp/article.pdf"));
	}
}
