/*
 * Keeps one process-wide, insertion-ordered map from an address string to store objects, and a
 * selected BluetoothDevice. Each instance registers itself under an address, and a later call with
 * the same address replaces the earlier entry.
 */
package jp.co.talvito.BLE;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class FCLBluetoothLEDeviceStoreSub {
    public volatile BluetoothDevice thisDevice = null;
    private static Map<String, FCLBluetoothLEDeviceStoreSub> deviceStoreMap = new LinkedHashMap<String, FCLBluetoothLEDeviceStoreSub>();
    private static volatile BluetoothDevice selectedDevice = null;

    public static Map<String, FCLBluetoothLEDeviceStoreSub> getDeviceStoreMap(){
        return deviceStoreMap;
    }

    public static BluetoothDevice getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * A null argument leaves the current selection as it was.
     */
    public static void setSelectedDevice(BluetoothDevice device) {
        if ( null != device ) {
            selectedDevice = device;
        }
    }

    public void addDevice(String addr) {
        deviceStoreMap.put(addr,this);
    }
}
