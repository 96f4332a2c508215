package jp.co.talvito.callback;

/**
 * Receives the double read mode.
 */
public interface DoubleReadModeCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
