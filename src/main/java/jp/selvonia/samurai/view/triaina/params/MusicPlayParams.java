package jp.selvonia.samurai.view.triaina.params;

/**
 * オーディオプレイヤーのパラメータ. The bridge fills it from the page's call.
 */
public class MusicPlayParams {
	/** "play" or "stop" */
	private String action;
	/** file name in assets/music */
	private String audioId;
	private boolean loop;

	public String getAction() {
		return action;
	}

	public String getAudioId() {
		return audioId;
	}

	public boolean getLoop() {
		return loop;
	}
}
