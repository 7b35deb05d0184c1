/*
 * Callback pair that reports how one token request ended.
 */
package it.brinotor.applicationtoken;

public interface GetTokenInterface {
	public void onGetTokenSucceed();

	public void onGetTokenError();

}
