// Stand-in for the WebView bridge library's @Domain annotation.
package triaina.webview.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Domains the bridge activity declares for its pages (declared only, not enforced here). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Domain {
	String[] value();
}
