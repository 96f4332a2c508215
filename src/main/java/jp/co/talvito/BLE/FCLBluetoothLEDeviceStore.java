/*
 * Keeps one process-wide, insertion-ordered map from an address string to store objects, and a
 * selected BluetoothDevice that getSelectedDevice reads. addDevice is an instance method, but it
 * writes to the static map that every instance shares.
 */
package jp.co.talvito.BLE;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class FCLBluetoothLEDeviceStore {
    public volatile BluetoothDevice thisDevice = null;
    private static Map<String, FCLBluetoothLEDeviceStore> deviceStoreMap = new LinkedHashMap<String, FCLBluetoothLEDeviceStore>();
    private static volatile BluetoothDevice selectedDevice = null;

    public static Map<String, FCLBluetoothLEDeviceStore> getDeviceStoreMap(){
        return deviceStoreMap;
    }

    public static BluetoothDevice getSelectedDevice() {
        return selectedDevice;
    }

    public void addDevice(String addr, FCLBluetoothLEDeviceStore store) {
        deviceStoreMap.put(addr,store);
    }
}
