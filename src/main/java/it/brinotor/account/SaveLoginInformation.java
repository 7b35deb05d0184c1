/*
 * Keeps the account login (username, password, token and its expiry, nickname, id and e-mail
 * confirmation flag) as one serialized Hashtable in a single file under the app folder. The
 * constructor loads that file into the fields. The setters change only the instance, and saveInfo
 * rewrites the whole file from it. read and saveInfo both lock the AccountConstants.sem monitor,
 * so within the process a read never runs while the file is being written. The static flag records
 * that some instance has loaded the file successfully.
 */
package it.brinotor.account;

import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * The stored login of the user, kept in the hidden file ApplicationCommonCostants.LOGINUGC_DATA_FILE
 * under the app folder (the file RequestsThread deletes on a 403). A new instance holds what the
 * file holds, if it exists; saveInfo writes the instance back. Null values are not stored.
 */
public class SaveLoginInformation {

	private static final String TAG = "SaveLoginInformation";
	private static final String PASSWORD = "password";

	/**
	 * Volatile, so a thread calling hasBeenRead sees the value set by whichever thread ran read.
	 * It becomes true only after every field was filled from the file, and nothing here ever sets
	 * it back to false.
	 */
	private static volatile boolean sHasBeenRead = false;

	private String username;
	private String password;
	private String userToken;
	private String tokenExpiresAt;
	private String nickname;
	private int userId;
	private boolean emailConfirmed;

	public SaveLoginInformation() {
		// Loading happens in the constructor. An instance made while the file is absent or
		// unreadable keeps the defaults: null strings, id 0 and false.
		read();
	}

	/**
	 * The path is rebuilt on every call from ApplicationCommonPaths.appPath, so exists, read and
	 * saveInfo always agree on the same file.
	 */
	private static File getFile() {
		return new File(ApplicationCommonPaths.appPath, ApplicationCommonCostants.LOGINUGC_DATA_FILE);
	}

	/**
	 * Tests only that the file is present. A present but unreadable file still gives true here,
	 * while read leaves the fields at their defaults.
	 */
	public static boolean exists() {
		return getFile().exists();
	}

	/**
	 * True once the stored login has been loaded in this process.
	 */
	public static boolean hasBeenRead() {
		return sHasBeenRead;
	}

	private void read() {
		synchronized (AccountConstants.sem) {
			File f = getFile();
			// With no file the fields keep their defaults and sHasBeenRead stays unchanged.
			if (!f.exists())
				return;
			try {
				FileInputStream fileIn = new FileInputStream(f);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				// A file holding an object that is not a Hashtable fails this cast with
				// ClassCastException. That exception is caught below, so sHasBeenRead stays false.
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> values = (Hashtable<String, Object>) in.readObject();
				in.close();
				fileIn.close();

				username = (String) values.get(AccountConstants.USER);
				password = (String) values.get(PASSWORD);
				userToken = (String) values.get(AccountConstants.TOKEN);
				tokenExpiresAt = (String) values.get(AccountConstants.TOKENEXPIRESAT);
				nickname = (String) values.get(AccountConstants.NICKNAME);
				Integer id = (Integer) values.get(AccountConstants.ID);
				// Keys absent from the map come back as null, so a missing id reads as 0 and a
				// missing confirmation flag reads as false.
				userId = id == null ? 0 : id;
				Boolean confirmed = (Boolean) values.get(AccountConstants.EMAILCONFIRMED);
				emailConfirmed = confirmed != null && confirmed;
				sHasBeenRead = true;
			} catch (Exception e) {
				Log.e(TAG, "Unable to read the login information", e);
			}
		}
	}

	public void saveInfo() {
		// Hashtable throws NullPointerException on a null value, so null strings are left out
		// rather than put. A later read then gets null for them again.
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		if (username != null) values.put(AccountConstants.USER, username);
		if (password != null) values.put(PASSWORD, password);
		if (userToken != null) values.put(AccountConstants.TOKEN, userToken);
		if (tokenExpiresAt != null) values.put(AccountConstants.TOKENEXPIRESAT, tokenExpiresAt);
		if (nickname != null) values.put(AccountConstants.NICKNAME, nickname);
		// The two primitives are boxed and always written, so a saved file always holds ID and
		// EMAILCONFIRMED, even when they are 0 or false.
		values.put(AccountConstants.ID, userId);
		values.put(AccountConstants.EMAILCONFIRMED, emailConfirmed);

		// The map is built from this instance outside the lock. Only the file I/O is serialized
		// with read.
		synchronized (AccountConstants.sem) {
			try {
				File f = getFile();
				File dir = f.getParentFile();
				// If the folder cannot be created, opening the stream below fails and the catch
				// logs it.
				if (dir != null && !dir.exists())
					dir.mkdirs();
				// FileOutputStream truncates the file, so the whole file is replaced. A field that
				// is now null disappears from the file instead of keeping its old value.
				FileOutputStream fileOut = new FileOutputStream(f);
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(values);
				out.close();
				fileOut.close();
			} catch (Exception e) {
				Log.e(TAG, "Unable to save the login information", e);
			}
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getTokenExpiresAt() {
		return tokenExpiresAt;
	}

	public void setTokenExpiresAt(String tokenExpiresAt) {
		this.tokenExpiresAt = tokenExpiresAt;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean getEmailConfirmed() {
		return emailConfirmed;
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
	}
}
