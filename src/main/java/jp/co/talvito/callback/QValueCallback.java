package jp.co.talvito.callback;

/**
 * Receives the Q value.
 */
public interface QValueCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
