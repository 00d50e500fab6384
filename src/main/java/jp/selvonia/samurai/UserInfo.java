/*
 * Holds the current user's id, name and password in one process-wide instance. It mirrors them
 * into the package-named SharedPreferences file and moves them in and out of a TransferDataBuilder
 * for data transfer. Every save or load also reports the id and name to Firebase Crashlytics as
 * its user identifier. Until getFromPref or set runs, the id is NONE and both strings are empty.
 */
package jp.selvonia.samurai;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.selvonia.samurai.transfer.TransferDataBuilder;
import jp.selvonia.samurai.util.LogUtil;

public final class UserInfo implements AbstractPreference {

    /**
     * -1 marks an unknown id. set ignores it in place of a real id, and getFromPref returns it
     * when no id is stored.
     */
    public static final int NONE = -1;

    private static final String TAG = "UserInfo";

    /**
     * Created eagerly when the class loads; every caller shares this one object and its fields.
     */
    private static final UserInfo instance = new UserInfo();

    private int user_id = NONE;

    private String username = "";

    private String password = "";

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return instance;
    }

    public int getUserId() {
        LogUtil.d(TAG, "getUserId() -> user_id=" + user_id);
        return user_id;
    }

    public String getUserName() {
        LogUtil.d(TAG, "getUserName() -> username=" + username);
        return username;
    }

    public String getPassword() {
        LogUtil.d(TAG, "getPassword()");
        return password;
    }

    public void set(Context context, int user_id, String username, String password) {
        MainActivity.nxtLog("BGCESMCVKK set");
        LogUtil.d(TAG, "set");
        // NONE 以外のときだけ user_id を更新する
        if (user_id != NONE) {
            this.user_id = user_id;
        }
        // Name and password are always replaced, even with empty strings, which makes a later
        // getFromPref return false.
        this.username = username;
        this.password = password;
        LogUtil.d(TAG, "user_id=" + this.user_id);
        LogUtil.d(TAG, "username=" + this.username);
        setToPref(context);
    }

    private void setToPref(Context context) {
        MainActivity.nxtLog("HVDBAPDHXV setToPref");
        LogUtil.d(TAG, "setToPref");
        SharedPreferences prefs = context.getSharedPreferences(
                context.getApplicationContext().getPackageName() , Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // While the id is still NONE, no id is written, so any id already in the file stays there.
        if (user_id != NONE) {
            editor.putInt("user_id", user_id);
        }
        editor.putString("username", username);
        editor.putString("password", password);
        // commit writes synchronously before returning, so the values are on disk when set
        // finishes.
        editor.commit();
        nxtOnUpdate(user_id, username);
    }

    public boolean getFromPref(Context context) {
        MainActivity.nxtLog("GVREUCJAPG getFromPref");
        LogUtil.d(TAG, "getFromPref");
        SharedPreferences prefs = context.getSharedPreferences(
                context.getApplicationContext().getPackageName() , Context.MODE_PRIVATE);
        user_id = prefs.getInt("user_id", NONE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        // Crashlytics is updated before the checks below, so incomplete data is reported too.
        nxtOnUpdate(user_id, username);
        // The fields keep whatever was read even when this returns false; the result only says
        // whether both name and password are non-empty.
        if ("".equals(username)) {
            LogUtil.w(TAG, "no username");
            return false;
        }
        if ("".equals(password)) {
            LogUtil.w(TAG, "no password");
            return false;
        }
        LogUtil.d(TAG, "user_id=" + user_id);
        LogUtil.d(TAG, "username=" + username);
        return true;
    }

    /**************** for データ引き継ぎ service *******************/

    /**
     * データ引き継ぎ用にこのクラスの内容の全てをキーと値の対応関係で書き込み、builder に設定します。
     * @param builder 書き込み対象
     */
    @Override
    public void putDataAll(TransferDataBuilder builder) {
        // The id is written as decimal text, so NONE travels as "-1".
        builder.append("user_id", Integer.toString(user_id));
        builder.append("username", username);
        builder.append("password", password);
    }

    /**
     * data からこのクラスのメンバへの値の設定を行い、preference に保存します。
     * @param context
     * @param data 設定する値の格納場所
     */
    @Override
    public void setDataAll(Context context, TransferDataBuilder data) {
        final String user_id = data.getData("user_id");
        final String username = data.getData("username");
        final String password = data.getData("password");
        // All three keys must be present, or nothing changes. A non-numeric id makes
        // Integer.parseInt throw NumberFormatException, and "-1" keeps the current id.
        if (user_id != null && username != null && password != null) {
            set(context, Integer.parseInt(user_id), username, password);
        }
    }

    /**
     * ユーザー情報を FirebaseCrashlytics のユーザーIDとして設定する
     */
    private void nxtOnUpdate(int userId, String name) {
        MainActivity.nxtLog(String.format("RJAMJYUOJM user_id=%d, username=%s", userId, name));
        // The identifier joins id and name with a dot: id 42 and name abc give "42.abc", and an
        // unknown id with no name gives "-1.".
        FirebaseCrashlytics.getInstance().setUserId(String.format("%d.%s", userId, name));
    }
}
