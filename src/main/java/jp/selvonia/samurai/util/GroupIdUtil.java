/*
 * Stores, reads and deletes two group IDs, one shared across titles and one per device, each as an
 * encoded file in a shared directory on external storage, and registers them with the server.
 * Saving encodes a single key/value pair with TransferDataBuilder, using the key type that matches
 * the ID, and writes it through StorageUtil. Fetching reads the file back line by line, decodes it
 * with the same key type and extracts the value by key. The assign methods send IDs through
 * ServerApiUtil, and their responders save the ID found in the server response, overwriting the
 * local file. Both fetch methods throw when StorageUtil reports storage as not writable, and
 * otherwise return null on any other failure.
 */
package jp.selvonia.samurai.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.transfer.TransferCipher;
import jp.selvonia.samurai.transfer.TransferDataBuilder;

import org.json.JSONObject;

//************************************************************************
//* グループID関連
//************************************************************************
public class GroupIdUtil {
    //====================================================================
    // フィールド
    //====================================================================
    /** @brief ログ用タグ */
    private static final String TAG = GroupIdUtil.class.getSimpleName();

    /** @brief 端末ストレージのディレクトリ名 */
    public static final String STORAGE_DIRECTORY_PATH = "jp.selvonia";
    /** @brief グループID用ファイル名 */
    public static final String GROUP_ID_FILE_NAME = ".metadata";
    /** @brief 端末用グループID用ファイル名 */
    public static final String DEVICE_GROUP_ID_FILE_NAME = ".d_metadata";

    /** @brief グループIDを取得するキー */
    public static final String GROUP_ID_KEY = "groupId";
    /** @brief 端末用グループIDを取得するキー */
    public static final String DEVICE_GROUP_ID_KEY = "deviceGroupId";

    //====================================================================
    // コンストラクタ
    //====================================================================
    private GroupIdUtil(){}

    //====================================================================
    // 公開メソッド
    //====================================================================
    /**
     * @brief グループIDを保存する。
     * @param context 呼び出し元コンテキスト
     * @param keyString キー
     * @param groupId グループID
     * @return 保存の成否
     */
    public static boolean saveGroupId(Context context, String keyString, String groupId) {
        // keyString is compared with equals, so a null keyString throws a NullPointerException
        // here.
        LogUtil.d(TAG, "saveGroupId: " + keyString);
        TransferCipher.KeyType type;
        String groupFileName;

        // A null ID is rejected before any storage access, and storage that is not writable also
        // returns false without creating the file.
        if(groupId == null) {
            return false;
        }
        if(!StorageUtil.isExternalStorageWritable()) {
            return false;
        }

        // Only GROUP_ID_KEY selects the shared file. Any other key goes to the device file with
        // the DEVICE_GROUP_ID key type, while the pair is still stored under the key as given.
        if(keyString.equals(GROUP_ID_KEY)) {
            // ユーザ用グループID
            type = TransferCipher.KeyType.GROUP_ID;
            groupFileName = GROUP_ID_FILE_NAME;
        } else {
            // ユーザ毎の端末用グループID
            type = TransferCipher.KeyType.DEVICE_GROUP_ID;
            groupFileName = DEVICE_GROUP_ID_FILE_NAME;
        }
        String packagePath = Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH;
        TransferDataBuilder transferDataBuilder = new TransferDataBuilder();
        transferDataBuilder.append(keyString, groupId);

        // fetchGroupId and fetchDeviceGroupId decode with GROUP_ID and DEVICE_GROUP_ID
        // respectively, so the type chosen here has to match the file it is written to.
        String encodeData = StorageUtil.encodeData(transferDataBuilder, type);
        if(encodeData == null) {
            return false;
        }
        return StorageUtil.saveStorage(encodeData, packagePath, groupFileName);
    }

