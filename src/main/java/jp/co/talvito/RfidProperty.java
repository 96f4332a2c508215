/*
 * Keeps the reader's current settings and status in static fields, so one set of values is shared
 * by every caller in the process. Each field starts from its DefaultProperty counterpart, and
 * setUpToDefault copies all of them back again. Most setters just store the value.
 * setDataEventEnabled, setDeviceEnabled and setReadTimerInterval first check the state and the
 * running read modes; they return an error code and leave the field unchanged when a check fails,
 * and return 0 on success.
 */
package jp.co.talvito;

/**
 * 設定値
 */
class RfidProperty {
    /**
     * Claim済みであるか
     */
    private static boolean claimed = DefaultProperty.claimed;
    /**
     * イベントが有効かどうかを示します。
     */
    private static boolean dataEventEnabled = DefaultProperty.dataEventEnabled;
    /**
     * デバイスが有効かどうかを示します。
     */
    private static boolean deviceEnabled = DefaultProperty.deviceEnabled;
    /**
     * Openした時の結果
     */
    private static int openResult = DefaultProperty.openResult;
    /**
     * 処理の結果コード
     */
    private static int resultCode = DefaultProperty.resultCode;
    /**
     * 処理の結果コード(詳細)
     */
    private static int resultCodeExtended = DefaultProperty.resultCodeExtended;
    /**
     * デバイスの状態
     */
    private static int state = DefaultProperty.state;
    /**
     * BT接続状況
     */
    private static int connectionState = DefaultProperty.connectionState;
    /**
     * 連続リード中
     */
    private static boolean continuousReadMode = DefaultProperty.continuousReadMode;

    /**
     * 拡張連続リード中
     */
    private static boolean continuousReadModeEx = DefaultProperty.continuousReadModeEx;

    /**
     * 連続リード実行間隔(ms)
     */
    private static int readTimerInterval = DefaultProperty.readTimerInterval;
    /**
     * スキャナが利用可能かどうかを返す
     */
    private static int isAvailableScanner = DefaultProperty.isAvailableScanner;
    /**
     * スキャナTrigger操作時のタグ読取モードが利用可能かどうかを返す
     */
    private static int isAvailableTagReadMode = DefaultProperty.isAvailableTagReadMode;
    /**
     * Truncateが利用可能かどうかを返す
     */
    private static int isAvailableTruncate = DefaultProperty.isAvailableTruncate;
    /**
     * 電波出力自動調整【連続運用】モード実行中
     */
    private static boolean powerAutomaticAdjustmentContinuousReadMode = DefaultProperty.powerAutomaticAdjustmentContinuousReadMode;
    /**
     * 通信モード
     */
    private static int communicationMode = DefaultProperty.communicationMode;

    /**
     * デフォルト値に戻す。
     */
    public static void setUpToDefault() {
        // Resets all sixteen fields. continuousReadModeEx is assigned last rather than next to
        // continuousReadMode, but the order has no effect because these are plain assignments with
        // no checks.
        claimed = DefaultProperty.claimed;
        dataEventEnabled = DefaultProperty.dataEventEnabled;
        deviceEnabled = DefaultProperty.deviceEnabled;
        openResult = DefaultProperty.openResult;
        resultCode = DefaultProperty.resultCode;
        resultCodeExtended = DefaultProperty.resultCodeExtended;
        // After a reset, state is OPOS_S_CLOSED and resultCode is OPOS_E_CLOSED.
        // setDataEventEnabled and setReadTimerInterval then refuse with OPOS_E_CLOSED until
        // setState stores another value.
        state = DefaultProperty.state;
        connectionState = DefaultProperty.connectionState;
        continuousReadMode = DefaultProperty.continuousReadMode;
        readTimerInterval = DefaultProperty.readTimerInterval;
        isAvailableScanner = DefaultProperty.isAvailableScanner;
        isAvailableTagReadMode = DefaultProperty.isAvailableTagReadMode;
        isAvailableTruncate = DefaultProperty.isAvailableTruncate;
        powerAutomaticAdjustmentContinuousReadMode = DefaultProperty.powerAutomaticAdjustmentContinuousReadMode;
        communicationMode = DefaultProperty.communicationMode;
        continuousReadModeEx = DefaultProperty.continuousReadModeEx;
    }

