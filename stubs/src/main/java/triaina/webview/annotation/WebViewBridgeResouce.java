// Stand-in for the WebView bridge library's @WebViewBridgeResouce annotation.
package triaina.webview.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** View id of the WebViewBridge inside the activity's layout. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebViewBridgeResouce {
	int value();
}
