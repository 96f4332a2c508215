package jp.co.talvito;

/**
 * Same callback shape as ReadMemoryListener, but the first argument is a long named tagID instead
 * of an int result code.
 */
interface ReadMemoryLongListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param tagID レスポンスの結果
     * @param nBit  読取りデータのタイプ
     * @param nOffset 要求時の引数 nOffset
     */
    void onReadMemory(long tagID,int nBit, int nOffset);
}