    /**
     * @brief 全タイトル共通のグループIDを取得する。
     * @return 全タイトル共通のグループID
     * @throws StorageUtil.StoragePermissionDeniedException 端末ストレージのパーミッションがない。
     */
    public static String fetchGroupId() throws StorageUtil.StoragePermissionDeniedException {
        LogUtil.d(TAG, "fetchGroupId");
        File packagePath = new File(Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH);
        // mkdirs runs before the writability check, so the directory can be created even on a call
        // that then throws.
        packagePath.mkdirs();
        File userIdFile = new File(packagePath.getAbsolutePath() + "/" + GROUP_ID_FILE_NAME);

        // The exception is the only way this method signals missing storage access; every other
        // failure path returns null.
        if(!StorageUtil.isExternalStorageWritable()) {
            throw new StorageUtil.StoragePermissionDeniedException("Permission denied (missing WRITE_EXTERNAL_STORAGE permission?)");
        }

        BufferedReader reader = null;
        try {
            if(!userIdFile.exists()) {
                LogUtil.d(TAG, "Group ID not found.");
                return null;
            }
            TransferDataBuilder transferDataBuilder = new TransferDataBuilder();
            reader = new BufferedReader(new FileReader(userIdFile));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // 改行を加えながら読み込む。
            while((line = reader.readLine()) != null) {
                // Each line gets a newline appended, so a file holding the lines "abc" and "def"
                // is passed on as "abc\ndef\n", and a last line without a newline in the file
                // still gains one.
                stringBuilder.append(line).append("\n");
            }
            // The reader is closed here on success and again in finally, where a second close on
            // an already closed BufferedReader has no effect.
            reader.close();
            transferDataBuilder.setEncodeData(new String(stringBuilder), TransferCipher.KeyType.GROUP_ID);
            // ファイルがあるからといってデータがあるとは限らないので、nullチェックが必要。
            String result = transferDataBuilder.getData(GROUP_ID_KEY);
            // Callers cannot tell a file without a valid ID from a missing file, because both give
            // null.
            if(result == null) {
                LogUtil.d(TAG, "Group ID is invalid.");
                return null;
            }
            LogUtil.d(TAG, "Group ID = " + result);
            return result;
        } catch(Exception e) {
            LogUtil.e(TAG, e.getMessage());
            return null;
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * @brief 端末用のグループIDを取得する。
     * @return 端末用のグループID
     * @throws StorageUtil.StoragePermissionDeniedException 端末ストレージのパーミッションがない。
     */
    public static String fetchDeviceGroupId() throws StorageUtil.StoragePermissionDeniedException {
        // Follows the same steps as fetchGroupId but uses .d_metadata, the DEVICE_GROUP_ID key
        // type and DEVICE_GROUP_ID_KEY, which must stay in step with the device branch of
        // saveGroupId.
        LogUtil.d(TAG, "fetchDeviceGroupId");
        File packagePath = new File(Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH);
        packagePath.mkdirs();
        File userIdFile = new File(packagePath.getAbsolutePath() + "/" + DEVICE_GROUP_ID_FILE_NAME);

        if(!StorageUtil.isExternalStorageWritable()) {
            throw new StorageUtil.StoragePermissionDeniedException("Permission denied (missing WRITE_EXTERNAL_STORAGE permission?)");
        }

        BufferedReader reader = null;
        try {
            if(!userIdFile.exists()) {
                LogUtil.d(TAG, "Device Group ID not found.");
                return null;
            }
            TransferDataBuilder transferDataBuilder = new TransferDataBuilder();
            reader = new BufferedReader(new FileReader(userIdFile));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // 改行を加えながら読み込む。
            while((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            reader.close();
            transferDataBuilder.setEncodeData(new String(stringBuilder), TransferCipher.KeyType.DEVICE_GROUP_ID);
            // ファイルがあるからといってデータがあるとは限らないので、nullチェックが必要。
            String result = transferDataBuilder.getData(DEVICE_GROUP_ID_KEY);
            if(result == null) {
                LogUtil.d(TAG, "Device Group ID is invalid.");
                return null;
            }
            LogUtil.d(TAG, "Device Group ID = " + result);
            return result;
        } catch(Exception e) {
            LogUtil.e(TAG, e.getMessage());
            return null;
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * @brief 全タイトル共通のグループIDをサーバーに登録するリクエストを送信する。
     * @param context 呼び出し元のコンテキスト
     * @param groupId グループID
     * @param installedAppList 導入済みのアプリのリスト
     * @param userName ユーザー名
     */
    public static void assignGroupId(final Context context, String groupId, List<String> installedAppList, String userName) {
        // The helper takes userName before installedAppList, the reverse of this method's
        // parameter order.
        ServerApiUtil.assignGroupId(context, groupId, userName, installedAppList, new HttpResponder() {
            @Override
            public void onFinish(String result, boolean busy) {
                // The checks run in the same order as the other responders: a null result and busy
                // stop first, then an error key or a missing groupId each log and stop.
                if(result == null) {
                    // サーバー側のエラー。
                    return;
                }
                if(busy) {
                    // サーバーがメンテナンス中。
                    LogUtil.w(TAG, "メンテナンス中");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(result);
                    if(json.has("error")) {
                        // サーバーエラーが返された。
                        LogUtil.e(TAG, "Server error has occurred.");
                        return;
                    }
                    if(!json.has(GROUP_ID_KEY)) {
                        // グループIDを格納するキーが存在しない。
                        LogUtil.e(TAG, "Group ID does not exist.");
                        return;
                    }
                    // The ID saved is the one in the response, not the groupId argument, so the
                    // local shared file follows the server, and a failed save is only logged.
                    String returnedGroupId = json.getString(
                            GroupIdUtil.GROUP_ID_KEY);
                    // 返却されたグループIDを保存する。
                    if(!GroupIdUtil.saveGroupId(context,
                            GroupIdUtil.GROUP_ID_KEY,
                            returnedGroupId)) {
                        LogUtil.e(TAG, "Failed to save Group ID.");
                    }
                } catch(Exception e) {
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * @brief 端末用のグループIDをサーバーに登録するリクエストを送信する。
     * @param context 呼び出し元のコンテキスト
     * @param userId ユーザID
     */
    public static void assignDeviceGroupId(Context context, String userId) {
        try {
            // fetchDeviceGroupId runs first, so with no stored device ID the request is sent with
            // null as deviceGroupId. Only the storage permission exception stops the request, and
            // it is logged rather than rethrown.
            assignDeviceGroupId(context, fetchDeviceGroupId(), userId);
        } catch(StorageUtil.StoragePermissionDeniedException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * @brief 端末用のグループIDをサーバーに登録するリクエストを送信する（非同期）。
     * @param context 呼び出し元のコンテキスト
     * @param deviceGroupId 登録する端末用のグループID
     * @param userId ユーザID
     */
    private static void assignDeviceGroupId(Context context, String deviceGroupId, String userId) {
        // The request is asynchronous, so the public overload returns before the response arrives.
        ServerApiUtil.assignDeviceGroupId(context, deviceGroupId, userId, new HttpResponder() {
            @Override
            public void onFinish(String result, boolean busy) {
                if(result == null) {
                    // サーバー側のエラー。
                    return;
                }
                if(busy) {
                    // サーバーがメンテナンス中。
                    LogUtil.w(TAG, "メンテナンス中");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(result);
                    if(json.has("error")) {
                        // サーバーエラーが返された。
                        LogUtil.e(TAG, "Server error has occurred.");
                        return;
                    }
                    if(!json.has(DEVICE_GROUP_ID_KEY)) {
                        // グループIDを格納するキーが存在しない。
                        LogUtil.e(TAG, "Device Group ID does not exist.");
                    }
                    String returnedGroupId = json.getString(
                            GroupIdUtil.DEVICE_GROUP_ID_KEY);
                    // 返却された端末用のグループIDを保存する。
                    if(!GroupIdUtil.saveGroupId(context,
                            GroupIdUtil.DEVICE_GROUP_ID_KEY,
                            returnedGroupId)) {
                        LogUtil.e(TAG, "Failed to save Group ID and Device Group ID.");
                    }
                } catch(Exception e) {
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * @brief グループIDを削除する。
     */
    public static void deleteGroupId() {
        LogUtil.d(TAG, "delete");
        // グループIDファイルとディレクトリを削除する。
        File packagePath = new File(Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH);
        File groupFile = new File(packagePath.getAbsolutePath() + "/" + GROUP_ID_FILE_NAME);
        File deviceGroupFile = new File(packagePath.getAbsolutePath() + "/" + DEVICE_GROUP_ID_FILE_NAME);
        groupFile.delete();
        deviceGroupFile.delete();
        packagePath.delete();
    }
}
