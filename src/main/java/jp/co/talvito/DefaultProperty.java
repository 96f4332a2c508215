package jp.co.talvito;

/**
 * 設定値
 */
class DefaultProperty {
    /**
     * Claim済みであるか
     */
    public static final boolean claimed = false;
    /**
     * イベントが有効かどうかを示します。
     */
    public static final boolean dataEventEnabled = false;
    /**
     * デバイスが有効かどうかを示します。
     */
    public static final boolean deviceEnabled = false;
    /**
     * Openした時の結果
     */
    public static final int openResult = 0;
    /**
     * 処理の結果コード
     */
    public static final int resultCode = TecRfidSuite.OPOS_E_CLOSED;
    /**
     * 処理の結果コード(詳細)
     */
    public static final int resultCodeExtended = 0;
    /**
     * デバイスの状態
     */
    public static final int state = TecRfidSuite.OPOS_S_CLOSED;
    /**
     * BT接続状況
     */
    public static final int connectionState = 0;
    /**
     * 連続リード中
     */
    public static final boolean continuousReadMode = false;

    /**
     * 拡張連続リード中
     */
    public static final boolean continuousReadModeEx = false;

    /**
     * 連続リード実行間隔(ms)
     */
    public static final int readTimerInterval = 0;
    /**
     * スキャナが利用可能かどうかを返す
     */
    public static final int isAvailableScanner = TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
    /**
     * スキャナTrigger操作時のタグ読取モードが利用可能かどうかを返す
     */
    public static final int isAvailableTagReadMode = TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
    /**
     * Truncateが利用可能かどうかを返す
     */
    public static final int isAvailableTruncate = TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
    /**
     * 電波出力自動調整【連続運用】モード実行中
     */
    public static final boolean powerAutomaticAdjustmentContinuousReadMode = false;
    /**
     * 通信モード
     */
    public static final int communicationMode = TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt();
}
