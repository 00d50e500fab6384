/*
 * Holds the advertising ID that the bridge sends back to the page.
 */
package jp.selvonia.samurai.view.triaina.result;

/**
 * Triaina広告ID.
 */
public class IdfaFinderResult {
	private final String advertisingId;

	public IdfaFinderResult(String advertisingId) {
		this.advertisingId = advertisingId;
	}
}
