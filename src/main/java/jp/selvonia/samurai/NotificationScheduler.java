/*
 * Watches page URLs loaded in the game and schedules local notifications through AlarmManager,
 * keeping its progress in the app's private SharedPreferences. After init supplies an Activity,
 * checkPageUrl drives everything. Reaching the tutorial-complete page marks a first-login reminder
 * as pending, the next my-page visit schedules it for one day later, and a my-page visit on a
 * different day cancels it. Settings and stamina-spending pages fetch stamina in the background
 * and reschedule a stamina alarm from it. Alarms are matched by the intent type string, so setting
 * and cancelling must use the same key.
 */
package jp.selvonia.samurai;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Calendar;

import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

public class NotificationScheduler {

    // 初回ログイン通知のプリファレンスキー
    private static final String FIRST_LOGIN_KEY = "LN_login";
    // 初回ログイン日付のプリファレンスキー
    private static final String FIRST_LOGIN_DATE_KEY = "LN_login_date";
    // スタミナ通知のプリファレンスキー
    private static final String STAMINA_NOTICE_KEY = "LN_stamina";

    // マイページのURL
    private static final String LOGIN_BONUS_PAGE_URL = "/mypage/";
    // 通知設定のページURL
    private static final String NOTICE_SETTING_PAGE_URL = "/user/settings/";
    // スタミナを消費するページURL（ミニゲーム、イベント）
    private static final String STAMINA_USE_PAGE_URL = "/minigame/work?";
    private static final String STAMINA_USE_LOOP_PAGE_URL = "/minigame/workLoop?";
    private static final String STAMINA_USE_PAGE_URL_EVENT = "/event/oshigoto/work?";
    private static final String STAMINA_USE_LOOP_PAGE_URL_EVENT = "/event/oshigoto/workLoop?";
    // チュートリアル完了ページURL
    private static final String LOGIN_BONUS_FIRST_PAGE_URL = "/tutorial/route/complete";

    /**
     * Stays null until init is called. While it is null, checkPageUrl returns at once and the
     * preference helpers do nothing or return an empty string.
     */
    private Activity activity = null;


    public void init(Activity activity) {
        this.activity = activity;
    }


    /**
     * Only the first matching branch runs, so a URL containing both the tutorial path and the
     * my-page path is treated as the tutorial page.
     */
    public void checkPageUrl(String url) {
        if (activity == null) {
            return;
        }
        // ログイン初回の確認
        if (url.contains(LOGIN_BONUS_FIRST_PAGE_URL)) {
            // ログイン初回日付が設定されていない
            if (getPref(FIRST_LOGIN_DATE_KEY).isEmpty()) {
                // The date key is written only by setFirstLogin and is never removed in this
                // class, so once a reminder has been scheduled this flag cannot be armed again.
                setPref(FIRST_LOGIN_KEY, "set");
                LogUtil.d("LocalPush", "LN_login set");
            }
        }
        // マイページへのアクセスを確認
        else if (url.contains(LOGIN_BONUS_PAGE_URL)) {
            String login = getPref(FIRST_LOGIN_KEY);
            // ログイン初回のアクセスを確認
            if (login.equals("set")) {
                // The date stored here is what the "scheduled" branch later compares against, so
                // it must be written before the flag changes to "scheduled".
                setFirstLogin();
                // 設定済にする
                setPref(FIRST_LOGIN_KEY, "scheduled");
            }
            // 設定済のアクセスを確認
            else if (login.equals("scheduled")) {
                // Visits on the same day keep the alarm. On a different day the reminder is
                // cancelled and the flag removed, so later my-page visits match neither "set" nor
                // "scheduled".
                if (!checkPrefDate(FIRST_LOGIN_DATE_KEY)) {
                    // アラームを止める
                    cancelAlarm(FIRST_LOGIN_KEY);
                    removePref(FIRST_LOGIN_KEY);
                }
            }
        }
        // 通知設定画面またはスタミナ消費画面を開いたときの確認
        else if (CheckStaminaNoticeUrl(url)) {
            // スタミナの値を取得(非同期）
            new GetStaminaAsyncTask(activity).execute();
        }
    }

    private Boolean CheckStaminaNoticeUrl(String url) {
        return (url.contains(NOTICE_SETTING_PAGE_URL) ||
                url.contains(STAMINA_USE_PAGE_URL) ||
                url.contains(STAMINA_USE_LOOP_PAGE_URL) ||
                url.contains(STAMINA_USE_PAGE_URL_EVENT) ||
                url.contains(STAMINA_USE_LOOP_PAGE_URL_EVENT));
    }

