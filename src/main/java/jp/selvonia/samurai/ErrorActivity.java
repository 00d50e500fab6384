/*
 * Shows a full-screen error message: start opens it from any activity, and onCreate builds the
 * screen in code as one centered TextView holding the error_message string, with no layout file.
 */
package jp.selvonia.samurai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * エラー画面.
 */
public class ErrorActivity extends Activity {

    /**
     * エラー画面を開く.
     * @param activity 呼び出し元
     */
    public static void start(Activity activity) {
        MainActivity.nxtLog("GYKDWOBUXP ErrorActivity.start");
        activity.startActivity(new Intent(activity, ErrorActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.error_message);
        setContentView(message);
    }
}
