package jp.selvonia.samurai.music;

/**
 * Whether a track loops, and the position in milliseconds that a loop restarts from.
 */
public class Loop {
	private final boolean makeLoop;
	private final int loopPosition;

	public Loop(boolean makeLoop, int loopPosition) {
		this.makeLoop = makeLoop;
		this.loopPosition = loopPosition;
	}

	public boolean isMakeLoop() {
		return makeLoop;
	}

	public int getLoopPosition() {
		return loopPosition;
	}
}
