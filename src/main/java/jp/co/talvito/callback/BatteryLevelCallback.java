package jp.co.talvito.callback;

/**
 * Receives the battery level.
 */
public interface BatteryLevelCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
