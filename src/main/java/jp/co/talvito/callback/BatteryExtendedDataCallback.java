package jp.co.talvito.callback;

/**
 * Receives the battery level and the charge state.
 */
public interface BatteryExtendedDataCallback {
    void onCallback(int batteryLevel, int chargeState, int resultCode, int resultCodeExtended);
}
