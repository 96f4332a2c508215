/*
 * Manages one link to a reader over either BLE or USB, chosen by the address passed to connect,
 * and runs a background reader thread that rejoins incoming bytes into frames. connect picks the
 * link type and starts a short-lived connect thread. For USB that thread calls connected()
 * directly, while for BLE connected() runs once the BLE layer reports STATE_CONNECTED through
 * connectListener. connected() then starts or reuses the shared reader thread and moves the state
 * to 2, which write requires before it sends. A read failure calls connectionLost, which cancels
 * any pending timeout, notifies the listener and resets the state to 0.
 */
package jp.co.talvito;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TimerTask;

import jp.co.talvito.BLE.FCLBluetoothLE;

class UF3000Connection extends BluetoothConnection {
    /** USBベンダーID */
    private static final int USB_VENDOR_ID = 0x08A6;
    /** USBプロダクトID */
    private static final int USB_PRODUCT_ID = 0x0064;
    private ConnectionListener listener = null;
    private ConnectThreadUF3000 mConnectThread;
    /**
     * Static, so the reader thread outlives this object; connected() on any instance reuses it
     * while it is still alive instead of starting a second reader.
     */
    private static ConnectedThreadUF3000 mConnectedThread;

    /** BLE Connection */
    BluetoothConnectionBLE connectionBLE;

    /** USB Connection */
    UsbConnection connectionUSB;
    /**
     * 0 when idle, 1 while a connect is in progress, 2 once the reader thread runs; changed only
     * through setState so the listener hears each change.
     */
    private int mState;



    /** timeOut */
    private boolean isFWTimeout = false;

    /**
     * Timer task armed by write after a send; if it fires before being cancelled, it marks
     * isTimeout and reports the timeout kind to the listener.
     */
    private class TimeOutTask extends TimerTask {
        /**
         * コンストラクタ
         * @param isCheckSumError
         * @param isFW
         */
        private TimeOutTask(boolean isCheckSumError, boolean isFW) {
            // These are outer-instance fields, so creating a task resets the shared timeout flag
            // and sets the kind flags even if the task never runs.
            isTimeout = false;
            isCheckSumErrorTimeOut = isCheckSumError;
            isFWTimeout = isFW;
        }

        /** 処理実行 */
        public synchronized void run() {
            Log.error("Timeout occurred");
            // isTimeout is shared with other threads, so it is set under the same lock write holds
            // while cancelling the task.
            synchronized (mTimerLock) {
                isTimeout = true;
            }
            if (listener != null) {
                listener.onTimeout(isCheckSumErrorTimeOut, isFWTimeout);
            }
        }
    }

    /* タイマと排他制御するオブジェクト */
    final static Object mTimerLock = new Object();

    /** Device connect Listener */
    private DeviceListener connectListener = new DeviceListener() {

        // Only STATE_CONNECTED and STATE_NONE lead to any action; other states are just logged.
        @Override
        public void onStateChanged(int state) {
            Log.info("Start state = " + state);
            // 接続完了した場合の処理
            if (state == BluetoothConnectionBLE.STATE_CONNECTED) {
                // For BLE this is the only path into connected(), so the reader thread starts only
                // after the GATT link is up.
                connected();
            }

            // 切断した場合の処理
            if (state == BluetoothConnectionBLE.STATE_NONE) {
                // On BLE loss the reader properties go back to unclaimed and idle; mState is not
                // changed here.
                RfidProperty.setClaimed(false);
                RfidProperty.setState(TecRfidSuite.OPOS_S_IDLE);
            }
        }

    };

    /** 接続種別 */
    private final static int CONNECT_NONE = 0;
    /**
     * Stored in connectType and in the reader's mConnectType to pick which link read and write
     * use.
     */
    private final static int CONNECT_BLE = 1;
    private final static int CONNECT_USB = 2;

    /**
     * Passed with onTimeout so the listener can tell the timeout kind; set by TimeOutTask's
     * constructor.
     */
    private boolean isCheckSumErrorTimeOut = false;

