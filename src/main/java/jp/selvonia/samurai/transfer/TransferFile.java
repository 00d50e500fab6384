/*
 * Saves and restores session data through one encrypted file, transfer.txt, kept in a directory
 * named after the package on external storage. saveTransferData runs only after setSaveFlag(true),
 * and it clears the flag. It gathers entries from AccessTokenSingleton, UserInfo and the
 * register_gcm preference into a TransferDataBuilder, encrypts them with the TRANSFER key type,
 * and rewrites the file. Each load method reads the file and decrypts it, falling back to the old
 * format. Only once the required keys are present does it pass the builder to the objects that
 * apply the values.
 */
package jp.selvonia.samurai.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jp.selvonia.samurai.AbstractPreference;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.UserInfo;
import jp.selvonia.samurai.util.LogUtil;

public final class TransferFile {

    private static final String TAG = "TransferFile";

    private static final TransferFile instance = new TransferFile();

    private boolean saveFlag = false;

    private TransferFile(){}

    public static TransferFile getInstance(){
        return instance;
    }

    public void setSaveFlag(boolean flag){
        saveFlag = flag;
    }

    public boolean saveTransferData(Context context){
        // 転送データセーブ処理

        if(saveFlag == false)
            return false;

        // The flag is cleared before any work, so a failure below drops this save request; another
        // setSaveFlag(true) is needed to retry.
        saveFlag = false;

        TransferDataBuilder builder = new TransferDataBuilder();
        AccessTokenSingleton.getInstance().putDataAll(builder);
        UserInfo.getInstance().putDataAll(builder);

        //GCM
        setBooleanToBuilder(context, builder, "register_gcm", false);

        String transData;
        try {
            transData = builder.getEncodeDataAll(TransferCipher.KeyType.TRANSFER);
        }
        catch(Exception ex){
            LogUtil.e(TAG, ex.getMessage());
            return false;
        }
        return setToStorage(context, transData);
    }

    private void setBooleanToBuilder(Context context, TransferDataBuilder transferDataBuilder, String key, boolean defaultValue){
        SharedPreferences sp =
                context.getSharedPreferences(context.getApplicationContext().getPackageName(), Activity.MODE_PRIVATE);
        Boolean value = sp.getBoolean(key, defaultValue);
        transferDataBuilder.append(key, Boolean.toString(value));
    }

    private boolean setToStorage(Context context, String encodeData) {
        LogUtil.d(TAG, "setToStorage");

        File appDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName());
        appDir.mkdirs();

        File transferFile = new File(appDir.getAbsolutePath() + "/transfer.txt");

