/*
 * Holds scan results in a static, insertion-ordered map from an address string to store objects,
 * each carrying its own ScanResult, plus one selected ScanResult. getDevice looks an entry up and
 * returns null for an address that was never added.
 */
package jp.co.talvito.BLE;

import android.bluetooth.le.ScanResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class FCLBluetoothLEScanResultStore {
    public volatile ScanResult thisScanResult = null;
    private static Map<String, FCLBluetoothLEScanResultStore> deviceStoreMap = new LinkedHashMap<String, FCLBluetoothLEScanResultStore>();
    private static volatile ScanResult selectedDevice = null;

    public static Map<String, FCLBluetoothLEScanResultStore> getDeviceStoreMap(){
        return deviceStoreMap;
    }

    public static ScanResult getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Null is ignored, so once the selection is set it can be replaced but never cleared.
     */
    public static void setSelectedDevice(ScanResult device) {
        if ( null != device ) {
            selectedDevice = device;
        }
    }
    public void addDevice(String addr, FCLBluetoothLEScanResultStore store) {
        deviceStoreMap.put(addr,store);
    }

    public FCLBluetoothLEScanResultStore getDevice(String addr) {
        return deviceStoreMap.get(addr);
    }

}
