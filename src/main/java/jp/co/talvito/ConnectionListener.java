package jp.co.talvito;

/**
 * TargetDeviceとの通信イベントを受信するListener。
 */
interface ConnectionListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param  data 受信したレスポンス。
     */
    void onReceivePacket(byte[] data);
    /**
     * TargetDeviceとの接続完了を通知する。
     * @param  address Bluetoothデバイスアドレス
     */
    void onConnected(String address);
    /**
     * TargetDeviceとの接続失敗を通知する。
     */
    void onConnectionFailed();
    /**
     * TargetDeviceとの接続切断を通知する。
     */
    void onConnectionLost();
    /**
     * TargetDeviceとの通信状態変更を通知する。
     * @param  state RFIDリーダーの状態
     */
    void onStateChanged(int state);
    /**
     * TargetDeviceとの通信異常を通知する。
     * @param  isCheckSumError チェックサムエラーで打ち切ったか
     * @param  isFWTimeout
     * 接続時のタイムアウトフラグ
     * (TRUE : 通信タイムアウト、FALSE：接続タイムアウト)
     */
    void onTimeout(boolean isCheckSumError, boolean isFWTimeout);
}
