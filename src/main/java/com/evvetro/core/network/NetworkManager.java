/*
 * Declares the hooks through which the app configures the network core: the tag annotation type,
 * the worker factory for activities, the request interface type, and an off-thread hook that may
 * change or cancel each request before it is sent.
 */
package com.evvetro.core.network;

import com.evvetro.core.internal.CoreActivity;

import java.lang.annotation.Annotation;

/**
 * The app side of the network core: each {@link com.evvetro.core.internal.CoreApplication}
 * supplies one. {@link RequestProxy} reads the request tag annotation, {@link NetworkWorker}
 * builds its proxy from the request interface, and {@link NetworkTask} lets the app change or
 * cancel each request on the network thread.
 */
public interface NetworkManager {

	/**
	 * The annotation that marks a request interface method; its "value" member must return a
	 * {@link RequestType}.
	 */
	Class<? extends Annotation> getRequestTagAnnotationType();

	/**
	 * The worker an activity uses for its requests.
	 */
	NetworkActivityWorker newWorker(CoreActivity act);

	/**
	 * The interface whose annotated methods describe the app's requests.
	 */
	Class<? extends RequestInterface> getRequestInterfaceClass();

	/**
	 * Runs on the network thread before the request is sent.
	 * 
	 * @return false to cancel the request; it is then answered with an empty response.
	 */
	boolean doCustomOffThreadRequestModification(NetworkRequest request);
}
