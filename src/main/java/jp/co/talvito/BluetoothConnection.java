package jp.co.talvito;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bluetooth SPP 接続/解除制御のためのメソッドを提供するクラス.
 * Frames from the reader mirror the ones sent to it: STX, payload, two hex digits of
 * (STX + payload) mod 256, ETX. The reader thread hands each bare payload to the listener.
 */
class BluetoothConnection extends AbstractConnection {
    /** SPP (Serial Port Profile) UUID */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    /**
     * Set while the firmware download commands run: the reader then answers each of them with one
     * raw byte, which is passed on as a packet of its own.
     */
    static volatile boolean mFWUpdateBootMode = false;

    private ConnectionListener listener = null;
    private Context mContext = null;
    private String mStoragePath = null;
    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private int mState;

    /** timeOut */
    boolean isTimeout = false;
    private boolean isCheckSumErrorTimeOut = false;
    private boolean isFWTimeout = false;
    private TimeOutTask timeoutTask = null;
    private Timer timeoutTimer = null;

    /* タイマと排他制御するオブジェクト */
    final static Object mTimerLock = new Object();

    private class TimeOutTask extends TimerTask {
        /**
         * コンストラクタ
         * @param isCheckSumError
         * @param isFW
         */
        private TimeOutTask(boolean isCheckSumError, boolean isFW) {
            isTimeout = false;
            isCheckSumErrorTimeOut = isCheckSumError;
            isFWTimeout = isFW;
        }

        /** 処理実行 */
        public synchronized void run() {
            Log.error("Timeout occurred");
            synchronized (mTimerLock) {
                isTimeout = true;
            }
            if (listener != null) {
                listener.onTimeout(isCheckSumErrorTimeOut, isFWTimeout);
            }
        }
    }

    /**
     * コンストラクタ
     *
     * @param context Context (may be null)
     * @param connectionListener 通信リスナ
     */
    public BluetoothConnection(Context context, ConnectionListener connectionListener) {
        mContext = context;
        listener = connectionListener;
        mState = 0;
    }

    /**
     * ストレージパスの設定
     *
     * @param path ストレージのルート
     */
    public void setStoragePath(String path) {
        mStoragePath = path;
    }

    @Override
    public void setListener(ConnectionListener l) {
        listener = l;
    }

