/*
 * Acts as a timeout watchdog: each setAlarm call marks a tagged step and schedules a check on a
 * background Timer. If no later call has replaced that tag by the time the alarm is due, a
 * non-fatal Crashlytics exception is recorded and pending reports are sent. lastTag and alarmTime
 * are shared between the calling thread and the timer thread.
 */
package jp.selvonia.samurai.nxt;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

import jp.selvonia.samurai.MainActivity;

public class NxtIssue2847 {
    public NxtIssue2847() {}

    Timer timer = new Timer();

    // 次のアラームタイムスタンプ
    // 0=未登録. <0=登録解除, else=アラームタイムスタンプ(ミリ秒Unixタイム)
    long alarmTime = 0;

    /**
     * Tag of the latest setAlarm call; a task scheduled for an older tag finds a mismatch and
     * exits.
     */
    String lastTag = null;

    public void setAlarm(final String tag, final long intervalMsec) {
        // キャンセルされていたら何もせずリターンする.
        if (alarmTime < 0) return;
        MainActivity.nxtLog(String.format("AVPOAPEATP tag=%s", tag));
        lastTag = tag;
        final long time = System.currentTimeMillis();
        // 現在のタイムスタンプを記録
        FirebaseCrashlytics.getInstance().setCustomKey(
            String.format("NxtIssue2847.tags.%s.time", tag), time);
        // 指定秒数後にアラームがかかる設定を行う
        if (intervalMsec < 0) {
            // Permanent: every later setAlarm returns at the first check, and a pending task for
            // this tag sees alarmTime <= 0 and stops.
            alarmTime = -1;
            return;
        }
        alarmTime = time + intervalMsec;
        // The extra 100 ms lets the clock pass alarmTime before run checks it: set at 1000 with
        // 5000, alarmTime is 6000 and the task runs near 6100.
        timer.schedule(new MyTimerTask(tag), intervalMsec + 100);
    }

    private class MyTimerTask extends TimerTask {

        final String tag;

        MyTimerTask(final String tag) {
            this.tag = tag;
        }

        @Override
        public void run() {
            // すでに後続処理が実行されている場合は抜ける
            if (!tag.equals(lastTag)) return;
            long time = System.currentTimeMillis();
            MainActivity.nxtLog(String.format("KSCTXNJUQD NxtIssue2847.timerTask.run time=%d", time));
            // アラームが登録されていない場合、もしくはすでにキャンセルされている場合何もせずリターンする.
            if (alarmTime <= 0) return;
            // まだアラーム時間でない場合、何もせずリターンする
            if (alarmTime > time) return;
            String msg = MainActivity.nxtLog(String.format("GFJVPBPRPT NxtIssue2847.TIMEOUT tag=%s, alarmTime=%d, time=%d",
                lastTag, alarmTime, time));
            FirebaseCrashlytics.getInstance().recordException(new Throwable(msg));
            FirebaseCrashlytics.getInstance().sendUnsentReports();
        }
    }

}
