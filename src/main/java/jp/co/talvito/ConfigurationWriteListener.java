package jp.co.talvito;

/**
 * TargetDeviceに対するConfiguration情報設定時のレスポンス受信Listen。
 */
interface ConfigurationWriteListener {
    /**
     * Reports the reply to a configuration write: the result code and the extended code.
     */
    void onWriteConfiguration(int resultCode, int resultCodeExtended);
}
