package jp.co.talvito;

/**
 * TargetDeviceに対するConfiguration情報設定時のレスポンス受信Listen。
 */
interface ConfigurationWriteListener {
    /**
     * Reports the reply to a configuration write. regAddr is the register address given with the
     * request, so a reply can be matched to its write.
     */
    void onWriteConfiguration(int result, int regAddr);
}
