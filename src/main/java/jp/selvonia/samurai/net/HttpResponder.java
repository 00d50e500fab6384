package jp.selvonia.samurai.net;

/**
 * Receives the result of an HttpGetAsyncTask or HttpPostAsyncTask on the UI thread.
 */
public interface HttpResponder {

    /**
     * @param result レスポンス
     * @param isMaintenance メンテナンス中(503)の場合はtrue
     */
    void onFinish(String result, boolean isMaintenance);
}