    /**
     * コンストラクタ
     *
     * @param context
     * @param connectionListener
     */
    public UF3000Connection(Context context, ConnectionListener connectionListener) {
        super(context, connectionListener);

        mState = 0;
        this.listener = connectionListener;
        // Both links are built up front; the USB one comes from getInstance with the vendor and
        // product IDs above, and connect later picks which one is used.
        connectionBLE = new BluetoothConnectionBLE(context, connectionListener,
                connectListener);
        connectionUSB = UsbConnection.getInstance(context, USB_VENDOR_ID,
                USB_PRODUCT_ID, connectionListener);
        // From Android 11 (API level 30) the app's own external files directory is used; earlier
        // versions use the top of shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStoragePath(context.getExternalFilesDir(null) + "");
        } else {
            setStoragePath(Environment.getExternalStorageDirectory() + "");
        }
    }

    /** USB open
    * @return USBオープン通信
    */
   public boolean usbOpen() {
       // Returns false instead of throwing when no USB link object exists.
       if (connectionUSB != null) {
           return connectionUSB.open();
       }
       return false;
   }

   /** USB isConnected
    * @return USB接続
    */
   public boolean isUSBConnected() {
       return connectionUSB.isConnected();
   }

    /**
    * USBパーミッション
    * @return USBパーミッション通信
    */
    public boolean isUSBPermission() {
       return connectionUSB.isUSBPermission();
    }

    /**
     * 通信状態の設定
     *
     * @param state
     */
    private synchronized void setState(int state) {
        // Unchanged values are skipped, so the listener hears only real transitions; calling
        // setState(2) twice notifies once.
        if (mState != state) {
            mState = state;
            if (listener != null) {
                listener.onStateChanged(state);
            }

        }

    }

    /**
     * 通信状態のゲット
     *
     * @return
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Set only in connect before the connect thread starts, so by the rules of Thread.start that
     * thread sees the new value.
     */
    public int connectType = CONNECT_NONE;
    /**
     * リーダと接続
     *
     * @param address
     *            リーダのMACアドレス
     * @return 接続すうｌの成否
     */
    public synchronized boolean connect(String address) {

        // address must not be null; "USB" in any letter case selects the USB link, and any other
        // string is treated as a BLE address. For example "usb" gives CONNECT_USB, while a MAC
        // address first goes to connectionBLE.connect.
        if (address.equalsIgnoreCase("USB")) {
            connectType = CONNECT_USB;
        } else {
            connectType = CONNECT_BLE;
            // A refused BLE connect returns false before any thread starts, leaving the state as
            // it was.
            if(!connectionBLE.connect(address))return false;
        }
        Log.info("connectType = " + connectType);
        mConnectThread = new ConnectThreadUF3000();
        mConnectThread.start();
        // State 1 marks a connect in progress; write refuses to send until connected() moves it to
        // 2.
        setState(1);
        return true;
    }

    /**
     * 以下の通信開始処理 <br>
     * 接続完了した接続済みブレインッドの設定<br>
     * 通信を行うスレッドの実行<br>
     * 通信状態の更新
     */
    private synchronized void connected() {

        // Drops the connect thread before the reader takes over. A pending timeout is kept: after a
        // BLE reconnect it still ends the command that the drop cut off.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        Log.info("mConnectedThread = " + mConnectedThread);
        // A reader still running from an earlier connection is pointed at this listener and link
        // type rather than replaced, so only one thread reads the link.
        if (mConnectedThread != null && mConnectedThread.isAlive()) {
            Log.info("Read thread already started");
            mConnectedThread.setListener(listener);
            mConnectedThread.setConnectType(connectType);
        } else {
            mConnectedThread = new ConnectedThreadUF3000(
                    listener);
            Log.info("mConnectedThread = " + mConnectedThread);
            Log.info("Start reading Thread");

            mConnectedThread.setConnectType(connectType);
            mConnectedThread.start();

        }
        // Only here does the state reach 2, which lets write send.
        setState(2);
    }

    /** 通信停止スレッド **/
    private synchronized void stopThread() {
        // タイムアウトタスクのキャンセル
        timeoutTaskCancel();

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    /**
     * 接続してるデバイスとの通信停止
     */
    public void dissconnect() {
        Log.info("Start");
        // 通信停止
        stopThread();
        // Both links are closed whatever connectType is; the reader thread is not stopped here and
        // the next connected() reuses it if still alive.
        if (connectionBLE != null) {
            connectionBLE.dissconnect();
        }
        if (connectionUSB != null) {
            connectionUSB.close();
        }
        setState(0);
        Log.info("End");
    }

    /** 受信中断 **/
    public synchronized void abort() {
        // Does nothing until the first connection has created the reader thread.
        if (mConnectedThread != null) {
            mConnectedThread.abort();
        }
    }

    /**
     * 非同期でリーダーにデータ送信
     *
     * @param out
     *            送信データ
     * @param timeoutTime
     * @return 送信の成否
     */
    public boolean write (byte[] out, int timeoutTime) {
        Log.info("connectType = " + connectType);
        Log.debug("timeoutTime = " + timeoutTime);

        boolean ret = false;
        ConnectedThreadUF3000 r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // mState and mConnectedThread are read as a pair under this lock; the send itself runs
            // outside it, so a slow write does not block connect or connected.
            if (mState != 2) {
                return ret;
            }
            r = mConnectedThread;
        }
        // タイムアウトタスクのキャンセル
        synchronized (mTimerLock) {
            // A timeout left from the previous command is cancelled before the new send, so only
            // the latest command can time out.
            timeoutTaskCancel();
        }

        // Perform the write unsynchronized
        ret = r.write(connectType, out, timeoutTime);
        // -1 means no timeout: write(cmd, -1) never arms the timer, while any other value arms it
        // only when the send reported success.
        if (ret && timeoutTime != -1) {
            // タイムアウトタスクの開始
            startTimeoutTask(false, true, timeoutTime, "Set timeout");
        }
        return ret;
    }

    /** 接続切断（onConnectionLost 呼び出し） */
    private void connectionLost() {
        // タイムアウトタスクのキャンセル
        timeoutTaskCancel();

        // 接続完了のリスナークラスに切断したことを通知
        if (listener != null) {
            // The listener hears onConnectionLost before the state change to 0.
            listener.onConnectionLost();
        }
        setState(0);
    }

    /**
     * Short-lived thread that starts the link chosen in connect; cancel does nothing, so stopping
     * it only drops the reference.
     */
    private class ConnectThreadUF3000 extends Thread {
        public ConnectThreadUF3000() {
        }

        public void run() {
            this.setName("ConnectThread");


            Log.info("connectType = " + connectType);
            switch(connectType){
                case CONNECT_BLE:
                    // For BLE this only starts the GATT connection; connected() follows later
                    // through connectListener.
                    connectionBLE.connectGatt();
                    break;

                case CONNECT_USB:

                    // USB needs no further handshake here, so the link counts as connected at
                    // once.
                    connected();
                    break;
                default:
                    break;

            }

            // Cleared under the outer lock, the same lock connect and connected hold when they
            // touch this field.
            synchronized (UF3000Connection.this) {
                mConnectThread = null;
            }
        }

        public void cancel() {
        }
    }

    /**
     * リーダーからの通信を受けるスレッドクラス
     */
    private class ConnectedThreadUF3000 extends ConnectedThread {
        /**
         * Bytes left after the last frame search, put in front of the next read.
         */
        private byte[] bRxData = new byte[0];

        /**
         * volatile because connected() and the failure handlers change it while run reads it on
         * each pass.
         */
        private volatile int mConnectType = CONNECT_NONE;
        public void setConnectType(int connType) {
            mConnectType = connType;
        }

        /** スレッド停止フラグ */
        private boolean bFlgEnd = false;

        public ConnectedThreadUF3000(ConnectionListener connectionListener) {
            super();
            // 通信クラスに通信リスナーを設定
            setListener(connectionListener);
        }

        /** {@inheritDoc} */
        public void run() {
            Log.info("ConnectedThreadUF3000 run start");
            bFlgEnd = false;

            // Reused for every BLE read, so at most 1024 bytes come in per call.
            byte[] bufferBLE = new byte[1024];
            while (!bFlgEnd) {
                try {
                    ByteBuffer byteBuf;

                    switch (mConnectType) {
                        case (CONNECT_NONE):
                            // With no link type set, the loop polls again until connected() sets
                            // one or the thread ends.
                            continue;

                        case (CONNECT_BLE):
                            // Reads from the shared BLE layer instance; a result below 1 means
                            // nothing arrived and the loop tries again.
                            int bytes = FCLBluetoothLE.getInstance().readData(bufferBLE, bufferBLE.length);
                            if (bytes < 1) {
                                continue;
                            }

                            Log.info("recv data(len=" + bytes + "):"
                                    + Util.dump(bufferBLE, bytes));

                            // Receive buffer clear 対応
                            if(isClearRxData){
                                // A pending clear request drops the leftover before new bytes are
                                // joined, so a stale partial frame is not merged with new data.
                                Log.error("Clear Receive buffer");
                                bRxData = new byte[0];
                                isClearRxData = false;
                            }

                            // Sized to leftover plus new bytes, leftover first, so a frame split
                            // across reads is rejoined in order; 3 leftover and 20 new bytes give
                            // 23.
                            byteBuf = ByteBuffer
                                    .allocate(bytes + bRxData.length);

                            byteBuf.put(bRxData); // 前回余りデータ
                            byteBuf.put(Arrays
                                    .copyOfRange(bufferBLE, 0, bytes)); // 受信データ
                            break;


                        case (CONNECT_USB) :

                            Log.debug("Start Reading from USB");
                            // An empty array means no data: the loop sleeps 5 ms and reads again.
                            // Otherwise the USB layer's own timeout task is cancelled before the
                            // bytes are joined.
                            byte[] bufferUSB = connectionUSB.read(UsbSerialDriver.USB_INTERFACE_BLK);
                            Log.debug("Finish Reading from USB length = " + bufferUSB.length);

                            // 受信データがない場合
                            if (bufferUSB.length < 1) {
                                Log.debug("size is 0");
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    Log.error("failed to Thread.sleep" + e.getMessage());
                                    e.printStackTrace();
                                }
                                continue;
                            }
                            // タイムアウトタスクのキャンセル
                            connectionUSB.timeoutTaskCancel();

                            Log.info("recv data(len=" + bufferUSB.length + "):"
                                    + Util.dump(bufferUSB, bufferUSB.length));

                            // Receive buffer clear 対応
                            if(isClearRxData){
                                Log.error("Clear Receive buffer");
                                bRxData = new byte[0];
                                isClearRxData = false;
                            }
                            byteBuf = ByteBuffer.allocate(bufferUSB.length
                                    + bRxData.length);

                            byteBuf.put(bRxData); // 前回余りデータ
                            byteBuf.put(Arrays.copyOfRange(bufferUSB, 0,
                                    bufferUSB.length));

                            break;
                        default:
                            Log.error("connectType is illegal = " + connectType);
                            // Any other type value goes to the IOException handler below and is
                            // treated like a lost link.
                            throw (new IOException("connectType is illegal"));
                    }
                    Log.debug("End reading");

                    // 未処理の残りデータを次回用に保持
                    // Whatever getEtxPos returns is kept as the carry-over for the next read. For
                    // example, a 3-byte remainder plus 10 new bytes gives a 13-byte buffer, and
                    // any unconsumed tail of that becomes the new remainder.
                    bRxData = getEtxPos(byteBuf.array());

                } catch (IOException e) {
                    Log.error("Disconnection(IOException) " + e.getMessage());
                    Log.error(Util.getStackTraceToString(e));
                    // Resetting the type stops reads on the failed link; the loop keeps running
                    // and polls until connected() sets a type again.
                    mConnectType = CONNECT_NONE;

                    // 切断
                    connectionLost();

                } catch (Exception ex) {
                    Log.error("Disconnection(Exception) " + ex.getMessage());
                    Log.error(Util.getStackTraceToString(ex));
                    mConnectType = CONNECT_NONE;

                    // 切断
                    connectionLost();
                }

                // Receive buffer clear 対応
                if(isClearRxData){
                    // Reached after a processed read or a handled failure, so a clear request made
                    // during that pass takes effect before the next read.
                    Log.error("Clear Receive buffer");
                    bRxData = new byte[0];
                    isClearRxData = false;
                }
            }
            Log.info("ConnectedThreadUF3000 run end");
        }

        /**
         * リーダーにデータ送信
         *
         * @param buffer
         *            送信文字配列
         * @return 送信の成否
         */
        public boolean write(int conntype, byte[] buffer, int timeoutTime) {
            Log.info("connectType = " + connectType);
            timeoutTaskCancel();
            boolean result = false;
            // Sends on the type passed in by the outer write, not on mConnectType; an unknown type
            // sends nothing and returns false.
            switch(conntype){
                case(CONNECT_BLE):
                    result = connectionBLE.write(buffer);
                    break;

                case (CONNECT_USB):
                    // The USB send counts as done when the USB write returns non-zero; timeoutTime
                    // is handed on to the USB layer too.
                    result =  0 != connectionUSB.write(buffer, timeoutTime, UsbSerialDriver.USB_INTERFACE_BLK);
                    break;

                default:

                    break;
            }
            return result;
        }

    }
}
