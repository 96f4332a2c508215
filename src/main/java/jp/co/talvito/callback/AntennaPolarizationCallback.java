package jp.co.talvito.callback;

/**
 * Receives the antenna polarization setting.
 */
public interface AntennaPolarizationCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
