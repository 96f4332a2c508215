package jp.co.talvito;

/**
 * TargetDeviceに対するConfiguration情報取得時のレスポンス受信Listen。
 */
interface ConfigurationReadListener {
    /**
     * TargetDeviceからConfigurationレスポンス受信を通知する。
     * @param readValue レスポンスから読み取ったConfiguration設定値
     * @param resultCode 実行結果コード
     * @param resultCodeExtended 拡張結果コード
     */
    void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended);
}
