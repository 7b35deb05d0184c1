/*
 * Adds nothing to MainActivity, so it behaves exactly like that class.
 */
package it.brinotor;

public class PlaybackMainActivity extends MainActivity {

}
