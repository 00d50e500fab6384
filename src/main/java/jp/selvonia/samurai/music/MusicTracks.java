/*
 * Builds a FileTrack for a music file name by searching the assets "music" folder
 * case-insensitively; for example "BGM.mp3" matches an asset listed as "bgm.mp3" and gives the
 * path "music/bgm.mp3". When no asset matches or the listing fails, the FileTrack is still built,
 * with a null path.
 */
package jp.selvonia.samurai.music;

import android.content.Context;

import java.io.IOException;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.util.LogUtil;

public class MusicTracks {
	private static final String TAG = MusicTracks.class.getSimpleName();
	private static final String MUSIC_FOLDER = "music";
	public static Track getTrack(Context context,String fileName){
		String filePath = getAssetFilePathFromFileName(context, fileName);
		LogUtil.d(TAG, "getTrack. filePath=" + filePath);
		return new FileTrack(context,filePath);
	}

	private static String getAssetFilePathFromFileName(Context context,String fileName){
		String path = null;
		String[] fileNames = listAssetFiles(context,MUSIC_FOLDER);
		if(fileNames != null){
			for(String f:fileNames){
				if(f.equalsIgnoreCase(fileName)) {
					path = MUSIC_FOLDER + "/" + f;
					break;
				}
			}
		}
		return path;
	}


	private static String[] listAssetFiles(Context context,String path) {
		String [] list;
		MainActivity.nxtLog("LJZKLGXLQB listAssetFiles START");
		try {
			list = context.getAssets().list(path);
			MainActivity.nxtLog("FPPDUBTHIE listAssetFiles END");
			return list;
		} catch (IOException e) {
		}
		// An IOException from listing is swallowed and returned as null, which the caller treats
		// like no match.
		return null;
	}
}