    /**
     * 通信状態の設定
     *
     * @param state
     */
    private synchronized void setState(int state) {
        // Listeners hear only real transitions. Repeated calls with the same state are silent.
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
     * @return 0 none, 1 connecting, 2 connected
     */
    @Override
    public synchronized int getState() {
        return mState;
    }

    /**
     * リーダと接続. The RFCOMM socket is opened on a thread; state 2 follows when it is open, state
     * 0 when it fails.
     *
     * @param address リーダのMACアドレス
     * @return 接続開始の成否
     */
    @Override
    public synchronized boolean connect(String address) {
        Log.info("Start address = " + address);
        BluetoothManager manager = BluetoothManager.getInstance(mContext);
        if (manager == null) {
            Log.error("BluetoothManager is null");
            return false;
        }
        BluetoothDevice device;
        try {
            device = manager.getBluetoothDevice(address);
        } catch (IllegalArgumentException e) {
            Log.error(e.getMessage());
            return false;
        }
        stopThread();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(1);
        return true;
    }

    /**
     * 受信スレッドを開始して接続完了にする
     */
    private synchronized void connected(BluetoothSocket socket) {
        mConnectThread = null;
        try {
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            Log.error("Failed to get streams " + e.getMessage());
            closeSocket(socket);
            setState(0);
            return;
        }
        mConnectedThread.setListener(listener);
        mConnectedThread.start();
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
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * 接続してるデバイスとの通信停止
     */
    @Override
    public void dissconnect() {
        Log.info("Start");
        stopThread();
        setState(0);
        Log.info("End");
    }

    /** 受信中断 **/
    public void abort() {
        ConnectedThread r;
        synchronized (this) {
            r = mConnectedThread;
        }
        if (r != null) {
            r.abort();
        }
    }

    /**
     * 非同期でリーダーにデータ送信
     *
     * @param out 送信データ
     * @param timeoutTime タイムアウト時間(ms)、-1 はタイムアウトなし
     * @return 送信の成否
     */
    @Override
    public boolean write(byte[] out, int timeoutTime) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != 2) {
                return false;
            }
            r = mConnectedThread;
        }
        // The timeout is armed before the write, so a reply that comes back at once cancels it.
        if (timeoutTime != -1) {
            startTimeoutTask(false, true, timeoutTime, "Set timeout");
        } else {
            timeoutTaskCancel();
        }
        boolean ret = r.write(out);
        if (!ret) {
            timeoutTaskCancel();
        }
        return ret;
    }

    /** 接続切断（onConnectionLost 呼び出し） */
    private void connectionLost() {
        // タイムアウトタスクのキャンセル
        timeoutTaskCancel();

        if (listener != null) {
            listener.onConnectionLost();
        }
        setState(0);
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.error("Failed to close socket " + e.getMessage());
        }
    }

    /**
     * Any pending task and its Timer are cancelled first, so at most one timeout is pending.
     */
    void startTimeoutTask(boolean isCheckSumError, boolean isFWTimeout, int timeoutTime, String log) {
        synchronized (mTimerLock) {
            timeoutTaskCancel();
            timeoutTimer = new Timer();
            timeoutTask = new TimeOutTask(isCheckSumError, isFWTimeout);
            timeoutTimer.schedule(timeoutTask, timeoutTime);
            Log.debug(log + timeoutTime);
        }
    }

    /**
     * Can be called with nothing scheduled; it then only logs.
     */
    void timeoutTaskCancel() {
        synchronized (mTimerLock) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            Log.debug("cancel timeout");
        }
    }

    /**
     * RFCOMMソケットを開くスレッド
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket = null;
        private volatile boolean mmCancel = false;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            this.setName("ConnectThread");
            BluetoothSocket socket = null;
            try {
                socket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket = socket;
                socket.connect();
            } catch (IOException e) {
                Log.error("Failed to connect " + e.getMessage());
                if (socket != null) {
                    closeSocket(socket);
                }
                if (!mmCancel) {
                    if (listener != null) {
                        listener.onConnectionFailed();
                    }
                    setState(0);
                }
                return;
            }
            synchronized (BluetoothConnection.this) {
                if (mmCancel) {
                    closeSocket(socket);
                    return;
                }
                connected(socket);
            }
        }

        void cancel() {
            mmCancel = true;
            if (mmSocket != null) {
                closeSocket(mmSocket);
            }
        }
    }

    /**
     * リーダーからの通信を受けるスレッドクラス
     */
    class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private ConnectionListener threadListener = null;
        private volatile boolean mmCancel = false;
        /** Receive buffer clear 要求 */
        volatile boolean isClearRxData = false;
        /** Set while the listener handles a received frame: abort() leaves that reply to it. */
        private volatile boolean mmReplyInHand = false;

        ConnectedThread() {
            mmSocket = null;
            mmInStream = null;
            mmOutStream = null;
        }

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        void setListener(ConnectionListener l) {
            threadListener = l;
        }

        /** {@inheritDoc} */
        public void run() {
            Log.info("ConnectedThread run start");
            byte[] buffer = new byte[1024];
            byte[] bRxData = new byte[0];
            while (true) {
                try {
                    int bytes = mmInStream.read(buffer);
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    // Receive buffer clear 対応
                    if (isClearRxData) {
                        Log.error("Clear Receive buffer");
                        bRxData = new byte[0];
                        isClearRxData = false;
                    }
                    ByteBuffer byteBuf = ByteBuffer.allocate(bytes + bRxData.length);
                    byteBuf.put(bRxData); // 前回余りデータ
                    byteBuf.put(buffer, 0, bytes); // 受信データ
                    bRxData = getEtxPos(byteBuf.array());
                } catch (IOException e) {
                    if (!mmCancel) {
                        Log.error("Disconnection(IOException) " + e.getMessage());
                        connectionLost();
                    }
                    break;
                }
            }
            Log.info("ConnectedThread run end");
        }

        /**
         * リーダーにデータ送信
         *
         * @param buffer 送信データ
         * @return 送信の成否
         */
        boolean write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
                return true;
            } catch (IOException e) {
                Log.error("Failed to write " + e.getMessage());
                return false;
            }
        }

        /**
         * Splits the received bytes into frames and passes each payload to the listener. A frame
         * ends at an ETX whose two preceding bytes are the checksum of STX and the payload; an
         * ETX that does not close a frame so is payload data. An ETX after two hex digits that
         * do not match, at the end of the data or before the next STX, ends the pending command
         * with a checksum error. Bytes outside a frame are dropped, or in boot mode each passed
         * on as a packet of its own.
         *
         * @param buf 前回余りデータ + 受信データ
         * @return 未処理の残りデータ
         */
        byte[] getEtxPos(byte[] buf) {
            int i = 0;
            while (i < buf.length) {
                if (buf[i] != STX) {
                    if (mFWUpdateBootMode && threadListener != null) {
                        threadListener.onReceivePacket(new byte[]{buf[i]});
                    }
                    i++;
                    continue;
                }
                int sum = STX;
                int end = -1;
                boolean checksumOk = false;
                for (int j = i + 1; j < buf.length; j++) {
                    if (buf[j] == ETX && j - i >= 3 && isHex(buf[j - 2]) && isHex(buf[j - 1])) {
                        int payloadSum = (sum - (buf[j - 2] & 0xFF) - (buf[j - 1] & 0xFF)) & 0xFF;
                        checksumOk = Integer.parseInt(new String(buf, j - 2, 2), 16) == payloadSum;
                        if (checksumOk || j + 1 == buf.length || buf[j + 1] == STX) {
                            end = j;
                            break;
                        }
                    }
                    sum += buf[j] & 0xFF;
                }
                if (end < 0) {
                    // 未完のフレームは次回に持ち越す
                    return Arrays.copyOfRange(buf, i, buf.length);
                }
                timeoutTaskCancel();
                if (!checksumOk) {
                    Log.error("Checksum error");
                }
                if (threadListener != null) {
                    if (checksumOk) {
                        mmReplyInHand = true;
                        try {
                            threadListener.onReceivePacket(Arrays.copyOfRange(buf, i + 1, end - 2));
                        } finally {
                            mmReplyInHand = false;
                        }
                    } else {
                        threadListener.onTimeout(true, true);
                    }
                }
                i = end + 1;
            }
            return new byte[0];
        }

        private boolean isHex(byte b) {
            return Character.digit(b, 16) >= 0;
        }

        /**
         * Drops partly received data and ends the wait for the pending reply at once, without
         * closing the link. A reply that is being handled is left to its handler.
         */
        void abort() {
            isClearRxData = true;
            timeoutTaskCancel();
            if (threadListener != null && !mmReplyInHand) {
                threadListener.onTimeout(false, false);
            }
        }

        void cancel() {
            mmCancel = true;
            if (mmSocket != null) {
                closeSocket(mmSocket);
            }
        }
    }
}
