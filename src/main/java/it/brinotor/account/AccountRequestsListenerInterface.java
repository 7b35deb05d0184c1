package it.brinotor.account;

/**
 * Callbacks through which account requests report their outcome: three doLoginCallback overloads
 * with different arguments, plus callbacks for quitting, password reset, account update, plain
 * messages, each exception kind, and dialog dismissal.
 */
public interface AccountRequestsListenerInterface
{
	public void doLoginCallback(String nickName);
	public void doLoginCallback(String username, String password, int id);
	public void doQuitCallback();
	public void doForgotPasswordCallback(String email, int state);
	public void doUpdateAccountCallback(String nickname, int statusCode);
	public void printMessage(String message);
	public void onIoException(String message);
	public void onClientProtocolException(String message);
	public void onIllegalArgumentException(String message);
	public void onDismissDialogCallBack();
	public void doLoginCallback(String userToken, int callbackType);
}
