package jp.co.talvito.callback;

/**
 * Receives which extended data a read reports: phase, RSSI and antenna.
 */
public interface ExtendedEPCCallback {
    void onCallback(int phaseReport, int rssiReport, int antennaReport, int resultCode, int resultCodeExtended);
}
