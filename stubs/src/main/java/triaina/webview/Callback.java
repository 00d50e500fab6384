// Stand-in for the WebView bridge library's Callback.
package triaina.webview;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to one call from the page, bound to the call's callback id.
 *
 * @param <T> result type; its declared fields become the JSON answer
 */
public class Callback<T> {

	private final String callbackId;

	Callback(String callbackId) {
		this.callbackId = callbackId;
	}

	/**
	 * Sends the result's fields to the page as a JSON object:
	 * {@code WebViewBridge.JS_CALLBACK(callbackId, json)}.
	 */
	public void succeed(WebViewBridge bridge, T result) {
		JSONObject json = new JSONObject();
		try {
			for (Field f : result.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(result);
				json.put(f.getName(), value == null ? JSONObject.NULL : value);
			}
		} catch (IllegalAccessException | JSONException e) {
			throw new IllegalStateException(e);
		}
		bridge.evaluateJavascript(WebViewBridge.JS_CALLBACK + "(" + JSONObject.quote(callbackId) + "," + json + ")", null);
	}
}
