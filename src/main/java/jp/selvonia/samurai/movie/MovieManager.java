/*
 * Plays a video in the VideoView handed to the constructor. play registers a prepared listener,
 * passes the caller's completion and error listeners straight to the view, and sets the URI last,
 * so playback starts only after the view reports the source prepared. pause and stop act only
 * while the view is playing, while resume calls start whatever the state.
 */
package jp.selvonia.samurai.movie;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import jp.selvonia.samurai.MainActivity;

/**
 * 動画を再生する.
 *
 */
public class MovieManager {
    /** タグ. */
    private static final String TAG = MainActivity.class.getSimpleName();
    /** ビデオ. */
    private VideoView mVideoView = null;

    /**
     * コンストラクタ.
     * VideoView が生成されていることを前提にする
     * @param view ビデオ
     */
    public MovieManager(VideoView view) {
        mVideoView = view;
    }
    
    /**
     * 動画を再生する.
     * @param uri 動画パスURI
     * @param completionListener 再生終了のリスナー
     * @param errorListener エラーのリスナー
     */
    public void play(Uri uri, MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        // 準備
    	mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
		        // 準備が完了してから再生
			    mVideoView.seekTo(0);
			    mVideoView.start();
			}
		});
    	// 再生終了
        mVideoView.setOnCompletionListener(completionListener);
        // エラー
        mVideoView.setOnErrorListener(errorListener);
        
        // パス設定 パス設定後 準備の処理へ
        mVideoView.setVideoURI(uri);
    }
    
    /**
     * ポーズ.
     */
    public void pause() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    /**
     * 再開.
     */
    public void resume() {
        mVideoView.start();
    }
    
    /**
     * 停止.
     */
    public void stop() {
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }
    
    
}
