package jp.co.talvito;

/**
 * Delivers TID read data as a string, with the result code and the extended code.
 */
interface ReadTIDDataListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param data レスポンスデータ
     * @param resultCodeExtended 拡張結果コード
     */
    void onReadTIDData(String data, int resultCode, int resultCodeExtended);
}
