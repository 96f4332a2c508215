package jp.co.talvito.callback;

/**
 * Receives the session ID.
 */
public interface SessionIDCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
