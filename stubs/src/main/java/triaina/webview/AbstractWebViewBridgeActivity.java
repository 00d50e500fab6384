// Stand-in for the WebView bridge library's AbstractWebViewBridgeActivity.
package triaina.webview;

import android.app.Activity;
import android.os.Bundle;

import triaina.webview.annotation.Layout;
import triaina.webview.annotation.WebViewBridgeResouce;

/**
 * Activity that shows its {@link Layout}, takes the {@link WebViewBridgeResouce} view as its
 * bridge and registers its own {@link triaina.webview.annotation.Bridge} methods on it.
 */
public abstract class AbstractWebViewBridgeActivity extends Activity {

	private WebViewBridge webViewBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getClass().getAnnotation(Layout.class).value());
		webViewBridge = (WebViewBridge) findViewById(getClass().getAnnotation(WebViewBridgeResouce.class).value());
		webViewBridge.register(this);
	}

	/** @return the bridge from the layout (null before onCreate) */
	public WebViewBridge getWebViewBridge() {
		return webViewBridge;
	}
}
