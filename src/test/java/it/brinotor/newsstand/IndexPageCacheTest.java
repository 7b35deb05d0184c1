/*
 * Checks the store's on-disk copy of an index page across three fetches: first load, unchanged
 * page and changed page. load issues the request and polls until the Page listener records a file
 * path or an error. A server-side download between fetches changes the page's counts, and with
 * them its ETag, which decides whether the copy is kept or replaced.
 */
package it.brinotor.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import it.brinotor.AppHost;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.newsstand.store.StoreService.IndexType;
import it.brinotor.newsstand.store.StoreUtils;

/**
 * The store keeps each index page under the ETag the server gave it, asks with that ETag, keeps
 * the copy on 304 and replaces it when the page changed; each order has its own copy.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class IndexPageCacheTest {

	/**
	 * Collects the asynchronous outcome: completed sets path, and either error callback sets error
	 * as text. load stops polling at whichever arrives first.
	 */
	private static final class Page implements StoreUtils.PaginableRequestListener {
		String path;
		String error;

		public void completed(int page, String filePath) {
			path = filePath;
		}

		public void onException(Exception e) {
			error = e.toString();
		}

		public void onHttpError(int code, String message) {
			error = code + " " + message;
		}
	}

	private static String load(StoreService store, String order) throws Exception {
		Page page = new Page();
		// The TopFree page is requested with the order under test. The 0 and 1 reappear in the
		// cached file's name checked below.
		store.updateIndexPage(IndexType.TopFree, 0, 1, -1, -1, order, page);
		// Polls at most 200 × 50 ms, about 10 s. If neither callback arrives, path stays null and
		// that null is returned.
		for (int i = 0; i < 200 && page.path == null && page.error == null; i++)
			AppHost.idleFor(50);
		assertNull(page.error);
		return page.path;
	}

	@Test
	public void pageKeptUnderItsETagUntilItChanges() throws Exception {
		AppHost.startApplication();
		StoreService store = AppHost.service(StoreService.class);
		String first = load(store, "downloads");
		// The name is made of type, order, the 0 and 1 arguments, and a hex tag ending in .json.
		assertTrue(new File(first).getName().matches("TopFree_downloads_0_1_[0-9a-f]+\\.json"));
		assertEquals(first, store.getCachedIndexPage(IndexType.TopFree, 0, "downloads", 1));
		// Copies are kept per order, so a different order has none yet.
		assertNull(store.getCachedIndexPage(IndexType.TopFree, 0, "published_at", 1));

		// unchanged: 304, and the copy is not written again
		new File(first).setLastModified(0);
		assertEquals(first, load(store, "downloads"));
		assertEquals(0, new File(first).lastModified());

		// a download elsewhere changes the counts on the page, so its ETag
		URL fetch = new URL(AppHost.server().baseUrl() + "/articles/fetch_ndf/2?token=" + GetToken.GETTOKENINSTANCE.getToken());
		// A direct fetch of article 2 changes the download counts on the server, so the next
		// request no longer matches the stored ETag.
		assertEquals(200, ((HttpURLConnection) fetch.openConnection()).getResponseCode());
		String second = load(store, "downloads");
		assertNotEquals(first, second);
		// The replaced copy is deleted, not left beside the new one.
		assertFalse(new File(first).exists());
		assertEquals(second, store.getCachedIndexPage(IndexType.TopFree, 0, "downloads", 1));

		store.clearCachedIndexPage();
		assertNull(store.getCachedIndexPage(IndexType.TopFree, 0, "downloads", 1));
	}
}
