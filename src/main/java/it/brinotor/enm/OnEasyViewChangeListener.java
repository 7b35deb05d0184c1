/*
 * Callback that receives the new boolean state of the easy view.
 */
package it.brinotor.enm;

public interface OnEasyViewChangeListener {
    public void onEasyViewChange(boolean easyViewState);
}
