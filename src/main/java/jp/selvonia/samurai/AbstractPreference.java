package jp.selvonia.samurai;

import android.content.Context;

import jp.selvonia.samurai.transfer.TransferDataBuilder;

/**
 * Values that are kept in the preferences and carried over in the transfer file.
 */
public interface AbstractPreference {

    /**
     * データ引き継ぎ用に全ての値をキーと値の対応関係で builder に書き込みます。
     * @param builder 書き込み対象
     */
    void putDataAll(TransferDataBuilder builder);

    /**
     * data から値を設定し、preference に保存します。
     * @param context
     * @param data 設定する値の格納場所
     */
    void setDataAll(Context context, TransferDataBuilder data);
}
