package jp.co.talvito;

/**
 * Receives memory read replies: the value read, then the result code and the extended code.
 */
interface ReadMemoryListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param readValue 読み取った値
     * @param resultCode レスポンスの結果
     * @param resultCodeExtended 拡張結果コード
     */
    void onReadMemory(int readValue, int resultCode, int resultCodeExtended);
}
