package jp.co.talvito.callback;

/**
 * Receives the USB charging setting.
 */
public interface USBChargingCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
