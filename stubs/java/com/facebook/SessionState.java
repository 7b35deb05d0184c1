/*
 * Stand-in for the Facebook SDK's SessionState (com.facebook, not on Maven Central in the version
 * the code calls): the states a stand-in Session goes through.
 */
package com.facebook;

/**
 * Lacks the SDK's CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
