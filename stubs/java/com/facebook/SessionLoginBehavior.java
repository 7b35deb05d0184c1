/*
 * Stand-in for the Facebook SDK's SessionLoginBehavior (com.facebook, not on Maven Central in the
 * version the code calls): whether sign-in may go through another installed app first.
 */
package com.facebook;

/**
 * Lacks the SDK's SSO_ONLY value.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK,
	SUPPRESS_SSO
}
