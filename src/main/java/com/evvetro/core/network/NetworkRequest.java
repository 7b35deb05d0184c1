/*
 * Carries one request from creation to response. The caller builds it with from or the constructor
 * and adds parameters, and a worker sends it. generateHttpReq turns the path, the server base path
 * and the parameters into an Apache HttpClient request, and the worker held in responseListener
 * gets the answer. Parameters are guarded by the request's own monitor and copied before use. The
 * listener, cancel and active fields are volatile, so writes on one thread are seen on another.
 */
package com.evvetro.core.network;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.utilities.Dbg;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * One request of a {@link RequestType}: its path (relative to the server base path), its
 * parameters and the worker that receives its response. GET and DELETE send the parameters in the
 * query string; POST and PUT send them as a form, or as a JSON object when the request type names
 * a JSON input class. LOCAL_TASK requests send nothing and run their {@link Task} on the network
 * thread instead.
 */
public class NetworkRequest {

	private static final String TAG = "NetworkRequest";

	/**
	 * Every request gets its own index, so the progress dialog can tell the entries apart.
	 */
	private static final AtomicInteger sDialogIndex = new AtomicInteger(1);

	/**
	 * LOCAL_TASK has no HTTP form: generateHttpReq returns null for it.
	 */
	public enum Method {
		GET, POST, PUT, DELETE, LOCAL_TASK
	}

	/**
	 * A model filled from a server answer; preProcess runs once after parsing and returns the
	 * model itself.
	 */
	public interface JSONFromServer {
		JSONFromServer preProcess();
	}

	/**
	 * A model whose fields are sent as request parameters (see {@link #addParams}) and which can
	 * be kept in saved state as JSON (see InjectionUtils).
	 */
	public interface JSONSerializable {
	}

	/**
	 * Work of a LOCAL_TASK request: run() on the network thread, then doAfter() on the UI thread
	 * just before the listener gets the (empty) response.
	 */
	public interface Task {
		void run();

		void doAfter(CoreActivity activity);
	}

	private final RequestType requestType;
	/**
	 * Taken from sDialogIndex at construction and never changed, so it can also name the request
	 * in saved state.
	 */
	private final int dialogIndex;
	/**
	 * Touched only under this request's monitor: addParam locks, and log and generateHttpReq copy
	 * the list under the lock.
	 */
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();
	private final Task task;
	/**
	 * Starts as the type's path; from replaces it with the filled-in format.
	 */
	private String path;
	/**
	 * Volatile so that a worker set by updateResponseListener on one thread is seen by whichever
	 * thread reads it later.
	 */
	private volatile NetworkWorker responseListener;
	/**
	 * Set by cancel, possibly from another thread; NetworkActivityWorker.onStart drops active
	 * requests that have it.
	 */
	private volatile boolean canceled = false;
	private volatile boolean active = false;

	public NetworkRequest(RequestType type) {
		this.requestType = type;
		// no request type of the app is a LOCAL_TASK, so no request carries a task
		this.task = null;
		this.path = type.getPath();
		// getAndIncrement gives every request a different index, starting at 1.
		this.dialogIndex = sDialogIndex.getAndIncrement();
	}

