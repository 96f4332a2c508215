package jp.co.talvito;

/**
 * TargetDeviceに対するConfiguration情報取得時のレスポンス受信Listen。
 */
interface ConfigurationReadListener {
    /**
     * TargetDeviceからConfigurationレスポンス受信を通知する。
     * @param result   受信したConfigurationレスポンス
     * @param regAddr  要求時の引数 nRegisterAddress
     * @param regValue レスポンスから読み取ったConfiguration設定値
     */
    void onReadConfiguration(int result, int regAddr, int regValue);
}
