package jp.co.talvito.callback;

/**
 * Receives the energy saving setting.
 */
public interface SavingEnergyCallback {
    void onCallback(int value, int resultCode, int resultCodeExtended);
}
