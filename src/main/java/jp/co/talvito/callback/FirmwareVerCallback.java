package jp.co.talvito.callback;

/**
 * Receives the reader's firmware version string.
 */
public interface FirmwareVerCallback {
    void onCallback(String firmVer, int resultCode, int resultCodeExtended);
}
