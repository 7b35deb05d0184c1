package it.brinotor.newsstand;

import static it.brinotor.newsstand.Screens.back;
import static it.brinotor.newsstand.Screens.clickRow;
import static it.brinotor.newsstand.Screens.current;
import static it.brinotor.newsstand.Screens.findTagged;
import static it.brinotor.newsstand.Screens.followController;
import static it.brinotor.newsstand.Screens.rows;
import static it.brinotor.newsstand.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import it.brinotor.AppHost;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.reader.GalleryActivity;
import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.newsstand.reader.RateAndReviewActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.uds.AndroidSaxParserFactory;

/** J23: news stand articles: preinstalled, download, read, rate and review, delete. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NewsStandArticlesTest {

	@Test
	public void articleDownloadedReadReviewedAndDeleted() throws Exception {
		AndroidSaxParserFactory.install();
		Activity map = AppHost.startMap();
		AppHost.server().addAccount("reader@example.org", "pages1", "reader");
		AppHost.idleFor(1000);
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		findTagged(menu.getWindow().getDecorView(), MenuActivity.NEWSSTAND_ID).performClick();
		NewsStandActivity newsStand = AppHost.follow(NewsStandActivity.class);
		LibraryActivity library = AppHost.follow(LibraryActivity.class);
		System.out.println("LIB " + rows(current(library)));
		library.findViewById(R.id.titleRightButton).performClick();
		back(library, newsStand);
		StoreActivity store = AppHost.follow(StoreActivity.class);
		AppHost.idleFor(1000);
		ShadowDialog.getLatestDialog().findViewById(R.id.NewsStandSettingsOK).performClick();
		clickRow(current(store), "Marinas of the Balearics");
		Activity details = current(store);
		details.findViewById(R.id.DownloadArticleDownloadButton).performClick();
		System.out.println("STORE finishing " + store.isFinishing() + " " + shadowOf(store).getResultCode());
		back(store, newsStand);
		library = AppHost.follow(LibraryActivity.class);
		Activity mine = current(library);
		System.out.println("LIB2 " + rows(mine));
		NewsreaderActivity reader = AppHost.follow(NewsreaderActivity.class);
		AppHost.idleFor(1500);
		System.out.println("READER " + texts(reader));
		// fonts
		reader.findViewById(R.id.mod_text_button).performClick();
		android.widget.PopupWindow fonts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("POPUP " + fonts);
		android.widget.LinearLayout popup = (android.widget.LinearLayout) fonts.getContentView();
		((android.view.ViewGroup) popup.getChildAt(0)).getChildAt(1).performClick();
		android.widget.ListView fontList = (android.widget.ListView) popup.getChildAt(1);
		fontList.getAdapter().getView(1, null, fontList).performClick();
		for (int i = 0; i < reader.getScrollView().getChildCount(); i++) { android.view.View c = reader.getScrollView().getChildAt(i); if (c instanceof android.widget.TextView) System.out.println("ROW " + ((android.widget.TextView) c).getText() + " " + ((android.widget.TextView) c).getTextSize() + " " + ((android.widget.TextView) c).getTypeface()); }
		// gallery
		com.devsmart.android.ui.HorizontalListView gallery = (com.devsmart.android.ui.HorizontalListView) reader.findViewById(R.id.gallery);
		System.out.println("GALLERY " + gallery.getCount());
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		GalleryActivity pictures = AppHost.follow(GalleryActivity.class);
		AppHost.idleFor(500);
		System.out.println("PICTURES " + texts(pictures));
		// share
		reader.findViewById(R.id.shareButton).performClick();
		Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tell a friend");
		Intent mail = shadowOf(reader).getNextStartedActivity();
		System.out.println("MAIL " + mail + " " + mail.getExtras());
		// rate and review
		reader.findViewById(R.id.rateReviewButton).performClick();
		AppHost.idleFor(500);
		Dialog account = ShadowDialog.getLatestDialog();
		account.findViewById(R.id.ThreeButtonRegisterButton2).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.LoginEmailEditText)).setText("reader@example.org");
		((EditText) login.findViewById(R.id.LoginPasswordEditText)).setText("pages1");
		login.findViewById(R.id.LoginButton).performClick();
		RateAndReviewActivity rate = AppHost.follow(RateAndReviewActivity.class);
		((android.widget.RatingBar) Screens.first(rate.getWindow().getDecorView(), android.widget.RatingBar.class)).setRating(4);
		java.util.List<android.view.View> edits = new java.util.ArrayList<>();
		Screens.all(rate.getWindow().getDecorView(), EditText.class, edits);
		((EditText) edits.get(0)).setText("Handy");
		((EditText) edits.get(1)).setText("Clear list of berths");
		rate.findViewById(R.id.titleRightButton).performClick();
		AppHost.idleFor(1500);
		System.out.println("RATED " + AppHost.server().rates(3) + " " + AppHost.server().reviews(3) + " " + rate.isFinishing());
		// back to the library, delete
		reader.findViewById(R.id.backToLibrary).performClick();
		android.widget.ListView list = ((it.brinotor.hd.TranslucentListActivity) mine).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			System.out.println("LROW " + texts(row) + " " + list.getOnItemLongClickListener());
			if (texts(row).contains("Marinas of the Balearics")) list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
		}
		android.app.AlertDialog delete = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DEL " + shadowOf(delete).getMessage() + " " + shadowOf(delete).getTitle());
		delete.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idleFor(200);
		System.out.println("AFTERDEL " + rows(mine) + " " + new java.io.File(it.brinotor.ApplicationCommonPaths.articlesPath, "3").exists());
		clickRow(mine, "Anchoring in the Gulf of Poets");
		reader = AppHost.follow(NewsreaderActivity.class);
		AppHost.idleFor(1500);
		reader.findViewById(400).performClick();
		Intent pdf = shadowOf(reader).getNextStartedActivity();
		System.out.println("PDF " + pdf);
	}
}
