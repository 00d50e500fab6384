/*
 * Records a start-up flag as an encoded file under a fixed directory on external storage.
 * saveAlreadyStartUpFlag turns the flag into a single key/value pair with TransferDataBuilder,
 * encodes it through StorageUtil with the ALREADY_START_UP key type, and writes it to asu.txt. The
 * private check only tests whether that file exists and does not decode it.
 */
package jp.selvonia.samurai.util;

import android.os.Environment;

import java.io.File;

import jp.selvonia.samurai.transfer.TransferCipher;
import jp.selvonia.samurai.transfer.TransferDataBuilder;

//************************************************************************
//* 初回起動可否取得
//************************************************************************
public class FirstStartUpUtil {
	//====================================================================
	// フィールド
	//====================================================================
	private static final String TAG = FirstStartUpUtil.class.getSimpleName();

	// 端末ストレージのディレクトリ名
	public static final String STORAGE_DIRECTORY_PATH = "network.omo.samurai";
	// ファイル名
	public static final String ALREADY_START_UP_FILE_NAME = "asu.txt";

	// key
	public static final String ALREADY_START_UP_KEY = "alreadyStartUp";

	//====================================================================
	// 公開メソッド
	//====================================================================
	/**
	 * @brief 起動可否フラグのストレージ保存
	 * @param value 起動可否フラグの値
	 * @return 保存の成否
	 */
	public static boolean saveAlreadyStartUpFlag(Boolean value) {
		// value must not be null, since toString here and below would throw a
		// NullPointerException.
		LogUtil.d(TAG, "saveAlreadyStartUpFlag: " + value.toString());
		// The directory is the external storage root followed by "/network.omo.samurai".
		String packagePath = Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH;

		// パッケージに保存
		TransferDataBuilder transferDataBuilder = new TransferDataBuilder();
		transferDataBuilder.append(ALREADY_START_UP_KEY, value.toString()); // Booleanの値をメタデータとして追加。
		String encodeData = StorageUtil.encodeData(transferDataBuilder, TransferCipher.KeyType.ALREADY_START_UP);
		// A null result means the pair could not be encoded, and the method reports failure
		// without writing the file.
		if(encodeData == null) {
			return false;
		}
		return StorageUtil.saveStorage(encodeData, packagePath, ALREADY_START_UP_FILE_NAME);
	}

	//====================================================================
	// 非公開メソッド
	//====================================================================
	/** @brief 起動可否フラグの有無判定 */
	private static boolean isFirstStartUp() {
		LogUtil.d(TAG, "isFirstStartUp");
		File packagePath = new File(Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH);
		// mkdirs creates the directory as a side effect even on this read-only check; its result
		// is ignored, and exists() alone decides the answer.
		packagePath.mkdirs();
		File startUpFile = new File(packagePath.getAbsolutePath() + "/" + ALREADY_START_UP_FILE_NAME);
		return startUpFile.exists();
	}
}
