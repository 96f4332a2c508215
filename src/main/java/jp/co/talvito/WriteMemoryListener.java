package jp.co.talvito;

/**
 * Receives memory write replies.
 */
interface WriteMemoryListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param resultCode レスポンスの結果
     * @param resultCodeExtended 拡張結果コード
     */
    void onWriteMemory(int resultCode, int resultCodeExtended);
}
