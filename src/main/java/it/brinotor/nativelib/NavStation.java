/*
 * Base for native-backed stations: the constructor hands the description to the subclass's create
 * and turns a false result into InvalidObjectException, so callers never receive a station that
 * failed to build.
 */
package it.brinotor.nativelib;

import java.io.InvalidObjectException;

import galberio.NativeObject;

/**
 * A tide or current station of the chart, built on the native side from its string description.
 */
public abstract class NavStation extends NativeObject {

	/**
	 * @param tcs Station string description.
	 *
	 * @exception InvalidObjectException Triggered when {@link #create(String)} returns an error.
	 */
	public NavStation(String tcs) throws InvalidObjectException {
		// create runs inside this constructor, so a subclass's own field initializers have not run
		// yet when it is called.
		if (!create(tcs))
			throw new InvalidObjectException("Invalid station description: " + tcs);
	}

	/**
	 * Builds the native station from its description.
	 *
	 * @return false if the description cannot be used
	 */
	protected abstract boolean create(String tcs);

	@Override
	protected native void free();
}
