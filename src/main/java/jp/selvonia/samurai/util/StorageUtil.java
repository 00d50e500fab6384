/*
 * Writes a string to a named file under a directory, turns TransferDataBuilder data into an
 * encoded string, and reports whether external storage is mounted writable. Failures are logged
 * and turned into false or null results instead of being thrown.
 */
package jp.selvonia.samurai.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.selvonia.samurai.transfer.TransferCipher;
import jp.selvonia.samurai.transfer.TransferDataBuilder;

public class StorageUtil {

	private static final String TAG = StorageUtil.class.getSimpleName();

	/**
	 * ストレージに保存
	 * @param fileData 保存したい内容
	 * @param filePath 保存先パス
	 * @param fileName 保存したいファイル名
	 */
	public static boolean saveStorage(final String fileData, final String filePath, final String fileName) {

		FileWriter fileWriter = null;
		try {
			File dir = new File(filePath);
			// The result of mkdirs is ignored; if the directory cannot be made, createNewFile
			// throws and the method returns false.
			dir.mkdirs();

			File file = new File(dir, fileName);
			// Any old file is removed first so that createNewFile can succeed; if it still returns
			// false, nothing is written and false is returned.
			file.delete();
			if (!file.createNewFile()) {
				return false;
			}
			fileWriter = new FileWriter(file);
			fileWriter.append(fileData);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			return false;
		} finally {
			// Closing flushes the appended text to the file; a failure to close is only logged,
			// and true is still returned.
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					LogUtil.e(TAG, e.getMessage());
				}
			}
		}
		return true;
	}

	/**
	 * TransferDataBuilder から暗号化してStringで返却
	 * @param builder　暗号化するデータ
	 * @param keyType 暗号化タイプ
	 * @return TransferDataBuilder.getEncodeDataAll(keyType) の値
	 */
	public static String encodeData(final TransferDataBuilder builder, final TransferCipher.KeyType keyType) {
		String transfarString = null;
		try {
			transfarString = builder.getEncodeDataAll(keyType);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
		}
		// Stays null when encoding throws, so callers must check for null.
		return transfarString;
	}

	public static class StoragePermissionDeniedException extends Exception {
		public StoragePermissionDeniedException(String message) {
			super(message);
		}
	}

	/**
	 * 外部ストレージ ( /mnt/sdcard/ や USB 接続したメモリなど ) にアクセス可能な状態かをチェックする
	 */
	public static boolean isExternalStorageWritable() {
	    boolean checkExternalStorage = false;
	    String state = Environment.getExternalStorageState();

	    // Only a fully mounted state counts as writable; read-only mounts and every other state
	    // give false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	checkExternalStorage = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	checkExternalStorage = false;
	    } else {
	    	checkExternalStorage = false;
	    }

	    return checkExternalStorage ;
	}

}
