package com.evvetro.core.network;

import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.utilities.Dbg;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>RequestProxy</code> is responsible for converting annotated {@link RequestInterface}
 * methods into Network requests.
 * 
 * For URI formation it will use {@link RequestUrlParam}, {@link RequestUrlParams}, or {@link ParamName} to build up the
 * request url.
 * 
 * For query params it will use {@link RequestParam}, {@link RequestParams}, or {@link ParamName} to build up the query
 * param list.
 * 
 * {@link ParamName} -- annotates a method param and will include the name and value for the param.
 * 
 * {@link RequestUrlParam} -- annotates a method and names the param whose value is used as the url param.
 * 
 * {@link RequestUrlParams} -- annotates a method and names the params whose values are used as the url params.
 * 
 * {@link RequestParam} -- annotates a method and will include the name and value for a query
 * param.
 * 
 * {@link RequestParams} -- annotates a method and will include the names and values for query
 * params.
 */
public class RequestProxy implements InvocationHandler {

	public @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER) @interface ParamName {
		String value();
	}

	public @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface RequestParam {
		String name();

		String value();
	}

	public @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface RequestParams {
		String[] names();

		String[] values();
	}

	public @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface RequestUrlParams {
		String[] value();
	}

	public @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface RequestUrlParam {
		String value();
	}

	private Class<?> iface;
	private CoreApplication app;

	public static RequestInterface newInstance(CoreApplication app, Class<?> iface) {
		// The cast needs iface to extend RequestInterface. The proxy implements only iface.
		return (RequestInterface) Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface },
				new RequestProxy(app, iface));
	}

	public RequestProxy(CoreApplication app, Class<?> iface) {
		this.iface = iface;
		this.app = app;
	}

	// Reads the "value" member of whatever request tag annotation type the app uses.
	private RequestType getRequestTypeFromAnnotation(Annotation a) {
		try {
			// The tag's value member must return a RequestType; anything else becomes a
			// RuntimeException.
			Method m = a.getClass().getDeclaredMethod("value");
			return (RequestType) m.invoke(a);
		} catch (Exception e) {
			throw new RuntimeException("failed to determine request type", e);
		}
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		Object result = null;
		// If this annotation exists, that means we want to return a NetworkRequest for the request
		// represented by the proxy method
		Annotation tag = m.getAnnotation(app.getNetworkManager().getRequestTagAnnotationType());
		if (tag != null) {
			NetworkRequest request = null;

			// Keep track of the names of the params that have been utilized in the url
			// This way they don't get used again to be sent as query params
			List<String> skipParams = new ArrayList<String>();

			RequestUrlParam param = m.getAnnotation(RequestUrlParam.class);
			if (param != null) {
				String targetParam = param.value();
				for (int i = 0; i < args.length; i++) {
					ParamName pn = getAnnotationFromParameter(ParamName.class, m, i);
					if (pn != null && pn.value().equals(targetParam)) {
						// If several parameters carry the target name, the last one builds the
						// URL. All of them are left out of the query params.
						request = NetworkRequest.from(getRequestTypeFromAnnotation(tag), args[i].toString());
						skipParams.add(pn.value());
					}
				}

				if (request == null) {
					throw new IllegalArgumentException("Couldn't find URL param " + targetParam);
				}
			} else {
				RequestUrlParams params = m.getAnnotation(RequestUrlParams.class);
				if (params != null) {
					String[] targetParams = params.value();
					List<String> urlArgs = new ArrayList<String>();

					for (int k = 0; k < targetParams.length; k++) {
						String targetParam = targetParams[k];
						for (int i = 0; i < args.length; i++) {
							ParamName pn = getAnnotationFromParameter(ParamName.class, m, i);
							if (pn != null && pn.value().equals(targetParam)) {
								// URL values follow the order of names in the annotation, not
								// parameter order. Example: names {"b","a"} with a=1, b=2 give
								// from(type, "2", "1"). Values must be non-null because toString
								// is called on them.
								urlArgs.add(args[i].toString());
								skipParams.add(pn.value());
							}
						}
					}

					// Only the count is checked; a name matched by two parameters counts twice.
					if (urlArgs.size() < targetParams.length) {
						throw new IllegalArgumentException("Couldn't find all the URL params!");
					} else {
						request = NetworkRequest.from(getRequestTypeFromAnnotation(tag),
								urlArgs.toArray());
					}
				} else {
					request = new NetworkRequest(getRequestTypeFromAnnotation(tag));
				}
			}

			RequestParam defParam = m.getAnnotation(RequestParam.class);
			if (defParam != null) {
				// Fixed params from annotations are added before parameter values.
				request.addParam(defParam.name(), defParam.value());
			}

			try {
				RequestParams defParams = m.getAnnotation(RequestParams.class);
				if (defParams != null) {
					String[] names = defParams.names();
					String[] values = defParams.values();
					// If values is shorter than names, the params added before the overflow stay
					// and the rest are skipped with a log. Extra values are ignored.
					for (int i = 0; i < names.length; i++) {
						request.addParam(names[i], values[i]);
					}
				}
			} catch (Exception ex) {
				Dbg.logE(this, "Error adding RequestParams, make sure number of names and values match!", ex);
			}

			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					Annotation[] annos = m.getParameterAnnotations()[i];
					if (annos != null) {
						for (int j = 0; j < annos.length; j++) {
							if (annos[j] instanceof ParamName) {
								ParamName pn = (ParamName) annos[j];
								if (skipParams.contains(pn.value())) {
									// The break only ends the annotation scan for this parameter,
									// so a parameter used in the URL is never sent as a query
									// param.
									break;
								}
								if (args[i] instanceof NetworkRequest.JSONSerializable) {
									request.addParams((NetworkRequest.JSONSerializable) args[i]);
								} else {
									// JSONSerializable arguments are merged through addParams.
									// Other values are sent as their toString, and a null becomes
									// the text "null".
									request.addParam(pn.value(), args[i] != null ? args[i].toString() : "null");
								}
							}
						}
					}
				}
			}
			result = request;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private <T> T getAnnotationFromParameter(Class<T> clz, Method m, int i) {
		Annotation[] annos = m.getParameterAnnotations()[i];
		if (annos != null) {
			for (int j = 0; j < annos.length; j++) {
				if (clz.isInstance(annos[j])) {
					return (T) annos[j];
				}
			}
		}
		return null;
	}

}
