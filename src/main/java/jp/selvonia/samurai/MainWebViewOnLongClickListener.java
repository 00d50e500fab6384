/*
 * Handles long presses on the main WebView. When the pressed element is an image with a URL, it
 * starts a download task that carries the WebView's user agent and a file name built from the
 * current time. Any other hit type is only logged. It returns false, so the long click is not
 * reported as consumed.
 */
package jp.selvonia.samurai;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.webkit.WebView;

import jp.selvonia.samurai.net.DownloadImageAsyncTask;
import jp.selvonia.samurai.util.LogUtil;

public final class MainWebViewOnLongClickListener implements View.OnLongClickListener {
    private final Context context;

    public MainWebViewOnLongClickListener(final Context context) {
        this.context = context;
    }

    @Override
    public boolean onLongClick(View view) {
        final WebView webView = (WebView) view;
        final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        final int type = hitTestResult.getType();
        final String extra = hitTestResult.getExtra();
        if (type == WebView.HitTestResult.IMAGE_TYPE) {
            final String userAgentString = webView.getSettings().getUserAgentString();
            if (extra != null) {
                final Time time = new Time();
                time.setToNow();
                // The pattern gives "Samurai_" followed by year, month, day, hour, minute and
                // second digits, so two presses within the same second produce the same name.
                new DownloadImageAsyncTask(this.context, userAgentString, time.format("Samurai_%Y%m%d%H%M%S"))
                        .execute(extra);
            }
        } else {
            LogUtil.w("WebView", "onLongClick : type=" + type);
            if (extra != null) {
                LogUtil.w("WebView", "onLongClick : extra=" + extra);
            }
        }
        return false;
    }
}
