package jp.co.talvito;

/**
 * 周波数ホッピング運用モードのConfiguration書き込み時のレスポンス受信Listen。
 */
interface ConfigurationWriteFrequencyListener {
    /**
     * 周波数ホッピング運用モードのConfiguration書き込み時のレスポンス受信通知。
     * @param individualIndex 書き込んだ個別周波数スロットのパラメータ
     * @param resultCode 実行結果コード
     * @param resultCodeExtended 拡張結果コード
     */
    void onWriteConfigurationFrequency(int individualIndex, int resultCode, int resultCodeExtended);
}
