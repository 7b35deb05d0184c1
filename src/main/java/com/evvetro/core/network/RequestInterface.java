package com.evvetro.core.network;

/**
 * Base interface for request interfaces. Extend it with methods annotated with the app's request
 * tag annotation and the annotations of {@link RequestProxy}; {@link RequestProxy} turns calls to
 * those methods into {@link NetworkRequest}s.
 */
public interface RequestInterface {

}
