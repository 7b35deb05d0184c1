/*
 * Wraps a response code with a message that always ends in the code: (0, "Success") reads "Success
 * (response: 0)", and a null message gives just "(response: 0)".
 */
package it.brinotor.v3inappbilling;

/**
 * Outcome of a billing operation: the billing service's response code (0 is success) and a
 * message.
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = (message == null ? "" : message + " ") + "(response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Only 0 counts as success; helper codes such as -1005 are failures.
	 */
	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
