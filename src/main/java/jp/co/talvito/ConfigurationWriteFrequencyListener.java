package jp.co.talvito;

/**
 * 周波数ホッピング運用モードのConfiguration書き込み時のレスポンス受信Listen。
 */
interface ConfigurationWriteFrequencyListener {
    /**
     * 周波数ホッピング運用モードのConfiguration書き込み時のレスポンス受信通知。
     * @param result    受信したConfigurationレスポンス
     * @param ChannelNo 要求時の引数 ChannelNo
     * @param frequency 設定周波数
     */
    void onWriteConfigurationFrequency(int result, int ChannelNo, int frequency);
}
