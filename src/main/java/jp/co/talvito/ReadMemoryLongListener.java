package jp.co.talvito;

/**
 * Same callback shape as ReadMemoryListener, but the value read is a long.
 */
interface ReadMemoryLongListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param readValue 読み取った値
     * @param resultCode レスポンスの結果
     * @param resultCodeExtended 拡張結果コード
     */
    void onReadMemory(long readValue,int resultCode, int resultCodeExtended);
}
