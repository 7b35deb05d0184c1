/*
 * Goes through the shop to start the Advanced Map Options trial, then plays the system's backup
 * and restore by calling NavBackupAgent's onBackup and onRestore directly. It uses Robolectric's
 * backup shadows for the data streams. The single backed-up entity is decoded with the counters
 * manager's own reader to check the trial counter. That entity is then used as the restore input
 * after the counters file has been deleted. Counters are indexed by feature type, so MAP_OPTIONS
 * picks the same entry in the live, backed-up and restored vectors.
 */
package it.brinotor.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import it.brinotor.AppHost;
import it.brinotor.MainActivity;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.navinapp.ShopSteps;
import it.brinotor.resources.R;

/**
 * The user starts the map options trial from the shop; the trial counters file is written
 * and a backup asked for. The system backs the counters up through NavBackupAgent and, once the
 * file is lost, restores it from that backup.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TrialCountersBackupTest {

	/**
	 * The index of the map options counter in every counters vector that is read.
	 */
	private static final int MAP_OPTIONS = BackedupCounter.BACKUP_COUNTER_TYPE.ADVANCED_MAP_OPTIONS;
	/**
	 * The store product id the trial's counter must carry through backup and restore.
	 */
	private static final String MAP_OPTIONS_ID = "it.brinotor.singleappeuhd.mo";

	@Test
	public void startedTrialIsBackedUpAndRestored() throws Exception {
		ProductListActivity shop = ShopSteps.openShop(ShopSteps.startMap());
		BackedupCountersManager counters = BackedupCountersManager.getInstance();
		// DATA_FILE_NAME is used as the file's path as it stands, and the file must already exist
		// once the shop is open.
		File file = new File(NavBackupAgent.DATA_FILE_NAME);
		assertTrue(file.exists());
		assertFalse(counters.isTrialStartedForFeature(MAP_OPTIONS));

		ShopSteps.tapProduct(shop.getListView(), "Advanced Map Options");
		ProductDetailsActivity details = AppHost.follow(ProductDetailsActivity.class);
		ShopSteps.later();
		details.findViewById(R.id.tryProductButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog asks to confirm the trial, and its positive button starts it.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Starting the trial opens the map again with the MO_TRIAL_STARTED extra set to true.
		Intent mapInTrial = shadowOf(details).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mapInTrial.getComponent().getClassName());
		assertTrue(mapInTrial.getBooleanExtra(ProductDetailsActivity.MO_TRIAL_STARTED, false));
		assertTrue(counters.isTrialActiveForFeature(MAP_OPTIONS));
		// The shadow records whether the app asked for a backup once the counters changed.
		assertTrue(shadowOf(new BackupManager(shop)).isDataChanged());

		// the system's backup
		File dir = shop.getCacheDir();
		// An empty old state file plays a first backup, one with no earlier state.
		File oldState = new File(dir, "old.state");
		oldState.createNewFile();
		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		// onBackup reads the old state, writes the entities to out and writes the new state file.
		Robolectric.setupBackupAgent(NavBackupAgent.class).onBackup(open(oldState), out, open(new File(dir, "new.state")));
		BackupDataEntity entity = shadowOf(out).getEntities().get(0);
		assertEquals("nav_data", entity.key());
		// The entity's bytes are in the same format the manager reads from its counters file.
		BackedupCounter backedUp = counters.readDataFromDataInputStream(new DataInputStream(new ByteArrayInputStream(entity.data()))).get(MAP_OPTIONS);
		assertTrue(backedUp.ismEnabled());
		assertEquals(MAP_OPTIONS_ID, backedUp.getmProductStoreID());

		// the counters file is lost; the system restores the backup
		assertTrue(file.delete());
		// Restores the same entity with app version 1, writing the counters file again at the same
		// path.
		Robolectric.setupBackupAgent(NavBackupAgent.class).onRestore(BackupDataInputBuilder.newBuilder().addEntity(entity).build(), 1,
				open(new File(dir, "restore.state")));
		Vector<BackedupCounter> restored = counters.readDataFromFileLocked(new RandomAccessFile(file, "r"));
		assertTrue(restored.get(MAP_OPTIONS).ismEnabled());
		assertEquals(0, restored.get(MAP_OPTIONS).getmCounter());
		assertEquals(MAP_OPTIONS_ID, restored.get(MAP_OPTIONS).getmProductStoreID());
	}

	private static ParcelFileDescriptor open(File f) throws Exception {
		// MODE_CREATE creates the state files when they are missing; read-write lets the agent
		// read one state and write another.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}
}
