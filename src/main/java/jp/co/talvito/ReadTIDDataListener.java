package jp.co.talvito;

/**
 * Delivers TID read data as a string, with the result code and the offset given with the request.
 */
interface ReadTIDDataListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param data レスポンスデータ
     * @param nOffset 要求時の引数 nOffset
     */
    void onReadTIDData(String data, int result, int nOffset);
}
