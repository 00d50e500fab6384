package jp.selvonia.samurai.music;

/**
 * A sound that MusicManager can load and play.
 */
public interface Track {
	String getFilePath();

	/**
	 * @return 読み込めた場合はtrue
	 */
	boolean load();

	void close();

	long getOffset();

	long getLength();
}
