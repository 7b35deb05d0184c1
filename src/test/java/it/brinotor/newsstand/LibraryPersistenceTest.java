/*
 * Checks that the library survives a restart of the store service. Articles are added, one is
 * marked downloaded and listed again, and the library is then read through a freshly created
 * service. restarted builds that service, so nothing carries over in memory and everything
 * asserted must come from what the first service saved.
 */
package it.brinotor.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import it.brinotor.AppHost;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.newsstand.store.StoreService.LibraryEntry;

/**
 * The library outlives the store service: a new service reads what the last one wrote, an
 * article listed again keeps its downloaded mark, and a removed article stays removed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LibraryPersistenceTest {

	private static StoreService restarted() {
		// Builds and creates a separate StoreService instance, so it can only know the library
		// through storage.
		return Robolectric.buildService(StoreService.class).create().get();
	}

	@Test
	public void libraryReadBackByTheNextService() throws Exception {
		AppHost.startApplication();
		StoreService store = AppHost.service(StoreService.class);
		store.addArticle("{\"id\":7,\"name\":\"Regata\",\"category_id\":2,\"magazine\":\"Vela e Porti\"}");
		store.setArticleDownloaded(7, true);
		// the store's list hands the article again, without the mark
		store.addArticle("{\"id\":7,\"name\":\"Regata, second edition\",\"category_id\":2,\"magazine\":\"Vela e Porti\"}");
		store.addArticle("{\"id\":8,\"name\":\"Marinas\",\"category_id\":6,\"magazine\":\"Coastal Cruising\"}");
		assertTrue(StoreService.libraryHasArticles());

		StoreService again = restarted();
		LibraryEntry[] entries = again.getArticles();
		// Two entries, not three. The repeated id 7 replaced its entry and kept first place.
		assertEquals(2, entries.length);
		assertEquals(7, entries[0].id);
		assertEquals(2, entries[0].category);
		assertEquals("Vela e Porti", entries[0].magazine);
		assertEquals("Regata, second edition", entries[0].json.getString("name"));
		assertTrue(again.isArticleDownloaded(7));
		assertEquals(false, again.isArticleDownloaded(8));

		// The first removal returns the entry and the second returns null, so removing twice is
		// harmless.
		assertNotNull(again.removeArticle(7));
		assertNull(again.removeArticle(7));
		// Another fresh service shows the removal was saved, not just held in memory.
		entries = restarted().getArticles();
		assertEquals(1, entries.length);
		assertEquals(8, entries[0].id);
	}
}
