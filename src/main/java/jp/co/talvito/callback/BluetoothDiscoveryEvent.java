/*
 * Callbacks that report Bluetooth devices found during discovery, and the end of discovery.
 */
package jp.co.talvito.callback;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDiscoveryEvent {
    void onFindDevice(BluetoothDevice dev);

    void onDiscoveryFinished();
}
