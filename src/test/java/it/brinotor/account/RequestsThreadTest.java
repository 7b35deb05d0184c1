/*
 * Runs RequestsThread against the stub server, making a refused request and then an accepted one
 * for each kind, to check that the worker keeps answering. Answers turns every callback into a
 * string on a blocking queue, so the test thread can wait up to 20 seconds for each answer. A
 * missing answer makes poll return null, and the assertion fails. The worker is started and
 * waitReady is called before any request is posted, and quitRequest ends it after the last answer.
 */
package it.brinotor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import it.brinotor.AppHost;
import it.brinotor.target.TargetCostants;
import stubs.server.StubServer;

/**
 * The account worker answers every request after a refused one (403 log in, 404 password reset,
 * 406 nickname): each answer's connection is released before the next request takes it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RequestsThreadTest {

	@Test
	public void refusedRequestsLeaveTheWorkerAnswering() throws Exception {
		AppHost.startApplication();
		StubServer server = AppHost.server();
		TargetCostants.BASE_URL = server.baseUrl();
		// Registers the main account and stores its token. The second account owns the nickname
		// "taken", so a request to rename to it is refused with 406.
		AccountConstants.setUserToken(server.addAccount("mate@example.com", "rope42", "mate"));
		server.addAccount("other@example.com", "sail42", "taken");
		// The queue is shared between the worker thread, which adds answers, and the test thread,
		// which polls them.
		LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		RequestsThread worker = new RequestsThread("test");
		worker.setCallBackListener(new Answers(answers));
		worker.start();
		worker.waitReady();

		worker.loginRequest(AccountConstants.getLoginUrl("mate@example.com", "wrong"));
		assertEquals("login 403", answers.poll(20, TimeUnit.SECONDS));
		// A refused login leaves no token stored.
		assertNull(AccountConstants.getUserToken());
		worker.loginRequest(AccountConstants.getLoginUrl("mate@example.com", "rope42"));
		// An accepted login answers through the three-argument callback, which queues only the
		// JSON.
		assertTrue(answers.poll(20, TimeUnit.SECONDS).contains("\"nickname\":\"mate\""));

		// An unknown email is refused with 404, and the registered one is accepted with 200.
		worker.forgotPasswordRequest(AccountConstants.getForgotPasswordUrl("nobody@example.com"));
		assertEquals("forgot 404", answers.poll(20, TimeUnit.SECONDS));
		worker.forgotPasswordRequest(AccountConstants.getForgotPasswordUrl("mate@example.com"));
		assertEquals("forgot 200", answers.poll(20, TimeUnit.SECONDS));

		// The nickname updates need a stored token, so a fresh one from the stub server is stored
		// before they are sent.
		AccountConstants.setUserToken(server.addAccount("mate@example.com", "rope42", "mate"));
		worker.updateAccountRequest(AccountConstants.getUpdateAccountUrl(1, "taken"));
		assertEquals("nickname 406", answers.poll(20, TimeUnit.SECONDS));
		worker.updateAccountRequest(AccountConstants.getUpdateAccountUrl(1, "firstmate"));
		assertEquals("nickname 200", answers.poll(20, TimeUnit.SECONDS));
		worker.quitRequest();
	}

	/** Puts each answer the worker gives in the queue; a failure is an answer too. */
	private static final class Answers implements AccountRequestsListenerInterface {
		private final LinkedBlockingQueue<String> out;

		Answers(LinkedBlockingQueue<String> out) {
			this.out = out;
		}

		/**
		 * The callback type is queued as a number, so a refused login reads "login 403".
		 */
		public void doLoginCallback(String userToken, int callbackType) {
			out.add("login " + callbackType);
		}

		public void doLoginCallback(String message, String json, int transparent) {
			out.add(json);
		}

		public void doForgotPasswordCallback(String email, int state) {
			out.add("forgot " + state);
		}

		public void doUpdateAccountCallback(String nickname, int statusCode) {
			out.add("nickname " + statusCode);
		}

		/**
		 * Errors are queued with a prefix, so an error makes an equality check fail right away
		 * instead of waiting for the timeout.
		 */
		public void onIoException(String message) {
			out.add("io " + message);
		}

		public void onClientProtocolException(String message) {
			out.add("protocol " + message);
		}

		public void onIllegalArgumentException(String message) {
			out.add("argument " + message);
		}

		/**
		 * The test checks none of these callbacks, so they queue nothing.
		 */
		public void doLoginCallback(String nickName) {
		}

		public void doQuitCallback() {
		}

		public void printMessage(String message) {
		}

		public void onDismissDialogCallBack() {
		}
	}
}
