/*
 * Carries a billing failure as an IabResult built from the same code and message.
 */
package it.brinotor.v3inappbilling;

public class IabException extends Exception {
	private IabResult mResult;

	public IabException(int response, String message) {
		super(message);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() {
		return mResult;
	}
}
