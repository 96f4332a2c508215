/*
 * Tracks one Bluetooth LE session and turns FCLBluetoothLE local broadcasts into state changes.
 * connect looks up the device, waits for its scan result, marks it as selected, registers two
 * receivers and moves to STATE_CONNECTING. The connected broadcast then sets STATE_CONNECTED, and
 * the disconnected broadcast runs connectionLost and then dissconnect. mState is guarded by this
 * object's monitor, which getState, setState, connect, dissconnect and the connected receiver all
 * use. Data goes out through write(byte[]), because the two-argument write always returns false.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.BLE.FCLBluetoothLEScanResultStore;

/**
 * Bluetooth LE 接続/解除制御のためのメソッドを提供するクラス.
 */
class BluetoothConnectionBLE extends AbstractConnection {

    private final BluetoothManagerBLE mBluetoothManager;
    private int mState;
    /**
     * listener gets onStateChanged from setState and onConnectionLost; deviceListener hears only
     * the connected broadcast.
     */
    private ConnectionListener listener;

    private Context mContext = null;                                //コンテキスト。接続通知用
    private DeviceListener deviceListener = null;           //リスナ

    /**
     * 状態：何もしていない状態.
     */
    public static final int STATE_NONE = 0;

    /**
     * 状態：接続中.
     */
    public static final int STATE_CONNECTING = 1;

    /**
     * 状態：接続完了.
     */
    public static final int STATE_CONNECTED = 2;


    /**
     * デバイス状態変更通知（接続完了）
     */
    private BroadcastReceiver mReceiverConnect = new BroadcastReceiver() {
        // mState becomes STATE_CONNECTED without a notice of its own: deviceListener's
        // connection reports STATE_CONNECTED to the same listener, and a second notice would
        // start its command loop twice.
        public void onReceive(Context context, Intent intent) {
            Log.info("BLE connected");
            //ブロードキャスト受信で接続完了にする
            synchronized (BluetoothConnectionBLE.this) {
                // Locks the outer instance, the same monitor that getState and setState use, so a
                // caller polling getState sees STATE_CONNECTED.
                mState = STATE_CONNECTED;
            }
            deviceListener.onStateChanged(STATE_CONNECTED);
        }
    };

