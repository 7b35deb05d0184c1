/*
 * Lists the backend endpoints, each with its path, HTTP method, JSON input and output types, and
 * waiting-message value. Each constant checks in its constructor whether its field carries
 * AddAppToken and stores the result. BrinotorNetworkManager reads it through needsAppToken to
 * decide whether to add a token. Both declared constants carry the annotation.
 */
package it.brinotor.net;

import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.network.RequestType;

import it.brinotor.net.model.ProductsList;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;

/**
 * Brinotor backend request types
 */
public enum BrinotorRequestType implements RequestType {

	/**
	 * The response is parsed as ProductsList, and there is no JSON input type.
	 */
	@AddAppToken
	PRODUCTS("in_app_purchases", NetworkRequest.Method.GET, null, ProductsList.class),

	/**
	 * The path holds the token placeholder, so the token goes into the query string rather than
	 * being added as a parameter. It has no JSON input or output type.
	 */
	@AddAppToken
	PRODUCTS_PURCHASE("in_app_purchases?token="+BrinotorNetworkManager.TOKEN_PLACEHOLDER, NetworkRequest.Method.POST);

	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface AddAppToken{}
	
	/**
	 * The shorter constructors fill missing values with null, and with 0 for the waiting message.
	 */
	private BrinotorRequestType(NetworkRequest.Method m){
		this(null, m, null, null, 0);
	}
	
	private BrinotorRequestType(NetworkRequest.Method m, int waitMsg){
		this(null, m, null, null, waitMsg);
	}
	
	private BrinotorRequestType(String path, NetworkRequest.Method m){
		this(path, m, null, null, 0);
	}
	
	private BrinotorRequestType(String path, NetworkRequest.Method m, int waitMsg){
		this(path, m, null, null, waitMsg);
	}
	
	private BrinotorRequestType(String path, NetworkRequest.Method m, Type inputType, Type outputType){
		this(path, m, inputType, outputType, 0);
	}
	
	private BrinotorRequestType(String path, NetworkRequest.Method m, Type inputType, Type outputType, int waitMsg){
		this.path = path;
		this.method = m;
		this.inputClass = inputType;
		this.outputClass = outputType;
		this.waitMsg = waitMsg;
		// The annotation is checked once per constant and cached, so needsAppToken never repeats
		// the lookup.
		this.needsAppToken = RequestType.RequestHelper.hasAnnotation(this, AddAppToken.class);
	}
	
	private String path;
	private NetworkRequest.Method method;
	private int waitMsg;
	private Type inputClass;
	private Type outputClass;
	private boolean needsAppToken;
	
	@Override
	public String getPath() {
		return path;
	}

	@Override
	public NetworkRequest.Method getMethod() {
		return method;
	}

	@Override
	public int getWaitingMessage() {
		return waitMsg;
	}

	@Override
	public Type getJSONInputClass() {
		return inputClass;
	}

	@Override
	public Type getJSONOutputClass() {
		return outputClass;
	}

	public boolean needsAppToken(){
		return needsAppToken;
	}
}
