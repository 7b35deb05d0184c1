/*
 * Adds nothing to GoogleMapsMainActivity, so it behaves exactly like that class.
 */
package it.brinotor;

public class PlaybackGoogleMainActivity extends GoogleMapsMainActivity {

}