    /**
     * The month is counted from 0 as in Calendar, so the 5th of January becomes year_0_5. The
     * string is only compared with strings built by this same method.
     */
    private String getCalendarDate(Calendar calendar) {
        return calendar.get(Calendar.YEAR) + "_" +
                calendar.get(Calendar.MONTH) + "_" +
                calendar.get(Calendar.DAY_OF_MONTH);
    }


    // LN_login の設定
    private void setFirstLogin() {
        LogUtil.d("LocalPush", "setFirstLogin");
        final Calendar calendar = Calendar.getInstance();
        // 日付を保存
        setPref(NotificationScheduler.FIRST_LOGIN_DATE_KEY, getCalendarDate(calendar));
        // 通知日時を設定（1日後）
        calendar.add(Calendar.DATE, 1);
        Intent intent = new Intent(activity, AlarmReceiver.class);
        // intentはtypeの文字列で識別されるのでtypeを設定
        intent.setType(NotificationScheduler.FIRST_LOGIN_KEY);
        intent.putExtra("alarm_notification_id", 100);
        intent.putExtra("alarm_notification_title", activity.getString(R.string.app_name));
        intent.putExtra("alarm_notification_context", activity.getString(R.string.ln_login_message));
        setAlarm(calendar, intent);
    }


    // スタミナ通知設定
    private void setStaminaNotice(int stamina) {
        LogUtil.d("LocalPush", "setStaminaNotice stamina=" + stamina);
        final Calendar calendar = Calendar.getInstance();
        // 通知日時を設定（100-スタミナ分の3倍）
        calendar.add(Calendar.MINUTE, Math.max(100 - stamina, 1) * 3);
        Intent intent = new Intent(activity, AlarmReceiver.class);
        // intentはtypeの文字列で識別されるのでtypeを設定
        intent.setType(NotificationScheduler.STAMINA_NOTICE_KEY);
        intent.putExtra("alarm_notification_id", 101);
        intent.putExtra("alarm_notification_title", activity.getString(R.string.app_name));
        intent.putExtra("alarm_notification_context", activity.getString(R.string.ln_stamina_message));
        setAlarm(calendar, intent);
    }


    private void setAlarm(Calendar calendar, Intent intent) {
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent (same type) is
        // reused with its extras replaced. Scheduling the same key again therefore replaces the
        // earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Alarmのセット
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Android 4.4 以降は正確なアラームを要求
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                // Android 4.4 より前は今まで通り
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
            LogUtil.d("LocalPush", "set alarm " + intent.getType() + " " + calendar.getTime().toString());
        }
    }
    
    private void cancelAlarm(String cancelKey) {
        Intent intent = new Intent(activity, AlarmReceiver.class);
        // intentはtypeの文字列で識別されるのでtypeを設定
        intent.setType(cancelKey);

        // getBroadcast returns the matching PendingIntent, or creates one if none exists. It is
        // then both cancelled and removed from AlarmManager, so any pending alarm for this key
        // will not fire.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
        pendingIntent.cancel();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        LogUtil.d("LocalPush", "cancel (or finished) " + cancelKey);
    }


    /**
     * Uses the preferences file named after the package, which is the same file UserInfo uses for
     * its user fields.
     */
    private SharedPreferences getPreferences() {
        if (this.activity != null) {
            Context context = this.activity.getApplicationContext();
            if (context != null) {
                return this.activity.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            }
        }
        return null;
    }


    private void setPref(String key, String value) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }


    private void removePref(String key) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }

    private String getPref(String key) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            return prefs.getString(key, "");
        }
        return "";
    }

    /**
     * True only when today's year_month_day string equals the stored one. A missing key reads as
     * an empty string and so gives false.
     */
    private boolean checkPrefDate(String key) {
        return getCalendarDate(Calendar.getInstance()).equals(getPref(key));
    }


    //  スタミナを取得する非同期タスク（onPostExecuteでスタミナ量を処理する）
    class GetStaminaAsyncTask extends AsyncTask<Void, Void, String> {
        private final Activity activity;

        public GetStaminaAsyncTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The int is carried as a string to fit the task's result type, and onPostExecute
            // parses it back.
            return "" + ServerApiUtil.getStaminaValue(activity);
        }

        /**
         * Runs on the main thread and calls the outer scheduler's methods, which use the outer
         * activity field rather than this task's copy.
         */
        @Override
        protected void onPostExecute(String stamina_str) {
            super.onPostExecute(stamina_str);
            int stamina = Integer.parseInt(stamina_str);
            // A negative value leaves any existing stamina alarm untouched. Otherwise the old
            // alarm is always cleared first, so at 100 or more no stamina alarm remains.
            if (stamina >= 0) {
                // スタミナ通知設定を一旦消す
                cancelAlarm(STAMINA_NOTICE_KEY);
                // スタミナが100未満のときに通知を設定
                if (stamina < 100) {
                    setStaminaNotice(stamina);
                }

            }
        }
    }
}
