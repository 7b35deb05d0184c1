/*
 * Connects the backend to the core networking layer. It supplies the annotation that tags request
 * methods, the request interface class, and a worker bound to an activity. Before a request runs
 * off the main thread, a request whose type needs an app token gets one, first from the cached
 * value and then by a blocking fetch. The token either replaces the placeholder in the path or is
 * added as a "token" parameter.
 */
package it.brinotor.net;

import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.network.NetworkActivityWorker;
import com.evvetro.core.network.NetworkManager;
import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.network.RequestInterface;

import it.brinotor.applicationtoken.GetToken;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class BrinotorNetworkManager implements NetworkManager{
	/**
	 * Marker that doCustomOffThreadRequestModification replaces with the app token when it appears
	 * in a request path.
	 */
	public static final String TOKEN_PLACEHOLDER ="#TOKEN_PLACEHOLDER#";

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface RequestTag{
		BrinotorRequestType value();
	}

	@Override
	public Class<? extends Annotation> getRequestTagAnnotationType() {
		return RequestTag.class;
	}

	@Override
	public NetworkActivityWorker newWorker(CoreActivity act) {
		return new BrinotorWorker(act);
	}

	@Override
	public Class<? extends RequestInterface> getRequestInterfaceClass() {
		return BrinotorRequestInterface.class;
	}

	@Override
	public boolean doCustomOffThreadRequestModification(NetworkRequest request) {
		// Every request type must be a BrinotorRequestType, or this cast throws
		// ClassCastException.
		if(((BrinotorRequestType)request.getRequestType()).needsAppToken()){
			String appToken = GetToken.GETTOKENINSTANCE.getToken();
			if(appToken == null || "".equals(appToken))
				appToken = GetToken.GETTOKENINSTANCE.getTokenSync();
			// Returns false, leaving the request unchanged, when neither the cached nor the
			// blocking lookup gives a non-empty token.
			if(appToken == null || "".equals(appToken)) return false;
			// Example: the PRODUCTS_PURCHASE path "in_app_purchases?token=#TOKEN_PLACEHOLDER#"
			// gets the token inline, while the PRODUCTS path has no placeholder and gets a "token"
			// parameter instead.
			if(request.getPath().contains(TOKEN_PLACEHOLDER))
				request.setPath(request.getPath().replace(TOKEN_PLACEHOLDER, appToken));
			else request.addParam("token",appToken);
		}
		return true;
	}

}
