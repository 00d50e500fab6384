/*
 * Times test HTTP requests to URLs listed in a Remote Config JSON, at most once per instance.
 * Every combination of a target's class, user-agent, hard-ref and method values becomes one
 * asynchronous request. Each request writes its start time, finish time, elapsed milliseconds and,
 * optionally, its response body to Crashlytics custom keys named by logKey. start schedules the
 * work on a Timer thread, which parses the config and fans it out through startTestUrl into
 * TestHttpTask instances.
 */
package jp.selvonia.samurai.nxt;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.MainWebView;
import jp.selvonia.samurai.net.HttpGetAsyncTask;
import jp.selvonia.samurai.net.HttpPostAsyncTask;
import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.net.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NxtNetworkCheck {
    // Firebase Remote Config key and default value
    public static String FIREBASE_KEY = "NxtNetworkCheck";
    /**
     * Default config: four targets, none with UA_LIST and two with METHOD_LIST, so parseList
     * supplies ACTUAL where keys are absent; the first two expand to 2×1×2×1 = 4 requests each and
     * the last two to 2×1×2×2 = 8, 24 in all.
     */
    public static String DEFAULT_VALUE = "{\"TARGET_DATA_LIST\":[{\"ID\":\"google\",\"URL\":\"https://www.google.com/gen_204\",\"CLASS_LIST\":[\"DHC\",\"HUC\"],\"HARDREF_LIST\":[\"ENABLE\",\"DISABLE\"]},{\"ID\":\"cf\",\"URL\":\"https://cdn-a.example/dev/empty.txt\",\"CLASS_LIST\":[\"DHC\",\"HUC\"],\"HARDREF_LIST\":[\"ENABLE\",\"DISABLE\"]},{\"ID\":\"gs\",\"URL\":\"https://api.example/nxt/timestamp\",\"LOG\":true,\"CLASS_LIST\":[\"DHC\",\"HUC\"],\"HARDREF_LIST\":[\"ENABLE\",\"DISABLE\"],\"METHOD_LIST\":[\"GET\",\"POST\"]},{\"ID\":\"gscf\",\"URL\":\"https://cdn-b.example/nxt/timestamp\",\"LOG\":true,\"CLASS_LIST\":[\"DHC\",\"HUC\"],\"HARDREF_LIST\":[\"ENABLE\",\"DISABLE\"],\"METHOD_LIST\":[\"GET\",\"POST\"]}]}";

    public static void putDefaults(final Map<String, Object> defaults) {
        defaults.put(FIREBASE_KEY, DEFAULT_VALUE);
    }

    /**
     * Mirrors the currently active config value into a Crashlytics key and the log, so reports
     * show which target list was in effect.
     */
    public static void checkConfig() {
        final String value = FirebaseRemoteConfig.getInstance().getString(FIREBASE_KEY);
        FirebaseCrashlytics.getInstance().setCustomKey(FIREBASE_KEY, value);
        MainActivity.nxtLog(String.format("RZKTEFYCOX %s=%s", FIREBASE_KEY, value));
    }

    MainActivity mainActivity;
    Timer timer = new Timer();

    boolean startDone = false;

    /**
     * startDone is set after scheduling, and the 1 ms delay moves parsing and request setup onto
     * the Timer's background thread. The activity is kept for requests whose hard-ref item
     * resolves to true.
     */
    public void start(final MainActivity mainActivity) {
        MainActivity.nxtLog(String.format("VXZINZIGPW NxtNetworkCheck.start startDone=%s", Boolean.toString(startDone)));
        if (startDone) return; // もし実行済みであれば何もせずリターンする
        this.mainActivity = mainActivity;
        timer.schedule(new MyTimerTask(), 1);
        startDone = true;
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Any failure, such as a target missing ID or URL, is recorded and ends the loop;
            // targets already started keep running.
            try {
                MainActivity.nxtLog("PZBAUBCPZT NxtNetworkCheck.MyTimerTask.run");
                final String json = FirebaseRemoteConfig.getInstance().getString(FIREBASE_KEY);
                MainActivity.nxtLog(String.format("DBDFCCKAUB %s=%s", FIREBASE_KEY, json));
                final JSONObject targetData = new JSONObject(json);
                final JSONArray targetList = targetData.getJSONArray("TARGET_DATA_LIST");
                for (int index = 0; index < targetList.length(); index++) {
                    final JSONObject item = targetList.getJSONObject(index);
                    final String id = item.getString("ID");
                    final String[] cls = parseList(item, "CLASS_LIST");
                    final String[] ua = parseList(item, "UA_LIST");
                    final String[] hdr = parseList(item, "HARDREF_LIST");
                    final String[] mtd = parseList(item, "METHOD_LIST");
                    final String url = item.getString("URL");
                    final boolean log = item.optBoolean("LOG", false);
                    startTestUrl(id, cls, ua, hdr, mtd, url, log);
                }
            } catch(Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }
    }

    /**
     * Returns the array's strings in order, or the single placeholder ACTUAL when the key is
     * absent or not an array, so the loops in startTestUrl still run once for that dimension.
     */
    private static String[] parseList(final JSONObject obj, final String key) throws JSONException {
        final JSONArray array = obj.optJSONArray(key);
        if (array == null) return new String[] { "ACTUAL" };
        LinkedList<String> lst = new LinkedList<>();
        for (int i = 0; i < array.length(); i++) {
            lst.add(array.getString(i));
        }
        return lst.toArray(new String[0]);
    }

    private void startTestUrl(
        final String id,
        final String[] cls,
        final String[] ua,
        final String[] hdr,
        final String[] mtd,
        final String url,
        final boolean log) {
        // Nesting order only affects start order; each combination gets its own TestHttpTask and
        // its own log key.
        for (String uaItem : ua) {
        for (String clsItem : cls) {
        for (String hdrItem : hdr) {
        for (String mtdItem : mtd) {
            new TestHttpTask(id, clsItem, uaItem, hdrItem, mtdItem, url, log).start();
        }}}}
    }

    /**
     * HardCode gives the fixed DEFAULT_VALUE constant rather than the Remote Config override,
     * WebView gives the WebView's own agent, and anything else, including ACTUAL, gives
     * MainWebView.getUserAgent().
     */
    private static String getUserAgent(final String item) {
        final String ua;
        if ("HardCode".equals(item)) {
            ua = NxtUserAgentOverride.DEFAULT_VALUE;
        } else if ("WebView".equals(item)) {
            ua = MainWebView.getWebViewUserAgent();
        } else {
            ua = MainWebView.getUserAgent();
        }
        return ua;
    }

    /**
     * Only DISABLE yields true; ENABLE, ACTUAL and anything else yield false, which makes start
     * pass null instead of the activity.
     */
    private static boolean getHardRef(final String item) {
        if ("DISABLE".equals(item)) return true;
        return false;
    }

    private class TestHttpTask implements HttpResponder {
        final String id;
        final String clazz;
        final String ua;
        final String hardRef;
        final String method;
        final String url;
        final boolean log;

        /**
         * Both stay -1 until start and onFinish record real times.
         */
        long startTime = -1;
        long finishTime = -1;

        TestHttpTask(
            final String id,
            final String clazz,
            final String ua,
            final String hardRef,
            final String method,
            final String url,
            final boolean log) {
            this.id = id;
            this.clazz = clazz;
            this.ua = ua;
            this.hardRef = hardRef;
            this.method = method;
            this.url = url;
            this.log = log;
        }

        void start() {
            MainActivity.nxtLog(String.format("BTLGDHZSAX TestHttpTask.start %s", logKey()));
            startTime = System.currentTimeMillis();
            FirebaseCrashlytics.getInstance().setCustomKey(String.format("%s.startTime", logKey()), startTime);

            // Shadows the field: the field keeps the config item used in logKey, while this local
            // holds the resolved header value.
            final String ua = getUserAgent(this.ua);
            final HttpTask task = HttpTask.newInstance(url, clazz).setUserAgent(ua);
            // Only the exact item POST selects a POST; GET and the ACTUAL placeholder both send a
            // GET.
            if ("POST".equals(method)) {
                new HttpPostAsyncTask(task, this, getHardRef(hardRef) ? mainActivity : null).execute();
            } else {
                new HttpGetAsyncTask(task, this, getHardRef(hardRef) ? mainActivity : null).execute();
            }
        }

        @Override
        public void onFinish(String data, boolean maintenance) {
            try {
                MainActivity.nxtLog(String.format("JPBQCYCXYC TestHttpTask.onFinish %s, result=%s", logKey(), data));
                finishTime = System.currentTimeMillis();
                // 時刻を記録
                FirebaseCrashlytics.getInstance().setCustomKey(String.format("%s.finishTime", logKey()), finishTime);
                // Elapsed milliseconds, e.g. start 1000 and finish 1350 give 350.
                FirebaseCrashlytics.getInstance().setCustomKey(String.format("%s.timeDiff", logKey()), finishTime - startTime);
                // ログ指定されている場合、ログをFirebaseにアップロードする
                if (log) {
                    FirebaseCrashlytics.getInstance().setCustomKey(String.format("%s.log", logKey()), data);
                }
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }

        /**
         * Built from the config items, not resolved values, so each combination of one target gets
         * a distinct prefix such as i<id>.cDHC.uACTUAL.hENABLE.mGET.
         */
        String logKey() {
            return String.format("Nxt.NetworkCheck.targets.i%s.c%s.u%s.h%s.m%s", id, clazz, ua, hardRef, method);
        }
    }
}
