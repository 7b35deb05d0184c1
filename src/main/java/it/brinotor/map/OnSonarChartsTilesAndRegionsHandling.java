/*
 * Callbacks for toggling a no-map notice, offering a purchase dialog and signaling that an
 * animation ended.
 */
package it.brinotor.map;

public interface OnSonarChartsTilesAndRegionsHandling {
	public void handleNoMapAvailable(boolean show);
	public void showPurchaseInvitationDialog();
	public void onEndAnimation();
}
