package jp.co.talvito.callback;

/**
 * Receives the result of a firmware update and the new firmware version.
 */
public interface FWUpdateResultCallbackHandler {
    void onCallback(String fwVersion, int resultCode, int resultCodeExtended);
}
