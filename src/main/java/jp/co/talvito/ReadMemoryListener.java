package jp.co.talvito;

/**
 * Receives memory read replies. nOffset is the offset given with the request, so replies can be
 * matched to requests.
 */
interface ReadMemoryListener {
    /**
     * TargetDeviceからの受信を通知する。
     * @param result レスポンスの結果
     * @param nBit  読取りデータのタイプ
     * @param nOffset 要求時の引数 nOffset
     */
    void onReadMemory(int result, int nBit, int nOffset);
}
