package jp.co.talvito.callback;

/**
 * Receives the antenna duplicate check setting.
 */
public interface AntennaDuplicateCheckCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
