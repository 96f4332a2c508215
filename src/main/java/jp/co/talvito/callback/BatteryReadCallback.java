package jp.co.talvito.callback;

/**
 * Receives the raw battery status word.
 */
public interface BatteryReadCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
