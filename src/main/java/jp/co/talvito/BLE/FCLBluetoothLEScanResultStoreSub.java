/*
 * Registers instances in a static, insertion-ordered map keyed by an address string and holds one
 * selected ScanResult. Unlike FCLBluetoothLEScanResultStore, instances carry no ScanResult of
 * their own, and the setter ignores null.
 */
package jp.co.talvito.BLE;

import android.bluetooth.le.ScanResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class FCLBluetoothLEScanResultStoreSub {
    private static Map<String, FCLBluetoothLEScanResultStoreSub> deviceStoreMap = new LinkedHashMap<String, FCLBluetoothLEScanResultStoreSub>();
    private static volatile ScanResult selectedDevice = null;

    public static Map<String, FCLBluetoothLEScanResultStoreSub> getDeviceStoreMap(){
        return deviceStoreMap;
    }

    public static ScanResult getSelectedDevice() {
        return selectedDevice;
    }

    public static void setSelectedDevice(ScanResult device) {
        if ( null != device ) {
            selectedDevice = device;
        }
    }
    public void addDevice(String addr) {
        deviceStoreMap.put(addr,this);
    }

}
