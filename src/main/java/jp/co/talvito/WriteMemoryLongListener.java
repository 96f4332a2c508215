package jp.co.talvito;

/**
 * Receives the replies of memory writes whose value is a long.
 */
interface WriteMemoryLongListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param resultCode レスポンスの結果
     * @param resultCodeExtended 拡張結果コード
     */
    void onWriteMemory(int resultCode, int resultCodeExtended);
}
