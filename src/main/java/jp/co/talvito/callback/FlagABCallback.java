package jp.co.talvito.callback;

/**
 * Receives the inventory flag setting (0 AB, 1 A, 2 B).
 */
public interface FlagABCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
