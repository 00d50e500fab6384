/*
 * Gives one file in the app's assets the Track interface: load opens an AssetFileDescriptor for
 * the path, and the descriptor, offset and length getters hand it to a player's setDataSource.
 * Until a load succeeds those getters return null, 0 and 0, and close shuts whichever descriptor
 * is current.
 */
package jp.selvonia.samurai.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

import jp.selvonia.samurai.util.LogUtil;

public class FileTrack implements Track {
	private final Context context;
	private final String filePath;
	private AssetFileDescriptor assetFileDescriptor = null;

	public FileTrack(Context context,String filePath) {
		this.filePath = filePath;
		this.context = context;
	}

	public FileDescriptor getFileDescriptor() {
		if(assetFileDescriptor == null) return null;
		return assetFileDescriptor.getFileDescriptor();
	}

	public long getOffset() {
		if(assetFileDescriptor == null) return 0;
		return assetFileDescriptor.getStartOffset();
	}

	public long getLength() {
		if(assetFileDescriptor == null) return 0;
		return assetFileDescriptor.getLength();
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public boolean load() {
		boolean r = false;
		try {
			// A repeated load closes the earlier descriptor before opening a new one, so only one
			// stays open.
			if(assetFileDescriptor != null){
				assetFileDescriptor.close();
			}
			assetFileDescriptor = context.getAssets().openFd(filePath);
			r =  true;
		}catch(Exception e){
			LogUtil.e("FileTrack","Error loading file from assets ["+filePath+"]. Error ["+e.getMessage()+"]");
		}
		return r;
	}

	@Override
	public void close() {
		try {
			// When no descriptor was ever opened the field is null; the exception from this call
			// is caught and only logged.
			assetFileDescriptor.close();
		}catch(Exception e){
			LogUtil.e("FileTrack","File Close Error");
		}
	}
}
