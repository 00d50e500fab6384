/*
 * Holds the screen width and height, as strings, that the bridge returns to the page.
 */
package jp.selvonia.samurai.view.triaina.result;

/**
 * Triainaスクリーンサイズ (dp).
 */
public class ScreenSizeResult {
	private final String width;
	private final String height;

	public ScreenSizeResult(String width, String height) {
		this.width = width;
		this.height = height;
	}
}
