package jp.co.talvito;

/**
 * Delivers user memory read data as a string, with the result code and the offset given with the
 * request.
 */
interface ReadUserDataListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param data レスポンスデータ
     * @param nOffset 要求時の引数 nOffset
     */
    void onReadUserData(String data, int result, int nOffset);
}
