/*
 * Plays background music from a Track through one MediaPlayer that is created on demand and can be
 * released and recreated. play pauses, loads the track with a synchronous prepare, and starts from
 * 0; the completion listener installed at construction calls playLoop, which restarts from the
 * Loop position when looping is on. isLoaded, isPaused, loop and volumeCurrent mirror the player's
 * state, and player exceptions are logged and turned into false or no change rather than thrown.
 */
package jp.selvonia.samurai.music;

import android.content.Context;
import android.media.MediaPlayer;

import jp.selvonia.samurai.util.LogUtil;

/**
 * 音楽を再生する.
 *
 */
public class MusicManager {
	public final static float VOLUME_DEFAULT = 0.6f;
	public final static float VOLUME_DOWN_ON_VOICE_PLAY = 0.3f;

	/**
	 * MediaPlayer instance.
	 */
	private MediaPlayer mediaPlayer = null;
	private Loop loop = new Loop(false, 0);
	private boolean isLoaded = false;
	private boolean isPaused = false;
	private float volumeCurrent = 1f;
	private MediaPlayer.OnCompletionListener completionListener = null;

	/**
	 * コンストラクタ.
	 */
	public MusicManager(Context context) {
		// The player must exist before setDefaultVolume and setDefaultListener run, because
		// setVolume and setCompletionListener use it without creating it.
		checkMediaPlayer();
		setDefaultVolume(context);
		setDefaultListener();
	}

	public void destroy(){
		isPaused = false;
		isLoaded = false;
		loop = new Loop(false, 0);
		if(mediaPlayer == null) {
			return;
		}
		try {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		catch(Exception e) {
			LogUtil.e("MusicManager","destroy: Error " + e.getMessage());
		}
	}

	public void unloadMusic(){
		stop();
		isLoaded = false;
	}

	public boolean isTrackLoaded(){
		return isLoaded;
	}

	public boolean isPaused(){
		return isPaused;
	}

	public boolean isPlaying(){
		checkMediaPlayer();
		boolean isPlaying = false;
		try {
			isPlaying = mediaPlayer.isPlaying();
			return isPlaying;
		}
		catch (Exception e) {
			return isPlaying;
		}
	}

	public boolean play(Track track,Loop loop) {
		// Pausing first leaves isPaused true; it stays true when track or loop is null or loading
		// fails, since those paths return false before it is cleared.
		pause();
		boolean r = false;
		if(loop != null){
			if(track != null){
				boolean success = loadTrack(track);
				if(success == false) {
					LogUtil.e("MusicManager","play: Error at load file "+track.getFilePath());
					return r;
				}
				this.loop = loop;
				try {
					mediaPlayer.seekTo(0);
					mediaPlayer.start();
					isPaused = false;
					r = true;
				}catch(Exception e){
					LogUtil.e("MusicManager","play: Error "+e.getMessage());
				}
			}
		}
		return r;
	}

	public void pause() {
		checkMediaPlayer();
		try {
			if(mediaPlayer.isPlaying()){
				mediaPlayer.pause();
			}
			isPaused = true;
		}
		catch (Exception e) {
			LogUtil.e("MusicManager","pause: Error "+e.getMessage());
		}
	}

	public void resume() {
		checkMediaPlayer();
		try {
			mediaPlayer.start();
			isPaused = false;
		}
		catch (Exception e) {
			LogUtil.e("MusicManager","resume: Error "+e.getMessage());
		}
	}

	public void stop() {
		checkMediaPlayer();
		try {
			if(mediaPlayer.isPlaying()){
				// pause rather than MediaPlayer.stop keeps the player prepared, so resume can
				// continue the loaded track; clearing isPaused marks it as stopped instead of
				// paused.
				mediaPlayer.pause();
			}
			isPaused = false;
		}
		catch (Exception e) {
			LogUtil.e("MusicManager","stop: Error "+e.getMessage());
		}

	}

	private boolean loadTrack(Track track){
		try {
			boolean fileloaded = track.load();
			if(fileloaded) {
				// isLoaded is cleared before reset and set again only after prepare, so a failure
				// in between leaves it false.
				isLoaded = false;
				mediaPlayer.reset();

				if (track instanceof FileTrack) {
					try {
						mediaPlayer.setDataSource(
								((FileTrack) track).getFileDescriptor(),
								track.getOffset(),
								track.getLength());
					} catch (IllegalStateException e) {
						// On IllegalStateException the player is reset again and the data source
						// set a second time; a second failure falls through to the outer catch,
						// which closes the track.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(
								((FileTrack) track).getFileDescriptor(),
								track.getOffset(),
								track.getLength());
					}
				}
				mediaPlayer.prepare();
				isLoaded = true;
				track.close();
			}else{
				return false;
			}
		} catch (Exception ex) {
			LogUtil.e("MusicManager","loadTrack: Error loading file from assets ["+track.getFilePath()+"]. Error ["+ex.getMessage()+"]");
			track.close();
			return false;
		}
		return true;
	}

	/**
	 * OnCompletionListener 設定.
	 */
	private void setDefaultListener() {
		setCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
	        	playLoop();
	        }
		});
	}

	/**
	 * OnCompletionListener 設定.
	 */
	public void setCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
        try{
        	mediaPlayer.setOnCompletionListener(onCompletionListener);
        }catch(Exception e){
    		LogUtil.e("MusicManager"," setOnCompletionListener:"+e.getMessage());
    	}
    }

	/**
	 * ループ処理
	 */
	public Boolean playLoop() {
		boolean r = false;
		if(loop.isMakeLoop()){
			try {
				// Loop positions go to seekTo, so they are in milliseconds; for example a 60000 ms
				// track with loop position 12000 restarts at 12 s, while a position of 60000 or
				// more leaves playback ended and returns false.
				if(mediaPlayer.getDuration() > loop.getLoopPosition()){
					mediaPlayer.seekTo(loop.getLoopPosition());
					mediaPlayer.start();
					r = true;
				}
			}catch(Exception e){
				LogUtil.e("MusicManager","stop: Error "+e.getMessage());
			}
		}
		return r;
    }

	private void setDefaultVolume(Context context){
		setVolume(VOLUME_DEFAULT);
	}

	public void setVolume(float volume){
		try {
			mediaPlayer.setVolume(volume,volume);
			// volumeCurrent changes only after the player accepts the volume, so getVolume reports
			// the last level actually set.
			volumeCurrent = volume;
		}catch(Exception e){
			LogUtil.e("MusicManager","stop: Error "+e.getMessage());
		}
	}

	public float getVolume(){
		return this.volumeCurrent;
	}

	/**
	 * Created lazily, so methods still work after destroy has released the player. A new player
	 * gets the current volume and completion listener.
	 */
	private void checkMediaPlayer() {
		if(mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setVolume(volumeCurrent, volumeCurrent);
			mediaPlayer.setOnCompletionListener(completionListener);
		}
	}

}
