/*
 * Holds the username and password that the bridge sends back to the page.
 */
package jp.selvonia.samurai.view.triaina.result;

/**
 * Triainaユーザ情報.
 */
public class DataTransferResult {
	private final String username;
	private final String password;

	public DataTransferResult(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
