/*
 * Wraps the device's BluetoothAdapter as a lazily built singleton and offers two ways to find
 * readers: the list of bonded addresses, and a discovery run that reports unbonded devices through
 * a BluetoothDiscoveryEvent. startBluetoothDiscovery and stopBluetoothDiscovery share mReceiver
 * and the context it was registered on, held in ContextInfo. Each start therefore first
 * unregisters the previous receiver, and stop undoes the last start.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import jp.co.talvito.callback.BluetoothDiscoveryEvent;

/**
 * ペアリング済みのデバイスの取得やデバイス検出のためのメソッドを提供するクラス.<br>
 */
class BluetoothManager {
    private BluetoothAdapter adapter = null;
    private BroadcastReceiver mReceiver = null;
    private BluetoothDiscoveryEvent discoveryListener = null;
    /**
     * Holds the context that mReceiver was registered with, because unregistering has to go
     * through that same context.
     */
    private ContextInfo mContextInfo = null;

    private static BluetoothManager instance = null;

    /**
     * Builds only from the default adapter and throws IOException when the device has none.
     */
    private BluetoothManager() throws IOException {
        mContextInfo = new ContextInfo();
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.error("Bluetoothに対応していません。");
            throw new IOException();
        }
    }

    private BluetoothManager(Context context) throws IOException {
        mContextInfo = new ContextInfo();
        // Below Android 12 the static default adapter is used. From Android 12 on, the adapter
        // comes from the BLUETOOTH_SERVICE system service, so a null context or a missing service
        // leaves adapter null and the constructor throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            //Build.VERSION_CODES.R以前の端末の判定
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            //Build.VERSION_CODES.S以降の端末の判定
            if (context != null) {
                android.bluetooth.BluetoothManager bluetoothManager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    adapter = bluetoothManager.getAdapter();
                } else {
                    Log.error("Bluetooth Adapter acquisition failure.");
                    adapter = null;
                }
            } else {
                Log.error("Bluetooth Adapter acquisition failure.");
                adapter = null;
            }
        }

        if (adapter == null) {
            Log.error("Not support Bluetooth");
            throw new IOException();
        }
    }

    /**
     * The context matters only for the first successful build; later calls return the same
     * instance, whatever context they pass. If construction fails, the IOException is logged, null
     * is returned, and the next call tries again.
     */
    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new BluetoothManager(context);
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("Failed to create  BluetoothManager");
            }
        }
        return instance;
    }

    public BluetoothDevice getBluetoothDevice(String address){
        // adapter is never null here, since both constructors throw rather than finish without
        // one.
        return adapter.getRemoteDevice(address);
    }

    /**
     * ペアリング済みリストの一覧を返す.
     *
     * @param addressArray ペアリング済みのBluetoothデバイスのアドレスリスト
     * @return 結果コード
     */
    public int getBluetoothList(ArrayList<String> addressArray) {
        if (addressArray == null) {
            Log.error("addressArrayがnull");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // The list is cleared first, so on success it holds only the current bonded addresses.
        // Both outcomes go through Util.resultCodeSetter with an extended code of 0.
        addressArray.clear();
        // ペアリング済みのデバイスをセット
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        // ペアリングされていればリストに追加
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                addressArray.add(device.getAddress());
            }
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * デバイス検出を開始.
     *
     * @param context アプリケーションコンテキスト
     * @param discoveryEvent デバイスを検出した時のイベントリスナー
     * @return 開始可否
     */
    public boolean startBluetoothDiscovery(Context context, BluetoothDiscoveryEvent discoveryEvent) {

        // Any running discovery is cancelled, and any receiver from an earlier start is
        // unregistered from its own context, so only one receiver is active at a time.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        if (mContextInfo.getContext() != null) {
            if (mReceiver != null) {
                mContextInfo.getContext().unregisterReceiver(mReceiver);
            }
        }

        mContextInfo.setContext(context);

        discoveryListener = discoveryEvent;

        // One receiver serves both actions, and the discovery listener is read when each broadcast
        // arrives.
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // API level 33 以上端末では getParcelableExtra() の引数が変更
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                    } else {
                        // getParcelableExtra()でDeprecatedの警告が出るため以下の警告を抑制
                        @SuppressWarnings("deprecation")
                        BluetoothDevice tempdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        device = tempdevice;
                    }

                    // Found devices that are already bonded are skipped; only the rest reach
                    // onFindDevice.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        if (discoveryListener != null) discoveryListener.onFindDevice(device);
                    }

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (discoveryListener != null)
                        discoveryListener.onDiscoveryFinished();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        // API level 34 以上ではレシーバーのエクスポート指定が必要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 the flag form of registerReceiver is used, with the receiver marked
            // exported.
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }

        // The same receiver is registered a second time under a new filter; a later
        // unregisterReceiver removes both registrations at once.
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // API level 34 以上ではレシーバーのエクスポート指定が必要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }else{
            context.registerReceiver(mReceiver, filter);
        }

        // Returns only the adapter's answer. The receiver stays registered even when this is
        // false, until stop or the next start.
        return adapter.startDiscovery();
    }

    /**
     * ブロードキャスタクリアとデバイス検出を終了する.
     *
     * @return 処理可否
     */
    public boolean stopBluetoothDiscovery() {
        if (mContextInfo.getContext() != null) {
            if (mReceiver != null) {
                mContextInfo.getContext().unregisterReceiver(mReceiver);
            }
        }
        // Clearing the context and the receiver makes a second stop skip unregistering.
        // discoveryListener is left as it is but no longer receives events.
        mContextInfo.setContext(null);
        mReceiver = null;
        return adapter.cancelDiscovery();
    }

    /**
     * Small mutable holder for the registration context, with no logic of its own.
     */
    static class ContextInfo {
        private Context mContext = null;

        public ContextInfo() {

        }

        public void setContext(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

    }
}
