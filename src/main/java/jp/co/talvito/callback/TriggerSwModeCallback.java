package jp.co.talvito.callback;

/**
 * Receives the trigger switch mode.
 */
public interface TriggerSwModeCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
