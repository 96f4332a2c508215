package jp.co.talvito;

/**
 * Reports the outcome of a multi-setting write. A resultCode of 0 means success.
 */
interface ConfigurationMultiWriteListener {
    /**
     * 設定書き込み<br>
     * <p>
     *  複数の設定情報を書き込む。<br>
     * </p>
     * @param resultCode 実行結果コード :
     *                   成功時は0が返る。<br>
     *                   エラー時は0以外の値が返る。
     * @param errorCode エラーコード
     */
    void onWriteConfiguration( int resultCode, int errorCode);
}
