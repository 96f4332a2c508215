package jp.co.talvito.callback;

/**
 * Receives the thermal control setting.
 */
public interface ThermalControlCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
