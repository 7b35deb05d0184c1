/*
 * Seeds two markers on the server for a new account, starts the app as a returning user with sync
 * on, and waits until both arrive locally. After that, each change is made on one side, through
 * remote or rename, and then awaited with UdsSteps.waitFor. The server's op field is then expected
 * to read 2 after a rename and 3 after a delete. The server and user fields are set at the start
 * of the test and read by remote.
 */
package it.brinotor.uds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import it.brinotor.AppHost;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.resources.R;
import stubs.server.StubServer;

/**
 * Sync, changes: the app starts with sync on for a user who logged in on an earlier run; renames
 * and deletes go both ways, and of two changes of one marker the later one wins on both sides
 * (the server answers 204 to the older).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UdsChangesTest {

	private StubServer server;
	private String user;

	@Test
	public void changesAndDeletesGoBothWaysAndTheLaterChangeWins() throws Exception {
		server = AppHost.server();
		user = server.addAccount("skipper@example.com", "secret2", "skipper");
		// Both markers are seeded with op 1 and the same modification time in seconds.
		remote("A", 1, 1700000000, "Anchorage");
		remote("C", 1, 1700000000, "Cove");
		UdsSteps.startWithSyncOn("skipper@example.com", "secret2", user);
		Context app = RuntimeEnvironment.getApplication();
		// getDbIdFromUUID gives a positive row id once a uuid is stored locally, and a negative
		// value when it is not.
		UdsSteps.waitFor(() -> Utils.getDbIdFromUUID(app, "A") > 0 && Utils.getDbIdFromUUID(app, "C") > 0);

		// another device renamed A later than the user does: the server keeps its copy, the app takes it
		double later = System.currentTimeMillis() / 1000 + 1000;
		// later is the current second count plus 1000, with the milliseconds dropped by integer
		// division. It puts the remote change ahead of the local rename, so the remote copy must
		// win.
		remote("A", 2, later, "Theirs");
		// This local rename is older than the server's copy.
		rename(Utils.getDbIdFromUUID(app, "A"), "Mine");
		UdsSteps.waitFor(() -> "Theirs".equals(name(app, "A")));
		// The server kept its own name, not the rename.
		assertTrue(server.udsObjects(user).get("A").contents().contains("<name>Theirs</name>"));

		// another device deleted A; the user renames C, then deletes it
		remote("A", 3, later + 1, "Theirs");
		// C is renamed while A's remote delete, op 3, waits to be picked up.
		rename(Utils.getDbIdFromUUID(app, "C"), "Cala");
		// A negative id means A was removed locally.
		UdsSteps.waitFor(() -> Utils.getDbIdFromUUID(app, "A") < 0);
		// C's rename reached the server as op 2 with the new name.
		assertEquals(2, server.udsObjects(user).get("C").op());
		assertTrue(server.udsObjects(user).get("C").contents().contains("<name>Cala</name>"));
		AddMarkerActivity c = UdsSteps.screen(AddMarkerActivity.class, Utils.getDbIdFromUUID(app, "C"));
		// The delete asks for confirmation, and the positive button of the latest alert confirms
		// it.
		UdsSteps.find(c, Button.class, c.getString(R.string.del)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the server shows op 3 for C, then expects -1 for its local row.
		UdsSteps.waitFor(() -> server.udsObjects(user).get("C").op() == 3);
		assertEquals(-1, Utils.getDbIdFromUUID(app, "C"));
	}

	private void remote(String uuid, int op, double modDate, String name) {
		// Puts a marker object of type 1 for the current user; the op and the modification time
		// decide which side wins.
		server.putUdsObject(user, uuid, 1, op, modDate, UdsSteps.marker(uuid, name));
	}

	private static void rename(int dbId, String name) {
		// Opens the marker's screen by row id, sets the first EditText found, and presses the
		// button whose text is the done string.
		AddMarkerActivity screen = UdsSteps.screen(AddMarkerActivity.class, dbId);
		UdsSteps.find(screen, EditText.class, null).setText(name);
		UdsSteps.find(screen, Button.class, screen.getString(R.string.done)).performClick();
	}

	private static String name(Context app, String uuid) {
		int id = Utils.getDbIdFromUUID(app, uuid);
		// Returns null while the uuid has no local row, so a wait polling this keeps going instead
		// of throwing.
		return id < 0 ? null : Utils.buildGenericItemFromId(app, id).getName();
	}
}
