package jp.co.talvito.callback;

/**
 * Receives the RF output power level.
 */
public interface PowerCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
