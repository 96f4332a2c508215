package jp.co.talvito;

/**
 * Delivers user memory read data as a string, with the result code and the extended code.
 */
interface ReadUserDataListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param data レスポンスデータ
     * @param resultCodeExtended 拡張結果コード
     */
    void onReadUserData(String data, int resultCode, int resultCodeExtended);
}
