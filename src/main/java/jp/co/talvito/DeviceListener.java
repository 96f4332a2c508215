package jp.co.talvito;

/**
 * リーダのStateを通知受信するInterfaceListener。
 */
interface DeviceListener {
    /**
     * RFIDリーダ自身が取っている状態の変更通知を受け取るLister。
     * @param state 変更された後の状態
     */
    void onStateChanged(int state);
}