    /**
     * デバイス状態変更通知（接続断）
     */
    private BroadcastReceiver mReceiverDisconnect = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // connectionLost already sets STATE_NONE and notifies, so the setState inside
            // dissconnect finds no change and sends no second onStateChanged. dissconnect still
            // unregisters the receivers and closes the LE link.
            Log.info("BLE disconnected");
            //BLE切断処理
            connectionLost();
            dissconnect();
        }
    };

    /**
     * コンストラクタ.
     * @param context Context
     * @param cl ConnectionListener
     * @param devListener DeviceListener
     */
    public BluetoothConnectionBLE(Context context, ConnectionListener cl, DeviceListener devListener) {
        mBluetoothManager = BluetoothManagerBLE.getInstance(context);
        mState = STATE_NONE;
        listener = cl;
        deviceListener = devListener;
    }


    /**
     * コネクション状態更新.
     *
     * @param state ステータス（STATE_NONE／STATE_CONNECTING／STATE_CONNECTED）
     */
    private synchronized void setState(int state) {
        // A notice goes out only on a real change: setState(STATE_NONE) while mState is already
        // STATE_NONE does nothing, so repeated teardown sends one notice.
        if (mState != state) {
            mState = state;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * コネクション状態取得.
     *
     * @return mState ステータス<BR>（STATE_NONE／STATE_CONNECTING／STATE_CONNECTED）
     */
    @Override
    public synchronized int getState() {
        return mState;
    }

    /**
     * コネクション状態設定.
     * <br>
     * @param address デバイスのBluetoothアドレス
     * @return true：接続開始、false：接続開始失敗
     */
    @Override
    public synchronized boolean connect(String address) {
        if (mBluetoothManager == null) {
            Log.error("mBluetoothManagerがnull");
            return false;
        }
        BluetoothDevice device = null;
        try {
            // An IllegalArgumentException from the lookup is logged and leaves device null, so the
            // check below returns false.
            device = mBluetoothManager.getBluetoothDevice(address);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }

        if(device == null){
            Log.error("device is null");
            return false;
        };

        //スキャン結果がStoreに登録されるまで待つ
        FCLBluetoothLEScanResultStore data = null;
        // Polls the scan store up to five times. wait(1000) releases this object's monitor, so
        // getState and the other synchronized methods can run during up to about five seconds of
        // waiting. An interrupt only ends one wait early, and the loop goes on.
        for(int i = 0; i < 5; i++) {
            data = FCLBluetoothLEScanResultStore.getDeviceStoreMap().get(address);
            if (data != null) break;
            else {
                try {
                    this.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        if(data == null){
            Log.error("data is null");
            return false;
        }
        if(data.thisScanResult == null) {
            Log.error("data.thisScanResult is null");
            return false;
        }
        //スキャン結果を選択デバイスとして設定
        FCLBluetoothLEScanResultStore.setSelectedDevice(data.thisScanResult);

        if(mBluetoothManager.getContext() == null){
            Log.error("mBluetoothManager.getContext() is null");
            return false;
        }
        // Kept so that dissconnect can unregister both receivers on the same
        // LocalBroadcastManager.
        mContext = mBluetoothManager.getContext();

        //接続通知
        Log.info("Register connection detection");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mReceiverConnect,
                new IntentFilter(FCLBluetoothLE.FDC_INTENT_STR_FDC_CONNECTED));

        //切断通知
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mReceiverDisconnect,
                new IntentFilter(FCLBluetoothLE.FDC_INTENT_STR_BLE_DISCONNECTED));

        // Returning true means the attempt has started. STATE_CONNECTED is set later by the
        // connected broadcast.
        setState(STATE_CONNECTING);

        //接続完了は接続完了通知で反映する
        return true;
    }

    public void connectGatt() {
        FCLBluetoothLE.connectGatt();
    }

    /**
     * セッション切断.
     */
    @Override
    public synchronized void dissconnect() {
        // mContext stays null until some connect gets past its checks. A dissconnect before that
        // skips unregistering but still calls FCLBluetoothLE.disconnect and resets the state.
        Log.info("Start");

        //接続通知を解除
        if(mContext != null) {
            Log.info("Unregister connection detection");
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiverConnect);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiverDisconnect);
        }
        //BLEを切断
        FCLBluetoothLE.disconnect();


        setState(STATE_NONE);
        Log.info("End");
    }

    /**
     * 未実装。ライトデータ.
     * <br>
     *
     * @param out データバイト列
     * @param timeoutTime タイムアウト時間
     * @return 常にfalse
     */
    @Override
    public boolean write(byte[] out, int timeoutTime) {
        Log.error("write is not implemented");
        return false;
    }

    /*
     * FCLBluetoothLEを介してデータを書き込む
     *
     * @param out 出力する文字のバイト配列（データバイト列）
     * @return 可否
     */
    public boolean write(byte[] out) {
        Log.info("before FCLBluetoothLE.getInstance().writeData");
        try {
            // Sends the whole array from offset 0. A null array, or any exception from the LE
            // layer, is caught and reported as false.
            FCLBluetoothLE.writeData(out, 0, out.length);
        } catch (Exception ex) {
            Log.error(ex.getMessage());
            return false;
        }
        Log.info("after  FCLBluetoothLE.getInstance().writeData");
        return true;
    }


    /**
     * 接続が切断された場合の通知.
     * <BR>
     */
    private void connectionLost() {
        // The loss notice comes before the state change, so the listener hears onConnectionLost
        // first, then onStateChanged(STATE_NONE) if the state was not already none.
        if (listener != null) {
            listener.onConnectionLost();
        }
        setState(STATE_NONE);
    }



    /**
     * コネクション状態リスナのセッター.
     *
     * @param cl リスナオブジェクト
     */
    @Override
    public void setListener(ConnectionListener cl) {
        // Replaces only the listener that setState and connectionLost use; deviceListener stays as
        // given to the constructor.
        listener = cl;
    }

}
