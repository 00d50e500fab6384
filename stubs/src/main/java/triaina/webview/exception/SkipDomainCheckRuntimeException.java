// Stand-in for the WebView bridge library's SkipDomainCheckRuntimeException.
package triaina.webview.exception;

/** Thrown by a WebViewClient callback to end it early; the bridge catches it. */
public class SkipDomainCheckRuntimeException extends RuntimeException {
	public SkipDomainCheckRuntimeException() {
		super();
	}
}
