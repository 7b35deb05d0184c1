/*
 * Callback for weather lookups: one resort, a list of resorts, or an error or exception message as
 * text.
 */
package it.brinotor.myinfo.skiweather;

import java.util.Vector;

public interface WeatherListener {
    public void onResultRetrieved(NaviItemAppSkiResort result);

    public void onResultsRetrieved(Vector<NaviItemAppSkiResort> results);

    public void onError(String err);

    public void onException(String ex);
}