    /**
     * Claim済みであるか
     */
    public static boolean isClaimed() {
        return claimed;
    }
    /**
     * Claim済みを設定します。
     */
    public static void setClaimed(boolean claimed) {
        // Only stored here; setDeviceEnabled(true) reads this flag and returns OPOS_E_NOTCLAIMED
        // while it is false.
        RfidProperty.claimed = claimed;
    }
    /**
     * DataEventが有効かどうかを示します。
     */
    public static boolean isDataEventEnabled() {
        return dataEventEnabled;
    }
    /**
     * DataEventが有効かどうかを設定します。
     */
    public static int setDataEventEnabled(boolean enabled) {
        // Only the closed state is refused; any other state value lets the flag be set. The check
        // reads the static state field, so setState has to have stored a non-closed value first or
        // this returns OPOS_E_CLOSED.
        if (RfidProperty.state == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("オープンされていません");
            return TecRfidSuite.OPOS_E_CLOSED;
        }
        dataEventEnabled = enabled;
        return 0;
    }
    /**
     * デバイスが有効かどうかを示します。
     */
    public static boolean isDeviceEnabled() {
        return deviceEnabled;
    }
    /**
     * デバイスが有効かどうかを設定する。
     */
    public static int setDeviceEnabled(boolean enabled) {
        // The open and claim checks apply only when enabling. Disabling skips them, so
        // setDeviceEnabled(false) succeeds even when closed or unclaimed, but it still fails if
        // any read mode below is running.
        if (enabled ) {
            if (RfidProperty.state == TecRfidSuite.OPOS_S_CLOSED) {
                Log.error("オープンされていません");
                return TecRfidSuite.OPOS_E_CLOSED;
            }
            if (!claimed) {
                Log.error("Claimされていません");
                return TecRfidSuite.OPOS_E_NOTCLAIMED;
            }
        }
        // These three running-mode checks come after the enable checks. When the device is closed
        // and a read mode is also set, enabling returns OPOS_E_CLOSED rather than OPOS_E_RUNNING.
        if(RfidProperty.continuousReadMode) {
            Log.error("継続リード中です。");
            return TecRfidSuite.OPOS_E_RUNNING;
        }
        if(RfidProperty.powerAutomaticAdjustmentContinuousReadMode) {
            Log.error("電波出力自動調整連続読取モード中です。");
            return TecRfidSuite.OPOS_E_RUNNING;
        }
        if(RfidProperty.continuousReadModeEx) {
            Log.error("Continued reading for expansion.");
            return TecRfidSuite.OPOS_E_RUNNING;
        }
        // Reached only when no check failed; a refused call leaves deviceEnabled as it was.
        deviceEnabled = enabled;
        return 0;
    }
    /**
     * OpenDevice()の結果を返却する。
     */
    public static int getOpenResult() {
        return openResult;
    }
    /**
     * OpenDevice()の結果を設定する。
     */
    public static void setOpenResult(int openResult) {
        RfidProperty.openResult = openResult;
    }
    /**
     * 処理の結果コードを返却する。
     */
    public static int getResultCode() {
        return resultCode;
    }
    /**
     * 処理の結果コードを設定する。
     */
    public static void setResultCode(int resultCode) {
        // A plain store with no checks; setUpToDefault puts it back to OPOS_E_CLOSED.
        RfidProperty.resultCode = resultCode;
    }
    /**
     * エラーの詳細コードを取得する。
     */
    public static int getResultCodeExtended() {
        return resultCodeExtended;
    }
    /**
     * エラーの詳細コードを設定する。
     */
    public static void setResultCodeExtended(int resultCodeExtended) {
        RfidProperty.resultCodeExtended = resultCodeExtended;
    }
    /**
     * デバイスの現在の状態。
     */
    public static int getState() {
        return state;
    }
    /**
     * デバイスの現在の状態。
     */
    public static void setState(int state) {
        // Stored with no validation. setDataEventEnabled, setDeviceEnabled and
        // setReadTimerInterval all compare this value against OPOS_S_CLOSED.
        RfidProperty.state = state;
    }
    /**
     * Bluetooth接続状態を返却する。
     */
    public static int getConnectionState() {
        return RfidProperty.connectionState;
    }
    /**
     * Bluetooth接続状態。
     */
    public static void setConnectionState(int connectionState) {
        RfidProperty.connectionState = connectionState;
    }
    /**
     * 連続リード中。
     */
    public static boolean isContinuousReadMode() {
        return RfidProperty.continuousReadMode;
    }
    /**
     * 連続リード中かを設定する。
     */
    public static void setContinuousReadMode(boolean continuousReadMode) {
        // Stored without checks; while it is true, setDeviceEnabled and setReadTimerInterval
        // return OPOS_E_RUNNING.
        RfidProperty.continuousReadMode = continuousReadMode;
    }
    /**
     * 連続リード実行間隔を返却する。
     */
    public static int getReadTimerInterval() {
        return RfidProperty.readTimerInterval;
    }
    /**
     * 連続リード実行間隔を設定する。
     */
    public static int setReadTimerInterval(int readTimerInterval) {
        // Checks the closed state first, then the two continuous read flags; the power-adjustment
        // mode flag is not consulted here. Once the checks pass, any int is stored as the
        // interval, including 0 or a negative value.
        if (RfidProperty.state == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("オープンされていません");
            return TecRfidSuite.OPOS_E_CLOSED;
        }
        if(RfidProperty.continuousReadMode){
            Log.error("継続リード実行中に値変更できません");
            return TecRfidSuite.OPOS_E_RUNNING;
        }
        if(RfidProperty.continuousReadModeEx){
            Log.error("Value cannot be changed during extended continuous read execution.");
            return TecRfidSuite.OPOS_E_RUNNING;
        }
        RfidProperty.readTimerInterval = readTimerInterval;
        return 0;
    }
    /**
     * スキャナが利用可能かどうか
     */
    public static int getIsAvailableScanner() {
        return RfidProperty.isAvailableScanner;
    }
    /**
     * スキャナが利用可能かどうか
     */
    public static void setIsAvailableScanner(int isAvailableScanner) {
        RfidProperty.isAvailableScanner = isAvailableScanner;
    }
    /**
     * タグ読取モードが利用可能かどうか
     */
    public static int getIsAvailableTagReadMode() {
        return RfidProperty.isAvailableTagReadMode;
    }
    /**
     * タグ読取モードが利用可能かどうか
     */
    public static void setIsAvailableTagReadMode(int isAvailableTagReadMode) {
        RfidProperty.isAvailableTagReadMode = isAvailableTagReadMode;
    }
    /**
     * Truncateが利用可能かどうか
     */
    public static int getIsAvailableTruncate() {
        return RfidProperty.isAvailableTruncate;
    }
    /**
     * Truncateが利用可能かどうか
     */
    public static void setIsAvailableTruncate(int isAvailableTruncate) {
        RfidProperty.isAvailableTruncate = isAvailableTruncate;
    }
    /**
     * 電波出力自動調整【連続運用】モード実行中
     */
    public static boolean isPowerAutomaticAdjustmentContinuousReadMode() {
        return powerAutomaticAdjustmentContinuousReadMode;
    }
    /**
     * 電波出力自動調整【連続運用】モード実行中
     */
    public static void setPowerAutomaticAdjustmentContinuousReadMode(boolean powerAutomaticAdjustmentContinuousReadMode) {
        // Stored without checks; while it is true, setDeviceEnabled returns OPOS_E_RUNNING but
        // setReadTimerInterval does not.
        RfidProperty.powerAutomaticAdjustmentContinuousReadMode = powerAutomaticAdjustmentContinuousReadMode;
    }
    /**
     * 通信モードを取得する。
     */
    public static int getCommunicationMode() {
        return communicationMode;
    }
    /**
     * 通信モードを設定する。
     */
    public static void setCommunicationMode(int communicationMode) {
        RfidProperty.communicationMode = communicationMode;
    }
    /**
     * 拡張連続リード中。
     */
    public static boolean isContinuousReadModeEx() {
        return RfidProperty.continuousReadModeEx;
    }
    /**
     * 拡張連続リード中かを設定する。
     */
    public static void setContinuousReadModeEx(boolean continuousReadModeEx) {
        // Stored without checks; while it is true, both setDeviceEnabled and setReadTimerInterval
        // return OPOS_E_RUNNING.
        RfidProperty.continuousReadModeEx = continuousReadModeEx;
    }
}
