// Stand-in for the WebView bridge library's WebViewBridge.
package triaina.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import triaina.webview.annotation.Bridge;
import triaina.webview.exception.SkipDomainCheckRuntimeException;

/**
 * WebView through which the page calls the registered {@link Bridge} methods.
 *
 * <p>The page calls {@code window[INTERFACE_NAME].call(channel, paramsJson, callbackId)}; the
 * method runs on the UI thread, and a {@link Callback} answers with
 * {@code JS_CALLBACK(callbackId, resultJson)}.</p>
 */
public class WebViewBridge extends WebView {

	/** Name of the JavaScript interface object the page calls. */
	public static final String INTERFACE_NAME = "AppBridge";
	/** Page function that receives answers: (callbackId, resultJson). */
	public static final String JS_CALLBACK = "onAppBridgeResult";

	private static final String TAG = "WebViewBridge";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Method> bridges = new HashMap<>();
	private Object receiver;

	public WebViewBridge(Context context) {
		super(context);
		addJavascriptInterface(new JsInterface(), INTERFACE_NAME);
	}

	public WebViewBridge(Context context, AttributeSet attrs) {
		super(context, attrs);
		addJavascriptInterface(new JsInterface(), INTERFACE_NAME);
	}

	/** The object the page sees as {@link #INTERFACE_NAME}. */
	public final class JsInterface {
		/** Runs the method for channel on the UI thread with params from paramsJson. */
		@JavascriptInterface
		public void call(final String channel, final String paramsJson, final String callbackId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					dispatch(channel, paramsJson, callbackId);
				}
			});
		}
	}

	/** Registers receiver's public {@link Bridge} methods by channel name. */
	void register(Object receiver) {
		this.receiver = receiver;
		for (Method m : receiver.getClass().getMethods()) {
			Bridge b = m.getAnnotation(Bridge.class);
			if (b != null) {
				bridges.put(b.value(), m);
			}
		}
	}

	private void dispatch(String channel, String paramsJson, String callbackId) {
		Method m = bridges.get(channel);
		if (m == null) {
			Log.w(TAG, "unknown channel: " + channel);
			return;
		}
		Class<?>[] types = m.getParameterTypes();
		Object[] args = new Object[types.length];
		try {
			for (int i = 0; i < types.length; i++) {
				args[i] = types[i] == Callback.class ? new Callback<Object>(callbackId) : params(types[i], paramsJson);
			}
			m.invoke(receiver, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
		} catch (ReflectiveOperationException | JSONException e) {
			Log.e(TAG, "bad call on " + channel, e);
		}
	}

	/** Makes a type with its no-arg constructor and fills its declared fields from the JSON by name. */
	private static Object params(Class<?> type, String paramsJson) throws ReflectiveOperationException, JSONException {
		Constructor<?> c = type.getDeclaredConstructor();
		c.setAccessible(true);
		Object o = c.newInstance();
		JSONObject json = paramsJson == null || paramsJson.isEmpty() ? new JSONObject() : new JSONObject(paramsJson);
		for (Field f : type.getDeclaredFields()) {
			String n = f.getName();
			if (Modifier.isStatic(f.getModifiers()) || !json.has(n)) {
				continue;
			}
			f.setAccessible(true);
			Class<?> t = f.getType();
			if (t == String.class) {
				f.set(o, json.isNull(n) ? null : json.getString(n));
			} else if (t == boolean.class) {
				f.setBoolean(o, json.getBoolean(n));
			} else if (t == int.class) {
				f.setInt(o, json.getInt(n));
			} else if (t == long.class) {
				f.setLong(o, json.getLong(n));
			} else if (t == double.class) {
				f.setDouble(o, json.getDouble(n));
			}
		}
		return o;
	}

	/** Sets a wrapper around client that forwards its callbacks and stops SkipDomainCheckRuntimeException. */
	@Override
	public void setWebViewClient(WebViewClient client) {
		// Unlike WebView, which hands every callback to the client it is given and accepts null,
		// this stub wraps the client so only the callbacks overridden below reach it. All other
		// callbacks get WebViewClient's defaults, and a null client makes each forwarded callback
		// throw NullPointerException.
		super.setWebViewClient(new ClientWrapper(client));
	}

	private static final class ClientWrapper extends WebViewClient {
		private final WebViewClient client;

		ClientWrapper(WebViewClient client) {
			this.client = client;
		}

		private static void forward(Runnable r) {
			try {
				r.run();
			} catch (SkipDomainCheckRuntimeException e) {
				// the client ended this callback early
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				return client.shouldOverrideUrlLoading(view, url);
			} catch (SkipDomainCheckRuntimeException e) {
				return false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This calls the client's String form, not its WebResourceRequest form, so a client
			// that overrides only the request form is never consulted here. WebView, by contrast,
			// calls the request form on its client.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			forward(() -> client.onPageStarted(view, url, favicon));
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			forward(() -> client.onPageFinished(view, url));
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			forward(() -> client.onReceivedError(view, request, error));
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			forward(() -> client.onReceivedError(view, errorCode, description, failingUrl));
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			forward(() -> client.onReceivedHttpError(view, request, errorResponse));
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			forward(() -> client.onReceivedHttpAuthRequest(view, handler, host, realm));
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			forward(() -> client.onFormResubmission(view, dontResend, resend));
		}
	}
}
