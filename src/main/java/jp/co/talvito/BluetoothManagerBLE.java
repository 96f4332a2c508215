/*
 * Keeps one shared wrapper around the device's Bluetooth adapter and answers device-list and
 * discovery requests through the FCLBluetoothLE scanner and its static stores. getInstance builds
 * the single instance on first use and caches it. If the adapter cannot be obtained it returns
 * null and tries again on the next call. getBluetoothList clears the caller's list and fills it
 * from whatever the scanner has stored so far. startBluetoothDiscovery saves its context in
 * mContextInfo, and stopBluetoothDiscovery and getContext read that saved context back, so a stop
 * should follow a start on the same instance.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.BLE.FCLBluetoothLEDeviceStore;
import jp.co.talvito.BLE.FCLBluetoothLEDeviceStoreSub;
import jp.co.talvito.BLE.FCLBluetoothLEScanResultStore;
import jp.co.talvito.callback.BluetoothDiscoveryEvent;

class BluetoothManagerBLE {
    /**
     * Set only in a constructor, and never null once construction succeeds, because each
     * constructor throws when no adapter was obtained.
     */
    private BluetoothAdapter adapter;
    /**
     * Holds the context passed to the most recent startBluetoothDiscovery call, and is null before
     * the first call; no synchronization guards it.
     */
    private ContextInfo mContextInfo = new ContextInfo();

    /**
     * The cached singleton, written only inside the synchronized getInstance; it stays null for as
     * long as every construction attempt fails.
     */
    private static BluetoothManagerBLE instance = null;

    /**
     * ContextInfoクラス<br>
     * Context情報を保持する。<br>
     */
    static class ContextInfo{

        /** Context情報 */
        private Context	mContext = null;

        /**
         * コンテキスト情報を設定する。<br>
         * @param context : コンテキスト情報
         */
        public void setContext(Context context){
            this.mContext = context;
        }

        /**
         * コンテキスト情報を返す。<br>
         * @return 現在保持しているコンテキスト情報
         */
        public Context getContext(){
            return this.mContext;
        }
    }

    /**
     * Always uses the static default adapter whatever the API level, and throws IOException on a
     * device without Bluetooth.
     */
    private BluetoothManagerBLE() throws IOException {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null){
            Log.error("Not support Bluetooth");
            throw new IOException();
        }
    }

    private BluetoothManagerBLE(Context context) throws IOException {
        // Below Android 12 (S) the static getDefaultAdapter is used; from S onward the adapter
        // comes from the system BluetoothManager service, which needs a non-null context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            adapter = BluetoothAdapter.getDefaultAdapter();
        }else{
            if (context != null) {
                android.bluetooth.BluetoothManager bluetoothManager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if(bluetoothManager != null){
                    adapter = bluetoothManager.getAdapter();
                }else{
                    Log.error("Bluetooth Adapter acquisition failure.");
                    adapter = null;
                }
            } else {
                Log.error("Bluetooth Adapter acquisition failure.");
                adapter = null;
            }
        }
        // One null check covers every branch above; the IOException it throws is caught by
        // getInstance, which turns it into a null return.
        if(adapter == null){
            Log.error("Not support Bluetooth");
            throw new IOException();
        }
    }
    /**
     * BluetoothManagerの生成<br>
     * @return BluetoothManager 生成したオブジェクト
     */
    public static synchronized BluetoothManagerBLE getInstance( Context context ) {
        if( instance == null ) {
            try {
                instance = new BluetoothManagerBLE( context );
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("Failed to create  BluetoothManager");
            }
        }
        return instance;
    }

    /**
     * get Bluetooth Device<br>
     * parameter address : Bluetoothアドレス
     */
    public BluetoothDevice getBluetoothDevice(String address){
        // Android's getRemoteDevice rejects a string that is not a valid uppercase,
        // colon-separated hardware address such as 00:11:22:AA:BB:CC by throwing
        // IllegalArgumentException.
        return adapter.getRemoteDevice(address);
    }

    /**
     * Bluetoothデバイス一覧表示<br>
     * parameter addressArray : 表示用データ領域
     */
    public int getBluetoothList(ArrayList<String> adressArray ){

        if (adressArray == null) {
            Log.error("addressArray is null");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // Clearing first means results from an earlier call never survive, even when this call
        // adds nothing.
        adressArray.clear();

        if(FCLBluetoothLE.getInstance() != null){
            // The list content depends on the API level: below Lollipop (API 21) it holds device
            // names from the device store, and from Lollipop on it holds addresses from the
            // scan-result store.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                displayDeviceNames(adressArray);
            }else{
                displayScanResultAddresses(adressArray);
            }
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * 検出済みデバイスの名前を一覧に追加する。<br>
     * @param adressArray 表示用データ領域
     */
    private void displayDeviceNames(ArrayList<String> adressArray){

        // DeviceDataStore更新
        boolean sameaddr = false;
        // Lock
        if (FCLBluetoothLE.getInstance().subStoreLock.tryLock()) {
            // This runs only when subStoreLock was free. If another thread holds it, the merge is
            // skipped and the main store is listed as it was. Each sub store entry either replaces
            // thisDevice of an existing address or is added as a new entry.
            for (String addrSub : FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().keySet()) {
                sameaddr = false;
                // Map keys are unique, so at most one key of the main store can equal addrSub.
                for (String addr : FCLBluetoothLEDeviceStore.getDeviceStoreMap().keySet()) {
                    if (addrSub.equals(addr)) {
                        // SCANで取りに行っているBluetoothDeviceの内容があればそれを利用する
                        FCLBluetoothLEDeviceStore data = FCLBluetoothLEDeviceStore.getDeviceStoreMap().get(addr);
                        FCLBluetoothLEDeviceStoreSub dataSub = FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().get(addrSub);
                        // Only thisDevice is replaced, and any other state held by the existing
                        // store entry is kept.
                        data.thisDevice = dataSub.thisDevice;
                        sameaddr = true;
                    }
                }
                if (sameaddr == false) {
                    FCLBluetoothLEDeviceStore deviceData = new FCLBluetoothLEDeviceStore();
                    FCLBluetoothLEDeviceStoreSub dataSub = FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().get(addrSub);
                    deviceData.thisDevice = dataSub.thisDevice;
                    // The new entry is keyed by the device's own getAddress(), not by the
                    // sub-store key addrSub.
                    deviceData.addDevice(deviceData.thisDevice.getAddress(), deviceData);
                }
            }
            // Emptying the sub store while the lock is still held means each sub entry is merged
            // only once.
            FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().clear();
            FCLBluetoothLE.getInstance().subStoreLock.unlock();
        }

        // This listing runs whether or not the merge above ran. Two devices that share a name
        // produce two equal strings in the list.
        for( String addr : FCLBluetoothLEDeviceStore.getDeviceStoreMap().keySet() ) {
            FCLBluetoothLEDeviceStore data = FCLBluetoothLEDeviceStore.getDeviceStoreMap().get(addr);
            BluetoothDevice device = data.thisDevice;
            if( device.getName() != null){
                // Bluetoothデバイス名取得
                adressArray.add( device.getName() );
            }
        }

    }

    /**
     * スキャン結果から名前を持つデバイスのアドレスを一覧に追加する。<br>
     * @param adressArray 表示用データ領域
     */
    private void displayScanResultAddresses(ArrayList<String> adressArray){
        // If storeLock is busy, nothing is added and the caller gets an empty list with a success
        // code. storeLock is released even when a name lookup throws.
        if (FCLBluetoothLE.getInstance().storeLock.tryLock()) {
            try {
                for( String addr : FCLBluetoothLEScanResultStore.getDeviceStoreMap().keySet() ) {
                    FCLBluetoothLEScanResultStore data = FCLBluetoothLEScanResultStore.getDeviceStoreMap().get(addr);
                    ScanResult scanResult = data.thisScanResult;
                    if( scanResult.getDevice().getName() != null){
                        // Bluetoothアドレス取得
                        adressArray.add( scanResult.getDevice().getAddress() );
                    }
                }
            } finally {
                FCLBluetoothLE.getInstance().storeLock.unlock();
            }
        }
    }

    /**
     * Saves the context before the scan starts so that stopBluetoothDiscovery can pass the same
     * context later. Returns true without checking whether startLeScan succeeded.
     */
    public boolean startBluetoothDiscovery(Context context, BluetoothDiscoveryEvent event) {
        mContextInfo.setContext(context);
        FCLBluetoothLE.getInstance( mContextInfo.getContext() ).startLeScan();
        return true;
    }

    public boolean stopBluetoothDiscovery() {
        Log.info("start");
        // Stays false unless stopLeScan returns normally; any exception is logged and becomes a
        // false result, and "end" is logged on both paths.
        boolean succeed = false;
        try {
            // Uses the context from the last start; if no start has happened on this instance,
            // null is passed.
            FCLBluetoothLE.getInstance( mContextInfo.getContext()).stopLeScan();
            succeed = true;
        } catch (Exception ex) {
            Log.error("stopLeScan Exception");
            Log.error(ex.getMessage());
        } finally {
            Log.info("end");
        }
        return succeed;
    }

    /**
     * Returns the context from the last startBluetoothDiscovery call, or null if it has not been
     * called.
     */
    public Context getContext() {
        return mContextInfo.getContext();
    }
}