        try {
            // The old file is removed first so that createNewFile can succeed. If the file still
            // exists, createNewFile returns false and the save reports failure.
            transferFile.delete();
            if(transferFile.createNewFile() == false)
                return false;
            FileWriter fw = new FileWriter(transferFile);
            fw.append(encodeData);
            fw.close();
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    public boolean isExistTransferData(Context context) {
        // True whenever the file exists and can be read, even if its content later fails to
        // decrypt.
        return getFromStorage(context) != null;
    }

    public boolean loadTransferData(Context context){
        MainActivity.nxtLog("RNHHZQMAMF TransferFile.loadTransferData START");
        boolean ret = _loadTransferData(context);
        MainActivity.nxtLog("VEZNKVWPVC TransferFile.loadTransferData RET " + ret);
        return ret;
    }

    private boolean _loadTransferData(Context context)
    {
        String encodeData = getFromStorage(context);
        if(encodeData == null)
            return false;

        TransferDataBuilder builder = new TransferDataBuilder();
        // If this throws (for example, a missing key file or bad padding), the same text is
        // retried as the old Blowfish format. Loading fails only when both attempts fail.
        try{
            builder.setEncodeData(encodeData, TransferCipher.KeyType.TRANSFER);
        }
        catch(Exception ex){
            LogUtil.e(TAG, ex.getMessage());
            try{
                builder.setEncodeDataOld(encodeData);
            }
            catch(Exception ex2){
                LogUtil.e(TAG, ex2.getMessage());
                return false;
            }
        }

        // Each check reassigns val, and |= accumulates the results, so all four keys are tested. A
        // missing key, or one with an empty value, which getData skips, rejects the whole file.
        String val = builder.getData("token_type");
        boolean isError = (val == null);
        isError |= ((val = builder.getData("access_token")) == null);
        isError |= ((val = builder.getData("expires_in")) == null);
        isError |= ((val = builder.getData("refresh_token")) == null);
        if(isError == false){
            // Values are applied only after every check has passed, so rejected data changes no
            // stored state.
            AccessTokenSingleton.getInstance().setDataAll(context, builder);
            UserInfo.getInstance().setDataAll(context, builder);

            //GCM
            setBooleanFromBuilder(context, builder, "register_gcm", false);
        }else{
            return false;
        }
        return true;
    }

    /**
     * Uses the same decryption fallback as the other load, but requires username and password and
     * applies the data to the given AbstractPreference.
     */
    public boolean loadTransferData(Context context, AbstractPreference info){
        String encodeData = getFromStorage(context);
        if(encodeData == null)
            return false;

        TransferDataBuilder builder = new TransferDataBuilder();
        try{
            builder.setEncodeData(encodeData ,TransferCipher.KeyType.TRANSFER);
        }
        catch(Exception ex){
            LogUtil.e(TAG, ex.getMessage());
            try{
                builder.setEncodeDataOld(encodeData);
            }
            catch(Exception ex2){
                LogUtil.e(TAG, ex2.getMessage());
                return false;
            }
        }

        String val = builder.getData("username");
        boolean isError = (val == null);
        isError |= ((val = builder.getData("password")) == null);
        if(isError == false){
            info.setDataAll(context, builder);
        }
        else{
            return false;
        }
        return true;
    }

    private void setBooleanFromBuilder(Context context, TransferDataBuilder builder, String key, boolean defaultValue){
        SharedPreferences sp =
                context.getSharedPreferences(context.getApplicationContext().getPackageName(), Activity.MODE_PRIVATE);
        Boolean value;
        // A missing key falls back to the default. parseBoolean turns any text other than "true",
        // in any case, into false.
        String valueStr = builder.getData(key);
        if(valueStr != null) {
            value = Boolean.parseBoolean(valueStr);
        }else{
            value = defaultValue;
        }
        // commit writes synchronously before returning.
        sp.edit().putBoolean(key, value).commit();
    }

    private String getFromStorage(Context context) {
        MainActivity.nxtLog("GZVUZWHOPA TransferFile.getFromStorage START");
        String ret = _getFromStorage(context);
        MainActivity.nxtLog("GCXNAZRONS TransferFile.getFromStorage RET " + ret);
        return ret;
    }

    private String _getFromStorage(Context context) {
        LogUtil.d(TAG, "setToStorage");

        StringBuilder builder = new StringBuilder();

        String appDirPath = Environment.getExternalStorageDirectory() + "/" + context.getPackageName();
        MainActivity.nxtLog("MBIAYTSOLM appDirPath=" + appDirPath);

        File appDir = new File(appDirPath);
        // Even reading creates the directory if it is absent.
        appDir.mkdirs();

        String transferPath = appDir.getAbsolutePath() + "/transfer.txt";
        MainActivity.nxtLog("ETEXOLYAXE transferFilePath=" + transferPath);
        File transferFile = new File(transferPath);
        try {
            // A missing file yields null, which callers take to mean there is no transfer data.
            if (!transferFile.isFile()) {
                return null;
            }
            BufferedReader br = new BufferedReader(new FileReader(transferFile));
            String line;

            // readLine drops line endings and a "\n" is added after every line, so the
            // 22-character example ciphertext comes back as 23 characters.
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            br.close();
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
            return null;
        }
        return new String(builder);
    }

    public void delete(Context context) {
        LogUtil.d(TAG, "delete");

        File appDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName());

        File transferFile = new File(appDir.getAbsolutePath() + "/transfer.txt");
        // File.delete removes a directory only if it is empty, so other files in it keep the
        // directory in place.
        transferFile.delete();
        appDir.delete();
    }

}
