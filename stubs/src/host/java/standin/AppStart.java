/*
 * The start: runs the app under Robolectric, its host here, on the Device stand-in, and prints what the
 * app did. The device's and the page's part is given as steps in the system property "steps",
 * separated by "|" (default: "launch | launch", a first start and a second start of the same device):
 *   launch [link=URI] [push=ID] [refuse] [nobilling]   start MainActivity (a link tapped in a browser, opened
 *                                                      only when the manifest takes it; a notification's
 *                                                      pushNoticeScheduleId; the answer to each permission
 *                                                      request of this start; no Play store)
 *   page URL            the page navigates to URL          bridge CHANNEL JSON   the page calls the bridge
 *   positive|negative   tap a dialog button                auth REALM            the page's server asks HTTP auth
 *   error               the page fails to load             resubmit              the page resubmits a form
 *   longpress URL       long press on an image             alarm                 the next alarm fires
 *   click VIEW_ID       tap a view of the activity (e.g. videoSkipButton)
 *   fcm TOKEN           Firebase hands a new token         back|stop|restart|pause|resume|destroy
 *   server maintenance|online|version V|expire|stamina N   set the game server stand-in
 * The WebView keeps each page it loaded in its back history; the players' sounds and the movie are printed
 * as they play, pause, stop or change volume (a player is named by the bridge channel that gave it a sound).
 * With -Dlog=true the app's log (Crashlytics and Analytics stand-ins included) is printed as well.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Handler;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import jp.selvonia.samurai.FirebaseInstanceIDServiceExtension;
import jp.selvonia.samurai.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        Device device = new Device();
        for (String step : System.getProperty("steps", "launch | launch").split("\\|")) {
            step = step.trim();
            System.out.println("== " + step);
            run(device, step);
            for (String event : device.events()) {
                System.out.println("   " + event);
            }
        }
    }

    private static void run(Device device, String step) throws Exception {
        String[] words = step.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "launch":
                Intent intent = new Intent(Intent.ACTION_MAIN);
                boolean allow = true;
                for (String option : arg.split("\\s+")) {
                    if (option.startsWith("link=")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(option.substring(5)))
                                .addCategory(Intent.CATEGORY_BROWSABLE);
                    } else if (option.startsWith("push=")) {
                        intent.putExtra("pushNoticeScheduleId", option.substring(5));
                    } else if (option.equals("refuse")) {
                        allow = false;
                    } else if (option.equals("nobilling")) {
                        device.removeBilling();
                    }
                }
                device.launch(intent, allow);
                System.out.println("   user: " + UserInfo.getInstance().getUserName());
                break;
            case "page":
                device.navigate(arg);
                break;
            case "bridge":
                String[] call = arg.split("\\s+", 2);
                device.bridge(call[0], call.length > 1 ? call[1] : "{}");
                break;
            case "positive":
                device.tap(DialogInterface.BUTTON_POSITIVE);
                break;
            case "negative":
                device.tap(DialogInterface.BUTTON_NEGATIVE);
                break;
            case "auth":
                device.client().onReceivedHttpAuthRequest(device.webView(), new HttpAuthHandler() {}, "app-host.example", arg);
                device.settle();
                break;
            case "error":
                device.client().onReceivedError(device.webView(), -2, "net::ERR_NAME_NOT_RESOLVED",
                        device.webView().getUrl());
                device.settle();
                break;
            case "resubmit":
                Handler handler = new Handler(Looper.getMainLooper(), msg -> {
                    System.out.println("   webview " + (msg.what == 1 ? "resends the form" : "does not resend"));
                    return true;
                });
                device.client().onFormResubmission(device.webView(), Message.obtain(handler, 0), Message.obtain(handler, 1));
                device.settle();
                break;
            case "longpress":
                shadowOf((WebView) device.webView()).setHitTestResult(
                        ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, arg));
                shadowOf((WebView) device.webView()).getOnLongClickListener().onLongClick(device.webView());
                device.settle();
                break;
            case "click":
                device.activity().findViewById(device.activity().getResources().getIdentifier(arg, "id",
                        device.activity().getPackageName())).performClick();
                device.settle();
                break;
            case "alarm":
                device.fireAlarm();
                break;
            case "fcm":
                Robolectric.buildService(FirebaseInstanceIDServiceExtension.class).create().get().onNewToken(arg);
                break;
            case "back":
                device.activity().onBackPressed();
                device.settle();
                break;
            case "stop":
                device.controller().pause().stop();
                device.settle();
                break;
            case "restart":
                device.controller().restart().resume();
                device.settle();
                break;
            case "pause":
                device.controller().pause();
                break;
            case "resume":
                device.controller().resume();
                break;
            case "destroy":
                device.controller().pause().stop().destroy();
                device.settle();
                break;
            case "server":
                String[] setting = arg.split("\\s+");
                switch (setting[0]) {
                    case "maintenance": device.server.setMaintenance(true); break;
                    case "online": device.server.setMaintenance(false); break;
                    case "version": device.server.setRequiredVersion(setting[1]); break;
                    case "expire": device.server.expireAccessTokens(); break;
                    case "stamina":
                        device.server.setStamina(UserInfo.getInstance().getUserName(), true, Integer.parseInt(setting[1]));
                        break;
                    default: throw new IllegalArgumentException(step);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }
}
