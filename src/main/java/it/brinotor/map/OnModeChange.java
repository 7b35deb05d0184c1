/*
 * Callback that receives the new NMainView mode when the view switches modes.
 */
package it.brinotor.map;

public interface OnModeChange {

	public void onModeChanged(NMainView.MODE mode);
}
