package jp.co.talvito.callback;

/**
 * Receives the misreading prevention setting.
 */
public interface MisreadingPreventionSettingsCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
