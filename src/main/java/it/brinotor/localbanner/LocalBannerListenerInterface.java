/*
 * Callbacks that GetBannerThread calls on its own thread, either with a parsed banner or when none
 * is available.
 */
package it.brinotor.localbanner;

import org.json.JSONObject;

public interface LocalBannerListenerInterface {
  public void onBannerEvent(JSONObject jsonObj);
  public void onNoBannerEvent();

}