	/**
	 * The type's path is a format string; the values fill its place holders in order, each
	 * encoded as a path segment. Example: path "users/%s/items" with "a b" gives "users/a%20b/items".
	 */
	public static NetworkRequest from(RequestType type, Object... urlValues) {
		NetworkRequest req = new NetworkRequest(type);
		// String.valueOf turns null into the text null and numbers into their decimal form before
		// encoding.
		Object[] encoded = new Object[urlValues.length];
		for (int i = 0; i < urlValues.length; i++) {
			encoded[i] = Uri.encode(String.valueOf(urlValues[i]));
		}
		// A fixed locale keeps the formatted path the same on every device; a format with more
		// place holders than values throws.
		req.path = String.format(Locale.US, type.getPath(), encoded);
		return req;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Method getMethod() {
		return requestType.getMethod();
	}

	public synchronized void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Adds every non-null top-level field of the model as a parameter: plain values as text,
	 * nested objects and lists as their JSON text.
	 */
	public void addParams(JSONSerializable model) {
		// A new Gson for each call. Gson leaves null fields out of the tree by default, and the
		// check below skips any JsonNull that remains.
		JsonElement tree = new Gson().toJsonTree(model);
		// A model that serializes to a primitive or an array adds nothing.
		if (!tree.isJsonObject()) {
			return;
		}
		for (Map.Entry<String, JsonElement> e : ((JsonObject) tree).entrySet()) {
			JsonElement v = e.getValue();
			if (v == null || v.isJsonNull()) {
				continue;
			}
			// Example: a model with name "x" and tags ["a","b"] adds name=x and tags=["a","b"];
			// getAsString gives a primitive's text without JSON quotes.
			addParam(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
		}
	}

	public Task getTask() {
		return task;
	}

	public NetworkWorker getResponseListener() {
		return responseListener;
	}

	/**
	 * Hands the response to another worker, e.g. the one of an activity recreated after a
	 * configuration change.
	 */
	public void updateResponseListener(NetworkWorker worker) {
		responseListener = worker;
	}

	public void cancel() {
		// Only sets the flag; nothing stops until code that checks isCanceled reacts.
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * True from the moment a worker schedules the request until its response is ready.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public int getDialogIndex() {
		return dialogIndex;
	}

	public int getWaitingMessage() {
		return requestType.getWaitingMessage();
	}

	/**
	 * Parameter values are not logged, since they may hold credentials.
	 */
	public void log(CoreApplication app) {
		StringBuilder names = new StringBuilder();
		synchronized (this) {
			for (NameValuePair p : params) {
				// Builds a comma-separated list of names only, e.g. user,password.
				names.append(names.length() == 0 ? "" : ",").append(p.getName());
			}
		}
		Dbg.logD(TAG, getMethod() + " " + getUrl(app) + " params: [" + names + "]");
	}

	private String getUrl(CoreApplication app) {
		String base = app.getServerBasePath();
		// A null base path, or a path that is already an absolute http or https address, makes the
		// path the whole URL.
		if (base == null || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		// Adds one slash when neither side has one; example: base /api and path users give
		// /api/users.
		if (!base.endsWith("/") && !path.startsWith("/")) {
			return base + "/" + path;
		}
		return base + path;
	}

	/**
	 * @return the HTTP request, or null for a LOCAL_TASK request.
	 */
	public HttpRequestBase generateHttpReq(CoreApplication app) throws UnsupportedEncodingException {
		String url = getUrl(app);
		List<NameValuePair> values;
		synchronized (this) {
			// Copied under the lock, so parameters added meanwhile do not change the list being
			// encoded.
			values = new ArrayList<NameValuePair>(params);
		}
		switch (getMethod()) {
		case GET:
			return new HttpGet(withQuery(url, values));
		case DELETE:
			return new HttpDelete(withQuery(url, values));
		case POST:
			return withBody(new HttpPost(url), values);
		case PUT:
			return withBody(new HttpPut(url), values);
		default:
			// Only LOCAL_TASK gets here, since the four HTTP methods are handled above.
			return null;
		}
	}

	private static String withQuery(String url, List<NameValuePair> values) {
		if (values.isEmpty()) {
			return url;
		}
		// Parameters are URL-encoded as UTF-8 and joined with & when the URL already has a query;
		// example: a?x=1 with y=2 gives a?x=1&y=2.
		return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(values, "UTF-8");
	}

	private HttpRequestBase withBody(HttpEntityEnclosingRequestBase req, List<NameValuePair> values)
			throws UnsupportedEncodingException {
		// The JSON input class only chooses the body format. The body is built from the
		// parameters, each as a string property, so numbers and nested objects added by addParams
		// are sent as strings.
		if (requestType.getJSONInputClass() != null) {
			JsonObject json = new JsonObject();
			for (NameValuePair p : values) {
				// A repeated name keeps only its last value here, while the form body sends every
				// pair.
				json.addProperty(p.getName(), p.getValue());
			}
			StringEntity entity = new StringEntity(json.toString(), "UTF-8");
			entity.setContentType("application/json");
			req.setEntity(entity);
		} else {
			req.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
		}
		return req;
	}
}
