package jp.co.talvito.callback;

/**
 * Receives one select filter's settings.
 */
public interface FilterInfoCallback {
    void onCallback(String filter, int maskOffset, int size, int condition, int resultCode, int resultCodeExtended);
}
