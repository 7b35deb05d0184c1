/*
 * Reads and writes the state of one map screen as a Hashtable of boxed values, stored with Java
 * serialization in "<mapName>_SavedData.ser" in the app folder. The name constructor reads the
 * file at once and overwrites the field defaults key by key. The full constructor takes every
 * value from its caller and counts it as a map state. doSave always writes the route and track
 * ids, and writes the extents, flags and pins only when readed is set. Read and write failures are
 * logged and otherwise ignored.
 */
package it.brinotor.map;

import android.util.Log;

import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Last state of a map screen: its extents, the active route and track and the distance pins. It
 * is kept like SettingsData, as a serialized table in the app folder, one file per map name.
 * A new instance built from the map name holds what the file holds (stateReaded() tells whether
 * it held a map state); doSave writes the instance back. An instance that read no state saves
 * only its route and track ids, so no empty extents are stored as a map state.
 */
public class SavedData {

	private static final String TAG = "SavedData";

	/**
	 * Map extents in the integer units MapInfos returns; 0 until read or given.
	 */
	public int west;
	public int north;
	public int east;
	public int south;
	/**
	 * -1 stands for no route or track, and it is also what stays when the file has no such key.
	 */
	public int routeID = -1;
	public int trackID = -1;

	private boolean editing;
	private boolean pinsEnabled;
	/**
	 * Pin coordinates; -1 until placed, read or given.
	 */
	private int pin1X = -1;
	private int pin1Y = -1;
	private int pin2X = -1;
	private int pin2Y = -1;

	private final String mapName;
	/**
	 * True only if the loaded table had the "west" key or the full constructor was used; it
	 * decides what doSave writes.
	 */
	private boolean readed;

	public SavedData(String mapName) {
		this.mapName = mapName;
		doLoad();
	}

	public SavedData(MapInfos extents, int routeID, int trackID, boolean editing, boolean pinsEnabled,
			int pin1X, int pin1Y, int pin2X, int pin2Y, String mapName) {
		this.mapName = mapName;
		this.west = extents.getWest();
		this.north = extents.getNorth();
		this.east = extents.getEast();
		this.south = extents.getSouth();
		this.routeID = routeID;
		this.trackID = trackID;
		this.editing = editing;
		this.pinsEnabled = pinsEnabled;
		this.pin1X = pin1X;
		this.pin1Y = pin1Y;
		this.pin2X = pin2X;
		this.pin2Y = pin2Y;
		// It holds a map state of its own, saved like one read from the file.
		this.readed = true;
	}

	private File getFile() {
		// The map name goes into the file name as given, so each name has its own file.
		return new File(ApplicationCommonPaths.appPath, mapName + "_SavedData.ser");
	}

	public boolean stateReaded() {
		return readed;
	}

	private void doLoad() {
		File f = getFile();
		// With no file the fields keep their defaults and readed stays false.
		if (!f.exists())
			return;
		try {
			FileInputStream fileIn = new FileInputStream(f);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> values = (Hashtable<String, Object>) in.readObject();
			in.close();
			fileIn.close();

			// The route and track ids are read apart from the extents, since doSave writes them
			// even when there is no map state.
			if (values.containsKey("routeID"))
				routeID = (Integer) values.get("routeID");
			if (values.containsKey("trackID"))
				trackID = (Integer) values.get("trackID");
			// "west" stands for the whole group, which doSave always writes together; if another
			// key of the group were missing, unboxing its null would throw into the catch after
			// some fields had already been overwritten, and readed would stay false.
			if (values.containsKey("west")) {
				west = (Integer) values.get("west");
				north = (Integer) values.get("north");
				east = (Integer) values.get("east");
				south = (Integer) values.get("south");
				editing = (Boolean) values.get("editing");
				pinsEnabled = (Boolean) values.get("pinsEnabled");
				pin1X = (Integer) values.get("pin1X");
				pin1Y = (Integer) values.get("pin1Y");
				pin2X = (Integer) values.get("pin2X");
				pin2Y = (Integer) values.get("pin2Y");
				readed = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to read the saved map state", e);
		}
	}

	public void doSave() {
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put("routeID", routeID);
		values.put("trackID", trackID);
		// Without a state of its own the instance writes only the two ids, as described above.
		if (readed) {
			values.put("west", west);
			values.put("north", north);
			values.put("east", east);
			values.put("south", south);
			values.put("editing", editing);
			values.put("pinsEnabled", pinsEnabled);
			values.put("pin1X", pin1X);
			values.put("pin1Y", pin1Y);
			values.put("pin2X", pin2X);
			values.put("pin2Y", pin2Y);
		}
		try {
			File f = getFile();
			File dir = f.getParentFile();
			// Creates the app folder on the first save; without it, opening the output file would
			// fail.
			if (dir != null && !dir.exists())
				dir.mkdirs();
			FileOutputStream fileOut = new FileOutputStream(f);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(values);
			// Closing the object stream flushes the table into the file before the file stream is
			// closed.
			out.close();
			fileOut.close();
		} catch (Exception e) {
			Log.e(TAG, "Unable to save the map state", e);
		}
	}
}
