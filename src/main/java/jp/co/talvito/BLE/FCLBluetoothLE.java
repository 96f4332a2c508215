/*
 * Maintains one BLE link to a peripheral that exposes a custom service and carries a byte stream
 * over it in both directions. getInstance(Context) sets up the system Bluetooth objects, a
 * bond-state receiver, two piped buffers, and a 500 ms poll that announces waiting received bytes.
 * connectGatt starts the link, and the GATT callback then runs the handshake: request an MTU,
 * discover services, read the server config characteristic, enable indication and/or notification
 * descriptors, and write the client config characteristic, after which the link counts as
 * connected. Bytes from writeData pass through the TX pipe and a 15 ms send timer into
 * characteristic writes, paced by txStatus and, in the ACK modes, by 4-bit sequence numbers.
 * Incoming notifications and indications fill the RX pipe that readData drains. State lives in
 * static fields shared by timer threads and GATT callbacks, and most of them synchronize on lock.
 */
package jp.co.talvito.BLE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.talvito.CenterManager;
import jp.co.talvito.Log;

/**
 * Singleton that also serves as the pre-Lollipop scan callback. The constructor is private, so the
 * only instance is the static one handed out by getInstance.
 */
@SuppressLint("DefaultLocale")
public final class FCLBluetoothLE implements BluetoothAdapter.LeScanCallback {

	/**
	 * Main monitor. The characteristic handlers, the connection and descriptor callbacks, the TX
	 * sender, the ack sender, the retry tasks and readData all synchronize on it, so protocol
	 * counters and txStatus change under one lock.
	 */
	private static final Object lock = new Object();

	private static Context context = null;
	private static BluetoothManager mBluetoothManager;
	private static BluetoothAdapter mBluetoothAdapter;
	private static BluetoothGatt mBluetoothGatt = null;
	private static BluetoothDevice peerDevice = null;

	/**
	 * Created eagerly. getInstance() without a context still returns null until
	 * getInstance(Context) has run once.
	 */
	private static FCLBluetoothLE instance = new FCLBluetoothLE();
	/**
	 * True from connectGatt until the attempt is abandoned or disconnect is called. It gates the
	 * reconnect retries and the failure broadcasts.
	 */
	private static boolean BLEConnectStatus = false;

	/**
	 * Both timestamps only decide when a retry-count line gets logged: sendRxAckToPeerDevice and
	 * writeCharWithRetry log once more than 5000 ms have passed since the last reset.
	 */
	public static long startTimeForRxCountForAck = 0L;
	public static long startTimeForWriteCharRetry = 0L;

	/**
	 * Scan callbacks only tryLock storeLock. Being public, code outside this class can hold it
	 * too; while anyone does, results go to the Sub stores under subStoreLock instead.
	 */
	public Lock storeLock = new ReentrantLock();
	public Lock subStoreLock = new ReentrantLock();

	/**
	 * Only getInstance(Context) uses lockContext, only connectGatt uses lockPeerDevice, and only
	 * disconnect uses the timer and GATT monitors below. None of them is lock, so they do not
	 * exclude the GATT callbacks.
	 */
	private static final Object lockContext = new Object();
	private static final Object lockPeerDevice = new Object();
	private static final Object lockReadCharTimer = new Object();
	private static final Object lockWriteCharTimer = new Object();
	private static final Object lockRequestMtuTimeoutTimer = new Object();
	private static final Object lockBluetoothGatt = new Object();

	/**
	 * Set by checkBluetoothConnectPermission when the connect permission is missing. Many entry
	 * points return at once while it is true, and nothing in this class sets it back to false.
	 */
	public static boolean isBLEMissingPermission = false;

	private FCLBluetoothLE() {

	}

	/**
	 * Only the first call, when context is still null, runs the setup; later calls ignore
	 * rcvContext and return the same instance. The stored context is used for every later
	 * broadcast and connectGatt call.
	 */
	public static FCLBluetoothLE getInstance(Context rcvContext) {
		synchronized (lockContext) {
			if (context == null) {
				context = rcvContext;

				// The adapter comes from the system BluetoothManager and is kept for the scan
				// methods and getBluetoothAdapter.
				mBluetoothManager = (BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = mBluetoothManager.getAdapter();

				BroadcastReceiver mReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Reconnects after bonding only when a handshake step asked for the bond,
						// closing a connection still open first. initStatus BONDED (set by
						// connectGatt and by the failure paths in onDescriptorWrite) suppresses
						// this reconnect.
						if (initStatus == INIT_STATUS_BONDED)
							return;
						// peerDevice stays null until connectGatt picks a device, so bond events
						// before that are ignored.
						if (peerDevice == null)
							return;
						// Only the reader's own bond change counts; another device's leaves the link alone.
						if (!peerDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)))
							return;
						String action = intent.getAction();
						if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
								.equals(action)) {
							// The permission is checked before getBondState and connectGatt
							// because on API 31+ both need BLUETOOTH_CONNECT.
							if (!checkBluetoothConnectPermission())
								return;
							// Only the transition to BONDED reconnects; BONDING and NONE events do
							// nothing.
							if (peerDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
								if (mBluetoothGatt != null)
									mBluetoothGatt.close();
								// The new connection uses autoConnect false and the shared
								// callback, and it replaces the stored handle, so the handshake
								// restarts from onConnectionStateChange.
								mBluetoothGatt = peerDevice.connectGatt(
										context, false, mGattCallback);

							}
						}
					}
				};

				// From API 34, a receiver registered at runtime must state whether it is exported;
				// NOT_EXPORTED still receives the system's bond broadcasts.
				if (Build.VERSION.SDK_INT >= 34) {// Android 14 (API Level 34)
					context.registerReceiver(mReceiver, new IntentFilter(
							BluetoothDevice.ACTION_BOND_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(mReceiver, new IntentFilter(
							BluetoothDevice.ACTION_BOND_STATE_CHANGED));
				}
				try {
					// Each pipe must be connected before its first write or read, or those calls
					// throw IOException. The context check above makes this run once.
					rxDataInputStream.connect(rxDataOutputStream);
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					txDataInputStream.connect(txDataOutputStream);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// sendReceivedDataToUserApplication()
				Timer sendReceivedDataToUserApplicationTimer = new Timer();
				// Runs every 500 ms from time 0 on its own Timer thread. It announces data that
				// stays under the 250- and 100-byte thresholds in onCharacteristicChanged, which
				// would otherwise never trigger a broadcast.
				sendReceivedDataToUserApplicationTimer.scheduleAtFixedRate(
						new TimerTask() {
							public void run() {
								if (readBytesAvailableStatic() != 0) {
									Intent intent = new Intent(
											FDC_INTENT_STR_FDC_DATA_RECEIVED);
									LocalBroadcastManager
											.getInstance(context)
											.sendBroadcast(intent);
								}
							}
						}, 0, 500);
			}
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has stored a context. onCharacteristicRead relies on
	 * it being set when it calls getInstance().disconnect().
	 */
	public static FCLBluetoothLE getInstance() {
		if (context == null)
			return null;
		return instance;
	}

	/**
	 * Filled by onServicesDiscovered and cleared on STATE_DISCONNECTED. The callbacks tell which
	 * characteristic an event belongs to by comparing against these references with equals.
	 */
	private static volatile BluetoothGattCharacteristic FCLFDCVersionConfigClientChar = null;
	private static volatile BluetoothGattCharacteristic FCLFDCVersionConfigServerChar = null;
	private static volatile BluetoothGattCharacteristic FCLFDCRxNotifChar = null;
	private static volatile BluetoothGattCharacteristic FCLFDCRxIndicationChar = null;
	private static volatile BluetoothGattCharacteristic FCLFDCTxWriteChar = null;

	/**
	 * Built from bytes 0 to 2 of the server config. Bytes 01 00 04 give 0x010004. It gates remote
	 * mode (at least 0x10001) and the stricter ack check (at least 0x10004).
	 */
	private static volatile long remote_version;

	/**
	 * Taken from the two nibbles of config byte 3, and compared against the FDC_TX_CONFIG and
	 * FDC_RX_CONFIG values below to pick the send and receive modes.
	 */
	private static volatile byte fdcTxConfig;
	private static volatile byte fdcRxConfig;

	/**
	 * Taken from the two nibbles of config byte 4. They say how many packets pass before an ack is
	 * sent or awaited.
	 */
	private static volatile byte maxTxPktCountPerAck;
	private static volatile byte maxRxPktCountPerAck;

	private static final int FDC_RX_CONFIG_INDICATION = 0;
	private static final int FDC_RX_CONFIG_NOTIFICATION = 1;
	private static final int FDC_RX_CONFIG_NOTIFICATION_ACK = 2;

	private static final int FDC_TX_CONFIG_WRITE_REQUEST = 0;
	private static final int FDC_TX_CONFIG_WRITE_CMD = 1;
	private static final int FDC_TX_CONFIG_WRITE_CMD_ACK = 2;

	/**
	 * Handshake and teardown states that route onDescriptorWrite and the bond receiver.
	 * WAIT_DISCONNECT1 and 2 belong to the teardown chain started by disconnect or by the connect
	 * timeout.
	 */
	private static final int INIT_STATUS_INIT = 0;
	private static final int INIT_STATUS_BONDING = 1;
	private static final int INIT_STATUS_BONDED = 2;
	private static final int INIT_STATUS_WAIT_RX_INDICATION_COMPLETE = 3;
	private static final int INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE = 4;
	private static final int INIT_STATUS_WAIT_READ_VERSION_CONFIG_SERVER_CHAR_COMPLETE = 5;
	private static final int INIT_STATUS_WAIT_WRITE_VERSION_CONFIG_CLIENT_CHAR_COMPLETE = 6;
	private static final int INIT_STATUS_WAIT_DISCONNECT1 = 7;
	private static final int INIT_STATUS_WAIT_DISCONNECT2 = 8;
	private static final int INIT_STATUS_FDC_CONNECTED = 100;

	/**
	 * txStatus values: TXOK allows the next send, BUSY waits for a write completion or ack, and
	 * STOP means the peer set the pause bit.
	 */
	private static final int TX_STATUS_TXOK = 1;
	private static final int TX_STATUS_BUSY = 2;
	private static final int TX_STATUS_STOP = 3;

	/**
	 * Header byte layout for the ACK modes: low 4 bits are the sequence number, 0x10 marks an ack
	 * and 0x20 asks the sender to pause. For example, 0x13 is an ack for sequence 3 and 0x33 is
	 * the same ack with pause.
	 */
	private static final int FDC_ACK_BIT = 0x10;
	private static final int FDC_PAUSE_BIT = 0x20;
	private static final int FDC_SEQ_NO_MASK = 0xf;

	private static final String FCL_FDC_SERVICE_UUID_STR = "0000fc00-b8a4-4078-874c-14efbd4b510a";
	private static final String FCL_FDC_VERSION_CONFIG_SERVER_CHAR_UUID_STR = "0000fc10-b8a4-4078-874c-14efbd4b510a";
	private static final String FCL_FDC_VERSION_CONFIG_CLIENT_CHAR_UUID_STR = "0000fc11-b8a4-4078-874c-14efbd4b510a";
	private static final String FCL_FDC_RX_NOTIFICATION_CHAR_UUID_STR = "0000fc12-b8a4-4078-874c-14efbd4b510a";
	private static final String FCL_FDC_RX_INDICATION_CHAR_UUID_STR = "0000fc13-b8a4-4078-874c-14efbd4b510a";
	private static final String FCL_FDC_TX_WRITE_CHAR_UUID_STR = "0000fc14-b8a4-4078-874c-14efbd4b510a";

	/**
	 * UUID of the standard Client Characteristic Configuration descriptor; writing it turns
	 * indications or notifications on or off at the peer.
	 */
	private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Payload of the last handshake write. The array is shared and mutable: onCharacteristicRead
	 * sets byte 7 to 0x10 or 0 according to the remote-mode decision just before it is sent.
	 */
	private static byte[] versionConfigClient = { 1, 1, 0, 0, 0, 0, 0, 0 };

	private static volatile byte initStatus = INIT_STATUS_INIT;

	/**
	 * Counts empty reads of the TX characteristic while polling for an ack. At 10, a single zero
	 * byte is written to it instead of reading again.
	 */
	private static volatile int ackWaitCount = 0;
	private static volatile byte txStatus;// writeが返ってきているかどうか
	private static volatile byte retryCount = 0;
	/**
	 * One-byte buffer reused for every RX ack; it is overwritten before each send.
	 */
	private static byte[] rxAck = { 0 };
	/**
	 * The sequence counters are bytes that grow without bound, but only their low 4 bits are ever
	 * compared. Going from 15 to 16, or overflowing from 127 to -128, still steps the masked value
	 * from 15 to 0.
	 */
	private static volatile byte txSeqNo;
	private static volatile byte rxSeqNo;
	private static volatile byte txCountForAck;
	private static volatile byte rxCountForAck;
	/**
	 * Connection retries after error statuses; it resets on STATE_CONNECTED, and the 11th
	 * consecutive error stops retrying.
	 */
	private static volatile byte bleConnRetryCount = 0;

	private static volatile boolean isOldFw = false;

	/**
	 * 20 is the payload of the default ATT MTU of 23 minus the 3-byte header. onMtuChanged
	 * replaces it with mtu - 3.
	 */
	private static volatile int pktSize = 20;

	public static volatile boolean isFDCConnected = false;
	public static volatile boolean isBLEConnected = false;
	public static volatile boolean isRemoteEnabled = false;
	public static volatile String fdcServerVersionString = "";
	public static volatile String fdcServerTxConfigString = "";
	public static volatile String fdcServerRxConfigString = "";

	private static boolean isRemoteModeRequested = false;

	public static final String FDC_INTENT_STR_UPDATESTATE = "FDCNotificationUpdateState";
	public static final String FDC_INTENT_STR_DISCOVER_PERIPHERAL = "FDCNotificationDiscoverPeripheral";
	public static final String FDC_INTENT_STR_BLE_CONNECTED = "FDCNotificationStringBLEConnected";
	public static final String FDC_INTENT_STR_BLE_DISCONNECTED = "FDCNotificationStringBLEDisconnected";
	public static final String FDC_INTENT_STR_BLE_FAIL_TO_CONNECT = "FDCNotificationStringBLEFailToConnect";
	public static final String FDC_INTENT_STR_FDC_CONNECTED = "FDCNotificationStringFDCConnected";
	public static final String FDC_INTENT_STR_FDC_DISCONNECTED = "FDCNotificationStringFDCDisonnected";
	public static final String FDC_INTENT_STR_FDC_FAIL_TO_CONNECT = "FDCNotificationStringFDCFailToConnect";
	public static final String FDC_INTENT_STR_FDC_DATA_RECEIVED = "FDCNotificationStringFDCDataReceived";

	public static final String FDC_INTENT_STR_BLE_MISSING_PERMISSION = "FDCNotificationStringBLEMissingPermission";

	/**
	 * Connection status treated as a retryable failure in onConnectionStateChange and as a cue to
	 * bond in onDescriptorWrite.
	 */
	private static final int CONN_ERROR = 133;

	/**
	 * Period of the TX send timer and delay of each RX ack retry, in ms.
	 */
	private static final long TX_TIMER_DELAY = 15;

	/**
	 * Each failed GATT read or write is retried after 100 ms, up to 20 times, so one retry chain
	 * lasts about 2 s before it gives up.
	 */
	private static final long CHAR_RETRY_DELAY = 100;
	private static final int MAX_CHAR_RETRY_COUNT = 20;
	private static int writeCharRetryCount = 0;
	private static volatile Timer writeCharTimer;
	private static int readCharRetryCount = 0;
	private static volatile Timer readCharTimer;

	/**
	 * 1 MiB per pipe. A write to a full pipe blocks until the reader drains it.
	 */
	private static final int BUF_SIZE = 1024 * 1024;

	/**
	 * RX pipe: onCharacteristicChanged writes into its output end, and readData and the
	 * availability checks read it.
	 */
	public static final PipedInputStream rxDataInputStream = new PipedInputStream(
			BUF_SIZE);
	private static final PipedOutputStream rxDataOutputStream = new PipedOutputStream();

	/**
	 * TX pipe: writeData fills it and sendTxDataToPeerDevice drains it in packet-sized pieces.
	 */
	public static final PipedInputStream txDataInputStream = new PipedInputStream(
			BUF_SIZE);
	private static final PipedOutputStream txDataOutputStream = new PipedOutputStream();

	private static final Object txStLock = new Object();

	/**
	 * writeDataFlag stops writeData from starting a second send timer once the first one is
	 * running.
	 */
	private static Timer sendTxDataToPeerDeviceTimer;
	private static volatile boolean writeDataFlag = false;

	/**
	 * Scan filters: a result is kept only if RSSI is at least filter_rssi (default -100) and, when
	 * filter_name is true, the device reports a non-null name.
	 */
	private static boolean filter_name = false;
	private static int filter_rssi = -100;

	/**
	 * Requested after connecting. If the peer grants 512, pktSize becomes 509.
	 */
	public static final int REQUEST_MTU_SIZE = 512;
	private static volatile Timer requestMtuTimeoutTimer;

	static public void setFilterName(boolean name) {
		filter_name = name;
	}

	static public void setFilterRssi(int rssi) {
		filter_rssi = rssi;
	}

	/**
	 * Appends the whole notification to the RX pipe and flushes so readers are woken. It is
	 * skipped entirely once the permission flag is set.
	 */
	private static void writeRxData(byte[] data) {
		if (isBLEMissingPermission)
			return;
		try {
			rxDataOutputStream.write(data, 0, data.length);
			rxDataOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by ACK mode to store the payload without the header byte, so the offset is 1.
	 */
	private static void writeRxData(byte[] data, int offset, int length) {
		if (isBLEMissingPermission)
			return;
		try {
			rxDataOutputStream.write(data, offset, length);
			rxDataOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Below API 31 no runtime permission applies and the method returns true. On 31+ a missing
	 * BLUETOOTH_CONNECT sets the sticky flag and broadcasts FDC_INTENT_STR_BLE_MISSING_PERMISSION
	 * each time. It reads the stored context, so getInstance(Context) must have run first.
	 */
	public static boolean checkBluetoothConnectPermission() {
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= 31) {
			ret = (ActivityCompat.checkSelfPermission(context,
					Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
			if (ret == false) {
				isBLEMissingPermission = true;
				Intent intentBle = new Intent(FDC_INTENT_STR_BLE_MISSING_PERMISSION);
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						intentBle);
			}
		}
		return ret;
	}

	/**
	 * On API 33+ the value goes in the call itself; older releases need it stored on the
	 * descriptor first. The outcome is reported later to onDescriptorWrite, which drives the next
	 * handshake step.
	 */
	@SuppressWarnings("deprecation")
	public static void writeDescriptor(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, byte[] value) {
		if (Build.VERSION.SDK_INT >= 33) {
			if (!checkBluetoothConnectPermission())
				return;
			gatt.writeDescriptor(descriptor, value);
		} else {
			descriptor.setValue(value);
			gatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Returns whether the write was queued, not whether it completed. API 33+ reports a status
	 * code compared with SUCCESS, and older releases report a boolean. Callers schedule
	 * writeCharWithRetry when it is false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean writeCharacteristic(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, byte[] value,
			int writeType) {
		boolean boolRet;
		if (Build.VERSION.SDK_INT >= 33) {
			if (!checkBluetoothConnectPermission())
				return false;
			int intRet = gatt.writeCharacteristic(characteristic, value,
					writeType);
			boolRet = (intRet == BluetoothStatusCodes.SUCCESS);
		} else {
			characteristic.setWriteType(writeType);
			characteristic.setValue(value);
			boolRet = gatt.writeCharacteristic(characteristic);
		}
		return boolRet;
	}

	/**
	 * Shared body for both platform read callbacks. It handles two characteristics: the server
	 * config read during the handshake, and the TX write characteristic polled for acks in ACK
	 * mode.
	 */
	@SuppressWarnings("deprecation")
	public static void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, byte[] data, int status) {
		synchronized (lock) {
			// A failed config read ends the attempt with disconnect; failed reads of any other
			// characteristic are ignored here.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (characteristic
						.equals(FCLFDCVersionConfigServerChar)) {
					readCharRetryCount = 0;
					if (readCharTimer != null) {
						readCharTimer.cancel();
						readCharTimer = null;
					}
					if (isBLEConnected) {
						getInstance().disconnect();
					}
				}
			} else {
				if (characteristic
						.equals(FCLFDCVersionConfigServerChar)) {
					readCharRetryCount = 0;
					if (readCharTimer != null) {
						readCharTimer.cancel();
						readCharTimer = null;
					}
					// A config value shorter than 8 bytes is dropped, so the handshake stalls
					// until the connect timeout acts.
					if (data.length < 8)
						return;
					// Big-endian 24-bit value: bytes 01 00 04 give 0x10000 + 0x0 + 0x4 = 0x10004.
					remote_version = ((data[0] & 0xff) << 16) + ((data[1] & 0xff) << 8) + (data[2] & 0xff);
					// Byte 0x21 gives RX config 1 (notification) and TX config 2 (write command
					// with ack).
					fdcRxConfig = (byte) (data[3] & 0xf);
					fdcTxConfig = (byte) (data[3] >> 4);
					// Byte 0x84 gives 4 RX packets per ack and 8 TX packets per ack.
					maxRxPktCountPerAck = (byte) (data[4] & 0xf);
					maxTxPktCountPerAck = (byte) ((data[4] & 0xff) >> 4);
					byte securityLevel = data[6];

					// Bytes 01 00 04 give "01.00.04". The strings below are shown to users, and an
					// unknown config value leaves them empty.
					fdcServerVersionString = String.format("%02x.%02x.%02x",
							data[0], data[1], data[2]);
					switch (fdcTxConfig) {
					case FDC_TX_CONFIG_WRITE_REQUEST:
						fdcServerTxConfigString = String.format(
								"%d [Write Request]", fdcTxConfig);
						break;
					case FDC_TX_CONFIG_WRITE_CMD:
						fdcServerTxConfigString = String.format(
								"%d [Write Command]", fdcTxConfig);
						break;
					case FDC_TX_CONFIG_WRITE_CMD_ACK:
						fdcServerTxConfigString = String.format(
								"%d [Write Command (ACK)]", fdcTxConfig);
						break;
					default:
						fdcServerTxConfigString = "";
						break;
					}

					switch (fdcRxConfig) {
					case FDC_RX_CONFIG_INDICATION:
						fdcServerRxConfigString = String.format(
								"%d [Indication]", fdcRxConfig);
						break;
					case FDC_RX_CONFIG_NOTIFICATION:
						fdcServerRxConfigString = String.format(
								"%d [Notification]", fdcRxConfig);
						break;
					case FDC_RX_CONFIG_NOTIFICATION_ACK:
						fdcServerRxConfigString = String.format(
								"%d [Notification (ACK)]", fdcRxConfig);
						break;
					default:
						fdcServerRxConfigString = "";
						break;
					}
					// Remote mode needs both a peer at version 0x10001 or later and a request for
					// it; the choice reaches the peer through byte 7 of versionConfigClient.
					if (remote_version >= 0x10001
							&& isRemoteModeRequested == true) {
						isRemoteEnabled = true;
						versionConfigClient[7] = 0x10;
					} else {
						isRemoteEnabled = false;
						versionConfigClient[7] = 0x0;
					}

					// At security level 1, indications are enabled at once without checking the
					// bond. Otherwise the indication characteristic is optional. When it is
					// present and the device is unbonded, bonding runs first, and the bond
					// receiver later reconnects GATT. When it is absent, the handshake goes on
					// with enabling notification.
					if (securityLevel == 1) {
						// initStatus is set before the descriptor write so that onDescriptorWrite
						// treats its result as the indication step.
						initStatus = INIT_STATUS_WAIT_RX_INDICATION_COMPLETE;
						retryCount = 0;
						if (!checkBluetoothConnectPermission())
							return;
						// setCharacteristicNotification only enables local delivery of values; the
						// descriptor write is what asks the peer to start sending them.
						gatt.setCharacteristicNotification(
								FCLFDCRxIndicationChar, true);
						BluetoothGattDescriptor descriptor = FCLFDCRxIndicationChar
								.getDescriptor(UUID
										.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						writeDescriptor(gatt, descriptor,
								BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					} else {
						if (FCLFDCRxIndicationChar != null) {
							initStatus = INIT_STATUS_WAIT_RX_INDICATION_COMPLETE;
							retryCount = 0;
							if (peerDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
								gatt.setCharacteristicNotification(
										FCLFDCRxIndicationChar, true);
								BluetoothGattDescriptor descriptor = FCLFDCRxIndicationChar
										.getDescriptor(UUID
												.fromString(CLIENT_CHARACTERISTIC_CONFIG));
								writeDescriptor(
										gatt,
										descriptor,
										BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							} else {
								// initStatus stays WAIT_RX_INDICATION_COMPLETE, not BONDED, so the
								// bond receiver reconnects once bonding finishes and the handshake
								// starts over.
								peerDevice.createBond();
							}
						} else {
							initStatus = INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE;
							retryCount = 0;
							gatt.setCharacteristicNotification(
									FCLFDCRxNotifChar, true);
							BluetoothGattDescriptor descriptor = FCLFDCRxNotifChar
									.getDescriptor(UUID
											.fromString(CLIENT_CHARACTERISTIC_CONFIG));
							writeDescriptor(gatt, descriptor,
									BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						}
					}
				} else if (characteristic
						.equals(FCLFDCTxWriteChar)) {
					// Reads of the TX characteristic are ack polls. Each answer cancels the
					// pending read retry before it is examined.
					readCharRetryCount = 0;
					if (readCharTimer != null) {
						readCharTimer.cancel();
						readCharTimer = null;
					}

					if (data.length > 0) {
						// While paused, the characteristic is re-read until the peer clears the
						// pause bit, and only then is sending allowed again.
						if (txStatus == TX_STATUS_STOP) {
							if ((FDC_PAUSE_BIT & data[0]) != 0) {
								Log.info("PAUSE!!!!!");

								boolean ret = mBluetoothGatt
										.readCharacteristic(FCLFDCTxWriteChar);
								if (!ret)
									readCharWithRetry(FCLFDCTxWriteChar);
							} else {
								txStatus = TX_STATUS_TXOK;
							}

						} else {
							if ((FDC_ACK_BIT & data[0]) != 0) {
								// The ack carries the last sequence the peer took, so it should
								// equal txSeqNo - 1. With txSeqNo 8, header 0x17 gives (0x17 + 1)
								// & 0xf = 8 and passes. Peers below 0x10004 may also send txSeqNo
								// itself. Any other value disconnects.
								if (((FDC_SEQ_NO_MASK & (data[0] + 1)) != (FDC_SEQ_NO_MASK & txSeqNo))
										&& (remote_version >= 0x10004 || ((FDC_SEQ_NO_MASK & (data[0] + 0)) != (FDC_SEQ_NO_MASK & txSeqNo)))) {
									mBluetoothGatt.disconnect();
								} else {
									ackWaitCount = 0;
								}

								// A pause bit on an ack switches to STOP and keeps polling;
								// otherwise the next packet may go.
								if ((FDC_PAUSE_BIT & data[0]) != 0) {
									System.out.println("PAUSE!!!!!");
									txStatus = TX_STATUS_STOP;
									boolean ret = mBluetoothGatt
											.readCharacteristic(FCLFDCTxWriteChar);
									if (!ret)
										readCharWithRetry(FCLFDCTxWriteChar);
								} else {
									txStatus = TX_STATUS_TXOK;
								}
							} else {
								// No ack bit yet, so poll again at once, falling back to the 100
								// ms retry if the read is not queued.
								boolean ret = mBluetoothGatt
										.readCharacteristic(FCLFDCTxWriteChar);
								if (!ret)
									readCharWithRetry(FCLFDCTxWriteChar);
							}
						}
					} else {
						// An empty value counts toward 10. On the 10th, a single zero byte is
						// written without response instead of reading, and the count restarts.
						ackWaitCount++;
						Log.info("onCharRead : " + ackWaitCount);
						if (ackWaitCount >= 10) {
							byte[] buf = { 0 };
							ackWaitCount = 0;
							boolean ret = writeCharacteristic(mBluetoothGatt, FCLFDCTxWriteChar, buf, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							if (!ret)
								writeCharWithRetry(FCLFDCTxWriteChar, buf,BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						} else {
							boolean ret = mBluetoothGatt
									.readCharacteristic(FCLFDCTxWriteChar);
							if (!ret)
								readCharWithRetry(FCLFDCTxWriteChar);
						}
					}
				}
			}
		}
	}

	/**
	 * Shared body for both platform change callbacks. Data from the notification characteristic is
	 * handled per RX config, and data from the indication characteristic goes straight to the RX
	 * pipe.
	 */
	@SuppressWarnings("deprecation")
	public static void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, byte[] data) {
		synchronized (lock) {
			if (characteristic
					.equals(FCLFDCRxNotifChar)) {
				// Plain notification mode stores every non-empty value; indication mode (0) never
				// matches here, so notifications are dropped in that mode.
				switch (fdcRxConfig) {
				case FDC_RX_CONFIG_NOTIFICATION:
					if (data.length > 0) {
						writeRxData(data);
						// Broadcasts only once more than 250 bytes are waiting; smaller amounts
						// are announced by the 500 ms poll.
						if (readBytesAvailableStatic() > 250) {
							Intent intent = new Intent(
									FDC_INTENT_STR_FDC_DATA_RECEIVED);
							LocalBroadcastManager
									.getInstance(context)
									.sendBroadcast(intent);
						}
					}
					break;
				case FDC_RX_CONFIG_NOTIFICATION_ACK:
					byte header;
					if (data.length != 0) {// ACK on Notification
						// Needs a header plus at least one payload byte; shorter values are
						// dropped.
						if (data.length > 1) {// Error avoidance
							header = data[0];
							Log.debug("SeqNo:" + header);
							// Only the expected sequence is stored. With rxSeqNo 5, header 0x05 is
							// kept and advances it to 6, while a repeated 0x04 is dropped and
							// counts for nothing.
							if ((header & FDC_SEQ_NO_MASK) == (rxSeqNo & FDC_SEQ_NO_MASK)) {
								writeRxData(data, 1, data.length - 1);
								if (readBytesAvailableStatic() > 250) {
									Intent intent = new Intent(
											FDC_INTENT_STR_FDC_DATA_RECEIVED);
									LocalBroadcastManager.getInstance(context)
											.sendBroadcast(intent);
								}
								rxSeqNo++;
								rxCountForAck++;
								// After maxRxPktCountPerAck accepted packets, the ack names the
								// last sequence taken. With 4 per ack and sequences 0 to 3, the
								// ack byte is 0x13.
								if (rxCountForAck >= maxRxPktCountPerAck) {
									header &= FDC_SEQ_NO_MASK;
									header |= FDC_ACK_BIT;
									rxAck[0] = header;
									sendRxAckToPeerDevice();
								}
							}
						}
					}
					break;
				}
			} else if (characteristic
					.equals(FCLFDCRxIndicationChar)) {
				// Indications carry no header and are stored whole. The broadcast threshold here
				// is 100 bytes.
				if (data.length > 0) {
					writeRxData(data);
					if (readBytesAvailableStatic() > 100) {
						Intent intent = new Intent(
								FDC_INTENT_STR_FDC_DATA_RECEIVED);
						LocalBroadcastManager.getInstance(context)
								.sendBroadcast(intent);
					}
				}
			}
		}
	}

	/** Connects GATT to the reader again after 250 ms: a retry after a lost or failed link. */
	private static void reconnectGattLater() {
		// A fresh Timer per call; the new handle replaces mBluetoothGatt, and the callback reruns
		// the handshake.
		Timer retryConnectTimer = new Timer();
		retryConnectTimer.schedule(new TimerTask() {
			public void run() {
				if (!checkBluetoothConnectPermission())
					return;
				mBluetoothGatt = peerDevice.connectGatt(context, false, mGattCallback);
			}
		}, 250);
	}

	private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		// * {@code newState} can be one of {@link BluetoothProfile#STATE_CONNECTED}
		// * or {@link BluetoothProfile#STATE_DISCONNECTED}

		@SuppressLint("NewApi")
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Error statuses are handled before newState, and the 133 and local-terminate branches
			// return without reaching the switch.
			super.onConnectionStateChange(gatt, status, newState);

			Log.debug("status =  " + status + " newState = " + newState);

			synchronized (lock) {
				// Status 133 closes the handle, which ends the FDC link, and, while a connection is
				// wanted, reconnects after 250 ms with a new handshake. bleConnRetryCount++ < 10
				// allows 10 retries before reporting disconnection. The count resets on
				// STATE_CONNECTED.
				if (status == CONN_ERROR) {
					if (!checkBluetoothConnectPermission())
						return;
					Log.debug("CONN_ERROR : mBluetoothGatt.close();");
					mBluetoothGatt.close();
					isFDCConnected = false;
					if (BLEConnectStatus) {
						// The post-increment compares the old value: counts 0 to 9 retry, and the
						// 11th consecutive error reports disconnection.
						if (bleConnRetryCount++ < 10) {
							reconnectGattLater();
						} else {
							BLEConnectStatus = false;
							// 切断を通知
							Intent intentBle = new Intent(
									FDC_INTENT_STR_BLE_DISCONNECTED);
							LocalBroadcastManager.getInstance(context)
									.sendBroadcast(intentBle);
						}
					}
					return;
				} else if (status == BluetoothGatt.GATT_FAILURE) {
					// Retried like 133 while a connection is wanted; otherwise, or once the
					// retries are used up, the state change is handled below.
					if (BLEConnectStatus && bleConnRetryCount++ < 10) {
						mBluetoothGatt.close();
						isFDCConnected = false;
						reconnectGattLater();
						return;
					}
				} else if (status == GATT_CONN_TERMINATE_LOCAL_HOST) {
					Log.debug("GATT_CONN_TERMINATE_LOCAL_HOST : mBluetoothGatt.close();");
					mBluetoothGatt.close();
					isFDCConnected = false;
					if (BLEConnectStatus) {
						if (bleConnRetryCount++ < 10) {
							System.out.println("retry connectGatt RetryCount = "
									+ bleConnRetryCount);
							Timer retryConnectTimer = new Timer();
							retryConnectTimer.schedule(new TimerTask() {
								public void run() {
									mBluetoothGatt = peerDevice.connectGatt(
											context, false, mGattCallback);
								}
							}, 250);
						} else {
							BLEConnectStatus = false;
							// 切断を通知
							Intent intentBle = new Intent(
									FDC_INTENT_STR_BLE_DISCONNECTED);
							LocalBroadcastManager.getInstance(context)
									.sendBroadcast(intentBle);
						}
					}
					return;
				}
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					System.out.println("status =  STATE_CONNECTED");
					// Adopts the handle from the callback, since a reconnect may have produced a
					// new one.
					mBluetoothGatt = gatt;
					if (mBluetoothGatt != null) {
						System.out.println("STATE_CONNECTED");
						bleConnRetryCount = 0;
						// Packets stay at 20 bytes until onMtuChanged reports a larger MTU.
						pktSize = 20;
						isBLEConnected = true;
						if (Build.VERSION.SDK_INT >= 21) {
							// requestMtu waits 1500 ms after connecting. If it is not queued,
							// services are discovered directly; otherwise a 10 s timer discovers
							// services in case onMtuChanged never arrives.
							Timer requestMtuTimer = new Timer();
							requestMtuTimer.schedule(new TimerTask() {
								public void run() {
									if (mBluetoothGatt != null) {
										if (!checkBluetoothConnectPermission())
											return;
										if (!mBluetoothGatt.requestMtu(REQUEST_MTU_SIZE)) {
											mBluetoothGatt.discoverServices();
										} else {
											requestMtuTimeoutTimer = new Timer();
											requestMtuTimeoutTimer.schedule(
													new TimerTask() {
														public void run() {
															if (!checkBluetoothConnectPermission())
																return;
															if (mBluetoothGatt != null) {
																mBluetoothGatt
																		.discoverServices();
															}
														}
													}, 10000);
										}
									}
								}
							}, 1500);
						} else {
							mBluetoothGatt.discoverServices();
						}
					} else {
						// With no handle, this waits 250 ms, then either reconnects or, if a
						// handle appeared, runs the same MTU-then-discover sequence with a 6500 ms
						// fallback.
						Timer retryDiscoverServiceTimer = new Timer();
						retryDiscoverServiceTimer.schedule(new TimerTask() {
							public void run() {
								if (mBluetoothGatt == null) {
									if (!checkBluetoothConnectPermission())
										return;
									mBluetoothGatt = peerDevice.connectGatt(
											context, false, mGattCallback);
								} else {
									pktSize = 20;
									isBLEConnected = true;
									if (Build.VERSION.SDK_INT >= 21) {
										Timer requestMtuTimer = new Timer();
										requestMtuTimer.schedule(
												new TimerTask() {
													public void run() {
														if (mBluetoothGatt != null
																&& !checkBluetoothConnectPermission())
															return;
														if (mBluetoothGatt != null) {
															if (!mBluetoothGatt
																	.requestMtu(REQUEST_MTU_SIZE)) {
																android.util.Log.d("requestMtu",
																		"false");
																mBluetoothGatt
																		.discoverServices();
															} else {
																android.util.Log.d("requestMtu",
																		"true");
																// FDCMtuTimeout
																requestMtuTimeoutTimer = new Timer();
																requestMtuTimeoutTimer
																		.schedule(
																				new TimerTask() {
																					public void run() {
																						if (!checkBluetoothConnectPermission())
																							return;
																						mBluetoothGatt
																								.discoverServices();
																					}
																				},
																				6500);
															}
														}
													}
												}, 1500);
									} else {
										mBluetoothGatt.discoverServices();
									}
								}
							}
						}, 250);
					}
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					System.out.println("STATE_DISCONNECTED");
					// Every pending retry and timeout timer is cancelled so none of them fires on
					// the handle closed below.
					if (readCharTimer != null) {
						readCharTimer.cancel();
						readCharTimer = null;
					}

					if (writeCharTimer != null) {
						writeCharTimer.cancel();
						writeCharTimer = null;
					}

					if (requestMtuTimeoutTimer != null) {
						requestMtuTimeoutTimer.cancel();
						requestMtuTimeoutTimer = null;
					}

					if (connectTimeoutTimer != null) {
						connectTimeoutTimer.cancel();
						connectTimeoutTimer = null;
					}

					// If the handle was already dropped, for example by the bonding path in
					// onDescriptorWrite, the broadcasts and state reset below are skipped.
					if (mBluetoothGatt == null)
						break;

					// Calls BluetoothGatt's non-public refresh method by reflection before closing
					// the handle.
					refreshDeviceCache(mBluetoothGatt);

					Log.debug("STATE_DISCONNECTED : mBluetoothGatt.close();");
					mBluetoothGatt.close();
					mBluetoothGatt = null;

					if (isBLEConnected == true) {
						// 切断を通知
						Intent intentBle = new Intent(
								FDC_INTENT_STR_BLE_DISCONNECTED);
						LocalBroadcastManager.getInstance(context)
								.sendBroadcast(intentBle);
					}

					// BLE接続失敗通知
					if (isFDCConnected == false && BLEConnectStatus == true) {
						Intent intentBle = new Intent(
								FDC_INTENT_STR_FDC_FAIL_TO_CONNECT);
						LocalBroadcastManager.getInstance(context)
								.sendBroadcast(intentBle);
						BLEConnectStatus = false;
					}

					if (isFDCConnected) {
						// 切断を通知
						Intent intentFdc = new Intent(
								FDC_INTENT_STR_FDC_DISCONNECTED);
						LocalBroadcastManager.getInstance(context)
								.sendBroadcast(intentFdc);
					}

					// All public status and characteristic references are cleared;
					// onServicesDiscovered fills the references again on the next connection.
					isFDCConnected = false;
					isBLEConnected = false;
					isRemoteEnabled = false;
					fdcServerVersionString = "";
					fdcServerTxConfigString = "";
					fdcServerRxConfigString = "";

					FCLFDCVersionConfigClientChar = null;
					FCLFDCVersionConfigServerChar = null;
					FCLFDCRxNotifChar = null;
					FCLFDCRxIndicationChar = null;
					FCLFDCTxWriteChar = null;
					break;
				default:
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			if (requestMtuTimeoutTimer != null) {
				requestMtuTimeoutTimer.cancel();
				requestMtuTimeoutTimer = null;
			}

			if (!isFDCConnected) {
				pktSize = mtu - 3;
				if (!checkBluetoothConnectPermission())
					return;
				gatt.discoverServices();
			} else {
				Log.info("Mtu changed during FDC connection! Skipped discoverServices().");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			System.out.println("onServicesDiscovered status = " + status);

			synchronized (lock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// The indication characteristic is optional, so it is cleared before the scan;
					// without that, a stale value could steer onCharacteristicRead to bond or
					// enable indications.
					FCLFDCRxIndicationChar = null;
					List<BluetoothGattService> gattServiceList = gatt
							.getServices();
					for (BluetoothGattService service : gattServiceList) {
						// UUID.toString yields lowercase text, which matches the lowercase
						// constants.
						if (service.getUuid().toString()
								.equals(FCL_FDC_SERVICE_UUID_STR)) {
							List<BluetoothGattCharacteristic> characteristicList = service
									.getCharacteristics();
							for (BluetoothGattCharacteristic characteristicItem : characteristicList) {
								System.out.println(characteristicItem.getUuid()
										.toString());
								if (characteristicItem
										.getUuid()
										.toString()
										.equals(FCL_FDC_VERSION_CONFIG_SERVER_CHAR_UUID_STR)) {
									FCLFDCVersionConfigServerChar = characteristicItem;
									android.util.Log.d("Server Config",
											FCLFDCVersionConfigServerChar
													.toString());
								} else if (characteristicItem
										.getUuid()
										.toString()
										.equals(FCL_FDC_VERSION_CONFIG_CLIENT_CHAR_UUID_STR)) {
									FCLFDCVersionConfigClientChar = characteristicItem;
								} else if (characteristicItem
										.getUuid()
										.toString()
										.equals(FCL_FDC_RX_NOTIFICATION_CHAR_UUID_STR)) {
									FCLFDCRxNotifChar = characteristicItem;
								} else if (characteristicItem
										.getUuid()
										.toString()
										.equals(FCL_FDC_RX_INDICATION_CHAR_UUID_STR)) {
									FCLFDCRxIndicationChar = characteristicItem;
								} else if (characteristicItem
										.getUuid()
										.toString()
										.equals(FCL_FDC_TX_WRITE_CHAR_UUID_STR)) {
									FCLFDCTxWriteChar = characteristicItem;
								}
							}
						}
					}
				}
				// The handshake goes on only if the server config characteristic was found;
				// otherwise nothing more happens until the connect timeout.
				if (FCLFDCVersionConfigServerChar != null) {
					if (!checkBluetoothConnectPermission())
						return;
					// In old-firmware mode an unbonded peer is bonded first, after 1 s; initStatus
					// BONDING lets the bond receiver reconnect afterwards, and the read happens on
					// that new connection.
					if (isOldFw && peerDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
						initStatus = INIT_STATUS_BONDING;
						Timer createBondDelayTimer = new Timer();
						createBondDelayTimer.schedule(new TimerTask() {
							public void run() {
								if (!checkBluetoothConnectPermission())
									return;
								peerDevice.createBond();
							}
						}, 1000);
					} else {
						initStatus = INIT_STATUS_WAIT_READ_VERSION_CONFIG_SERVER_CHAR_COMPLETE;
						// Even the first read goes through the 100 ms retry timer rather than a
						// direct readCharacteristic call.
						readCharWithRetry(FCLFDCVersionConfigServerChar);
					}
				}
			}
		}

		@TargetApi(33)
		@SuppressLint("NewApi")
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value,
				int status) {
			super.onCharacteristicRead(gatt, characteristic, value, status);
			// Acts only on API 33+, where the value arrives as a parameter; the deprecated
			// overload below serves older releases, so each read is processed by one path.
			if (Build.VERSION.SDK_INT >= 33) {
				FCLBluetoothLE.onCharacteristicRead(gatt, characteristic, value, status);
			}
		}

		@TargetApi(33)
		@SuppressLint("NewApi")
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value) {
			super.onCharacteristicChanged(gatt, characteristic, value);
			if (Build.VERSION.SDK_INT >= 33) {
				FCLBluetoothLE.onCharacteristicChanged(gatt, characteristic, value);
			}
		}

		@SuppressWarnings("deprecation")
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			super.onCharacteristicRead(gatt, characteristic, status);
			if (Build.VERSION.SDK_INT < 33) {
				// Before API 33 the value is taken from the characteristic object itself.
				FCLBluetoothLE.onCharacteristicRead(gatt, characteristic,
						characteristic.getValue(), status);
			}
		}

		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			if (Build.VERSION.SDK_INT < 33) {
				FCLBluetoothLE.onCharacteristicChanged(gatt, characteristic,
						characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			synchronized (lock) {
				// Completion of the client config write finishes the handshake: sequence counters
				// and TX state are reset and the connect timeout is cancelled before FDC_CONNECTED
				// is broadcast.
				if (characteristic.equals(FCLFDCVersionConfigClientChar)) {
					System.out.println("FDC CONNECT!!!");
					writeCharRetryCount = 0;
					Log.info("writeCharRetryCount Measurement Start");
					startTimeForWriteCharRetry = System.currentTimeMillis();
					if (writeCharTimer != null) {
						writeCharTimer.cancel();
						writeCharTimer = null;
					}
					if (connectTimeoutTimer != null) {
						connectTimeoutTimer.cancel();
						connectTimeoutTimer = null;
					}

					isFDCConnected = true;
					txSeqNo = 0;
					txCountForAck = 0;
					txStatus = TX_STATUS_TXOK;
					rxSeqNo = 0;
					rxCountForAck = 0;
					Log.info("rxCountForAck Measurement Start");
					startTimeForRxCountForAck = System.currentTimeMillis();
					// FDC接続完了を通知
					initStatus = INIT_STATUS_FDC_CONNECTED;
					Intent intent = new Intent(FDC_INTENT_STR_FDC_CONNECTED);
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intent);
				} else if (characteristic.equals(FCLFDCTxWriteChar)) {
					writeCharRetryCount = 0;
					Log.info("writeCharRetryCount Measurement Start");
					startTimeForWriteCharRetry = System.currentTimeMillis();
					if (writeCharTimer != null) {
						writeCharTimer.cancel();
						writeCharTimer = null;
					}
					if (fdcTxConfig == FDC_TX_CONFIG_WRITE_CMD_ACK) {
						txCountForAck++;
						if (txCountForAck >= maxTxPktCountPerAck) {
							txStatus = TX_STATUS_BUSY;
							txCountForAck = 0;
							if (!checkBluetoothConnectPermission())
								return;
							Log.debug("onCharacteristicWrite : readChar:TxWrite");
							boolean ret = mBluetoothGatt
									.readCharacteristic(FCLFDCTxWriteChar);
							if (!ret)
								readCharWithRetry(FCLFDCTxWriteChar);
						} else {
							txStatus = TX_STATUS_TXOK;
						}
					} else {
						txStatus = TX_STATUS_TXOK;
					}

				} else if (characteristic.equals(FCLFDCRxNotifChar)) {
					writeCharRetryCount = 0;
					Log.info("writeCharRetryCount Measurement Start");
					startTimeForWriteCharRetry = System.currentTimeMillis();
					if (writeCharTimer != null) {
						writeCharTimer.cancel();
						writeCharTimer = null;
					}
					txStatus = TX_STATUS_TXOK;
				}
			}
		}

		// Descriptor results advance the state machine in initStatus: indication, then
		// notification, then the client config write; or, for teardown, disable notification, then
		// indication, then disconnect.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);

			synchronized (lock) {
				if (initStatus == INIT_STATUS_WAIT_RX_INDICATION_COMPLETE) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						initStatus = INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE;
						retryCount = 0;
						if (!checkBluetoothConnectPermission())
							return;
						gatt.setCharacteristicNotification(
								FCLFDCRxNotifChar, true);
						BluetoothGattDescriptor FCLFDCRxNotifCharDescriptor = FCLFDCRxNotifChar
								.getDescriptor(UUID
										.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						writeDescriptor(gatt,
								FCLFDCRxNotifCharDescriptor,
								BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					} else if (status == CONN_ERROR) {
						initStatus = INIT_STATUS_BONDED;
						peerDevice.createBond();
					} else if (retryCount++ < 2) {
						initStatus = INIT_STATUS_WAIT_RX_INDICATION_COMPLETE;
						gatt.setCharacteristicNotification(
								FCLFDCRxIndicationChar, true);
						BluetoothGattDescriptor FCLFDCRxIndicationCharDescriptor = FCLFDCRxIndicationChar
								.getDescriptor(UUID
										.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						writeDescriptor(gatt,
								FCLFDCRxIndicationCharDescriptor,
								BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					} else {
						initStatus = INIT_STATUS_BONDED;
						peerDevice.createBond();
					}
				} else if (initStatus == INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						initStatus = INIT_STATUS_WAIT_WRITE_VERSION_CONFIG_CLIENT_CHAR_COMPLETE;
						// Sends the client config with write-with-response so that
						// onCharacteristicWrite fires and completes the handshake.
						writeCharacteristic(gatt,
								FCLFDCVersionConfigClientChar,
								versionConfigClient,
								BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					} else if (retryCount++ < 2) {
						initStatus = INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE;
						gatt.setCharacteristicNotification(
								FCLFDCRxNotifChar, true);
						BluetoothGattDescriptor FCLFDCRxNotifCharDescriptor = FCLFDCRxNotifChar
								.getDescriptor(UUID
										.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						writeDescriptor(gatt,
								FCLFDCRxNotifCharDescriptor,
								BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					} else {
						// Unlike the indication path, BONDING lets the bond receiver reconnect
						// GATT once bonding completes. This connection is closed first.
						initStatus = INIT_STATUS_BONDING;
						gatt.close();
						mBluetoothGatt = null;
						peerDevice.createBond();
					}
				} else if (initStatus == INIT_STATUS_WAIT_DISCONNECT1) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						if (FCLFDCRxIndicationChar != null) {
							initStatus = INIT_STATUS_WAIT_DISCONNECT2;
							mBluetoothGatt.setCharacteristicNotification(
									FCLFDCRxIndicationChar, false);
							BluetoothGattDescriptor FCLFDCRxIndicationCharDescriptor = FCLFDCRxIndicationChar
									.getDescriptor(UUID
											.fromString(CLIENT_CHARACTERISTIC_CONFIG));
							writeDescriptor(gatt,
									FCLFDCRxIndicationCharDescriptor,
									BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						} else {
							mBluetoothGatt.disconnect();
						}
					} else {
						if (FCLFDCRxNotifChar != null) {
							initStatus = INIT_STATUS_WAIT_DISCONNECT1;
							mBluetoothGatt.setCharacteristicNotification(
									FCLFDCRxNotifChar, false);
							BluetoothGattDescriptor FCLFDCRxNotifCharDescriptor = FCLFDCRxNotifChar
									.getDescriptor(UUID
											.fromString(CLIENT_CHARACTERISTIC_CONFIG));
							writeDescriptor(gatt,
									FCLFDCRxNotifCharDescriptor,
									BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						}
					}
				} else if (initStatus == INIT_STATUS_WAIT_DISCONNECT2) {
					// Second teardown step. Success disconnects, and STATE_DISCONNECTED then
					// closes the handle and resets state.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						mBluetoothGatt.disconnect();
					} else {
						if (FCLFDCRxIndicationChar != null) {
							initStatus = INIT_STATUS_WAIT_DISCONNECT2;
							mBluetoothGatt.setCharacteristicNotification(
									FCLFDCRxIndicationChar, false);
							BluetoothGattDescriptor FCLFDCRxIndicationCharDescriptor = FCLFDCRxIndicationChar
									.getDescriptor(UUID
											.fromString(CLIENT_CHARACTERISTIC_CONFIG));
							writeDescriptor(gatt,
									FCLFDCRxIndicationCharDescriptor,
									BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						}
					}
				}
			}
		}

		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}
	};

	/**
	 * Reads TX pipe availability under txStLock; an IOException yields 0, which means nothing to
	 * send.
	 */
	private static int readTxBytesAvailableStatic() {
		int length = 0;
		synchronized (txStLock) {
			try {
				length = txDataInputStream.available();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return length;
	}

	/**
	 * Called every 15 ms by the send timer and sends at most one packet per call. txStatus BUSY
	 * holds further packets until onCharacteristicWrite or an ack frees TX.
	 */
	private static void sendTxDataToPeerDevice() {
		if (isBLEMissingPermission)
			return;
		synchronized (lock) {
			synchronized (txStLock) {
				int length;
				switch (fdcTxConfig) {
				case FDC_TX_CONFIG_WRITE_REQUEST:
					if (txStatus != TX_STATUS_BUSY
							&& (length = readTxBytesAvailableStatic()) != 0) {
						// A packet is capped at pktSize: with 1000 bytes queued and pktSize 509,
						// this call sends 509 and the next sends 491.
						if (length > pktSize) {
							length = pktSize;
						}
						byte[] buf = new byte[length];

						try {
							int ret = txDataInputStream
									.read(buf, 0, length);
							if(ret<0){
								android.util.Log.d("FDC_TX_CONFIG_WRITE_REQ","read ret:"+Integer.toString(ret));					
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						txStatus = TX_STATUS_BUSY;
						if (FCLFDCTxWriteChar != null) {
							boolean ret = writeCharacteristic(
									mBluetoothGatt,
									FCLFDCTxWriteChar,
									buf,
									BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
							if (!ret)
								writeCharWithRetry(
										FCLFDCTxWriteChar, buf,
										BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						}
					}
					break;
				// Same chunking as write request, but written without response.
				// onCharacteristicWrite still resets txStatus.
				case FDC_TX_CONFIG_WRITE_CMD: {
					if (txStatus == TX_STATUS_BUSY
							|| (length = readTxBytesAvailableStatic()) == 0)
						break;
					if (length > pktSize) {
						length = pktSize;
					}
					byte[] buf = new byte[length];
					// buf にTXバッファを全部突っ込んで書き込む
					// 実装上、1回で全部バッファに突っ込まないと他のスレッドに状態を書き換えられる
					try {
						int ret = txDataInputStream
								.read(buf, 0, length);
						if(ret<0){
							android.util.Log.d("FDC_TX_CONFIG_WRITE_CMD","read ret:"+Integer.toString(ret));					
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					txStatus = TX_STATUS_BUSY;
					boolean ret = writeCharacteristic(mBluetoothGatt,
							FCLFDCTxWriteChar, buf,
							BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					if (!ret)
						writeCharWithRetry(FCLFDCTxWriteChar, buf,
								BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					break;
				}
				case FDC_TX_CONFIG_WRITE_CMD_ACK: {
					// STOP blocks sending here as well, because the peer asked to pause.
					if (txStatus == TX_STATUS_BUSY
							|| txStatus == TX_STATUS_STOP
							|| (length = readTxBytesAvailableStatic()) == 0) {
						break;
					}
					// One byte is kept for the header: with pktSize 20, each packet holds 19 data
					// bytes after its sequence byte.
					if (length > pktSize - 1) {
						length = pktSize - 1;
					}
					byte[] packet = new byte[length + 1];
					// The header holds the low 4 bits of txSeqNo before the increment: the 17th
					// packet since connecting has counter 16, so its header is 0.
					packet[0] = (byte) (FDC_SEQ_NO_MASK & txSeqNo++);
					// buf にTXバッファを全部突っ込んで書き込む
					// 実装上、1回で全部バッファに突っ込まないと他のスレッドに状態を書き換えられる
					try {
						int ret = txDataInputStream
								.read(packet, 1, length);
						if(ret<0){
							android.util.Log.d("FDC_TX_CONF_WT_CMD_ACK","read ret:"+Integer.toString(ret));					
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					txStatus = TX_STATUS_BUSY;
					boolean ret = writeCharacteristic(mBluetoothGatt,
							FCLFDCTxWriteChar, packet,
							BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					if (!ret)
						writeCharWithRetry(FCLFDCTxWriteChar, packet,
								BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					break;
				}
				}
			}
		}
	}

	/**
	 * Sends the ack held in rxAck through the notification characteristic, which is also the RX
	 * data characteristic.
	 */
	private static void sendRxAckToPeerDevice() {
		if (isBLEMissingPermission)
			return;
		synchronized (lock) {
			if (System.currentTimeMillis() - startTimeForRxCountForAck > 5000)
				Log.info("FDC:sendRxAckToPeerDevice : RetryCount = "
						+ rxCountForAck);

			// While TX is busy or paused, the ack is retried every 15 ms on a fresh timer, so it
			// never overlaps a data write. Each timer ends after its one run.
			if (txStatus == TX_STATUS_BUSY || txStatus == TX_STATUS_STOP) {
				Timer sendRxAckTimer = new Timer();
				sendRxAckTimer.schedule(new TimerTask() {
					public void run() {
						sendRxAckTimer.cancel();
						sendRxAckToPeerDevice();
					}
				}, TX_TIMER_DELAY); // ms 15
			} else {
				// The ack counts as a write, so TX stays BUSY until its write completes in
				// onCharacteristicWrite; rxCountForAck restarts for the next group.
				txStatus = TX_STATUS_BUSY;
				rxCountForAck = 0;
				Log.info("rxCountForAck Measurement Start");
				startTimeForRxCountForAck = System.currentTimeMillis();
				boolean ret = writeCharacteristic(mBluetoothGatt,
						FCLFDCRxNotifChar, rxAck,
						BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				if (!ret)
					writeCharWithRetry(FCLFDCRxNotifChar, rxAck,
							BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			}
		}
	}

	/**
	 * One delayed attempt to repeat a failed write; if that attempt is not queued either,
	 * writeCharWithRetry schedules another.
	 */
	static class WriteCharTimerTask extends TimerTask {

		BluetoothGattCharacteristic execChar = null;
		byte[] value = null;
		int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

		@Override
		public void run() {
			if (isBLEMissingPermission)
				return;
			// Runs under lock, as the GATT callbacks that reset the count and TX status do.
			synchronized (lock) {
				// writeCharRetryCount is shared and is reset only on completion or after 20
				// attempts. After 20 the packet is dropped and TX is freed so sending continues.
				if (writeCharRetryCount < MAX_CHAR_RETRY_COUNT) {
					writeCharRetryCount++;
					if (mBluetoothGatt != null) {
						boolean ret = writeCharacteristic(
								mBluetoothGatt, execChar,
								value, writeType);
						if (!ret)
							writeCharWithRetry(execChar, value,
									writeType);
					}
				} else {
					Log.info("FDC:writeCharWithRetry : Write Char Fail");
					Log.info("writeCharRetryCount Measurement Start");
					startTimeForWriteCharRetry = System.currentTimeMillis();
					writeCharRetryCount = 0;
					txStatus = TX_STATUS_TXOK;
				}
			}
		}
	}

	/**
	 * Only one write retry is pending at a time: a new call cancels the earlier timer, so the
	 * newest value replaces any retry still waiting.
	 */
	private static void writeCharWithRetry(
			BluetoothGattCharacteristic writeChar, byte[] value, int writeType) {
		if (isBLEMissingPermission)
			return;
		synchronized (lock) {
			if (System.currentTimeMillis() - startTimeForWriteCharRetry > 5000)
				Log.info("FDC:writeCharWithRetry : RetryCount = "
						+ writeCharRetryCount);
			if (writeCharTimer != null)
				writeCharTimer.cancel();
			writeCharTimer = new Timer();

			WriteCharTimerTask writeTimerTask = new WriteCharTimerTask();
			writeTimerTask.execChar = writeChar;
			writeTimerTask.value = value;
			writeTimerTask.writeType = writeType;

			writeCharTimer
					.schedule(writeTimerTask, CHAR_RETRY_DELAY); // ms 100
		}
	}

	/**
	 * Delayed repeat of a failed read, with the same 20-attempt limit, using readCharRetryCount.
	 */
	static class ReadCharTimerTask extends TimerTask {

		BluetoothGattCharacteristic execChar = null;

		@Override
		public void run() {
			if (isBLEMissingPermission)
				return;
			synchronized (lock) {
				if (readCharRetryCount < MAX_CHAR_RETRY_COUNT) {
					readCharRetryCount++;
					if (mBluetoothGatt != null) {
						if (!checkBluetoothConnectPermission())
							return;
						boolean ret = mBluetoothGatt
								.readCharacteristic(execChar);
						if (!ret) {
							readCharWithRetry(execChar);
						}
					}
				} else {
					// After 20 failed reads the poll stops and TX is freed instead of waiting for
					// an ack.
					readCharRetryCount = 0;
					txStatus = TX_STATUS_TXOK;
				}
			}
		}
	}

	/**
	 * Cancels any earlier pending read retry and schedules the new one 100 ms later.
	 */
	private static void readCharWithRetry(BluetoothGattCharacteristic readChar) {
		synchronized (lock) {
			if (readCharTimer != null)
				readCharTimer.cancel();
			readCharTimer = new Timer();

			ReadCharTimerTask readTimerTask = new ReadCharTimerTask();
			readTimerTask.execChar = readChar;

			readCharTimer.schedule(readTimerTask, CHAR_RETRY_DELAY); // ms 100
		}
	}

	public BluetoothManager getBluetoothManager() {
		return mBluetoothManager;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * Built anew by each scanCallBackFunc call; stopLeScanner stops whichever callback was built
	 * last.
	 */
	ScanCallback mScanCallback;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint("NewApi")
	public void scanCallBackFunc() {
		mScanCallback = new ScanCallback() {
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				System.out.println("FDC:onBatchScanResult");
			}

			@Override
			public void onScanFailed(int errorCode) {
				System.out.println("FDC:onScanFailed : " + errorCode);
			}

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				if (isBLEMissingPermission)
					return;
				// sameaddr records whether the result updated an existing entry, so a new one is
				// added only when no entry matched.
				boolean sameaddr = false;
				// If storeLock is held elsewhere, the result goes to the Sub store under subStoreLock, so
				// the scan callback never waits on storeLock.
				if (storeLock.tryLock()) {
					// Finds the entry whose stored result has the same address and refreshes it
					// when the filters pass.
					for (String addr : FCLBluetoothLEScanResultStore
							.getDeviceStoreMap().keySet()) {
						FCLBluetoothLEScanResultStore deviceData = FCLBluetoothLEScanResultStore
								.getDeviceStoreMap().get(addr);
						if (deviceData != null) {
							if (result
									.getDevice()
									.getAddress()
									.equals(deviceData.thisScanResult
											.getDevice().getAddress())
									&& result.getRssi() >= filter_rssi) {
								// The permission check comes before getName, which needs
								// BLUETOOTH_CONNECT on API 31+; the lock is released on each early
								// return.
								if (!checkBluetoothConnectPermission()) {
									storeLock.unlock();
									return;
								}
								if (result.getDevice().getName() != null
										|| !filter_name) {
									deviceData.thisScanResult = result;
									deviceData.addDevice(addr, deviceData);
									sameaddr = true;
									break;
								}
							}
						}
					}
					if (!checkBluetoothConnectPermission()) {
						storeLock.unlock();
						return;
					}
					if (sameaddr == false) {
						if (result.getRssi() >= filter_rssi
								&& (result.getDevice().getName() != null || !filter_name)) {
							FCLBluetoothLEScanResultStore deviceData = new FCLBluetoothLEScanResultStore();
							deviceData.thisScanResult = result;
							deviceData.addDevice(
									result.getDevice().getAddress(),
									deviceData);
						}
					}
					storeLock.unlock();
				} else {
					// Blocks for the sub store, which is keyed directly by address.
					subStoreLock.lock();
					if (!checkBluetoothConnectPermission()) {
						subStoreLock.unlock();
						return;
					}
					for (String addr : FCLBluetoothLEScanResultStoreSub
							.getDeviceStoreMap().keySet()) {
						FCLBluetoothLEScanResultStoreSub deviceDataSub = FCLBluetoothLEScanResultStoreSub
								.getDeviceStoreMap().get(addr);
						if (result.getDevice().getAddress().equals(addr)
								&& result.getRssi() >= filter_rssi) {
							if (result.getDevice().getName() != null
									|| !filter_name) {
								deviceDataSub.addDevice(addr);
								sameaddr = true;
								break;
							}
						}
					}
					if (sameaddr == false) {
						if (result.getRssi() >= filter_rssi
								&& (result.getDevice().getName() != null || !filter_name)) {
							FCLBluetoothLEScanResultStoreSub newDeviceSub = new FCLBluetoothLEScanResultStoreSub();
							newDeviceSub.addDevice(result.getDevice()
									.getAddress());
						}
					}
					subStoreLock.unlock();
				}
			}
		};
	}

	/**
	 * An empty filter list reports every advertiser; RSSI and name filtering happen in
	 * onScanResult. Low-latency mode scans at the highest rate.
	 */
	@SuppressLint("NewApi")
	public void startLeScanner() {
		if (isBLEMissingPermission)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scanCallBackFunc();
			List<ScanFilter> mScanFilters = new ArrayList<ScanFilter>();
			ScanSettings.Builder mScanSettingBuilder = new ScanSettings.Builder();
			mScanSettingBuilder
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			ScanSettings mScanSettings = mScanSettingBuilder.build();
			mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanFilters,
					mScanSettings, mScanCallback);
		}
	}

	/**
	 * The legacy callback is onLeScan of this instance.
	 */
	public void startLegacyScan() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothAdapter.startLeScan(this);
		}
	}

	public void startLeScan() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			startLeScanner();
		} else {
			startLegacyScan();
		}
	}

	@SuppressLint("NewApi")
	public void stopLeScanner() {
		if (isBLEMissingPermission)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
		}
	}

	public void stopLegacyScan() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothAdapter.stopLeScan(this);
		}
	}

	public void stopLeScan() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			stopLeScanner();
		} else {
			stopLegacyScan();
		}
	}

	/**
	 * Armed by connectGatt and cancelled when the handshake completes or the link drops.
	 */
	private static Timer connectTimeoutTimer;

	private static final int GATT_CONN_TERMINATE_LOCAL_HOST = 22;

	/**
	 * Takes the selected device from the store that matches the scan API in use, arms the timeout,
	 * then connects. Nothing happens if no device is selected.
	 */
	@SuppressLint("NewApi")
	public static void connectGatt() {
		if (isBLEMissingPermission)
			return;
		synchronized (lockPeerDevice) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				peerDevice = FCLBluetoothLEScanResultStore
						.getSelectedDevice().getDevice();
			} else {
				peerDevice = FCLBluetoothLEDeviceStore.getSelectedDevice();
			}
			if (peerDevice != null) {
				// initStatus starts as BONDED, so bond events during this attempt do not cause a
				// reconnect.
				initStatus = INIT_STATUS_BONDED;
				// The timeout is the ConnectTimeout option minus 2000 ms, so 10000 fires at 8000.
				// It cancels retries, then escalates by state: full FDC link goes through the
				// teardown chain, BLE only disconnects, and otherwise the handle is closed and
				// failure is reported.
				connectTimeoutTimer = new Timer();
				connectTimeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.error("Connect timed out.");
						if (readCharTimer != null) {
							readCharTimer.cancel();
							readCharTimer = null;
						}

						if (writeCharTimer != null) {
							writeCharTimer.cancel();
							writeCharTimer = null;
						}

						if (requestMtuTimeoutTimer != null) {
							requestMtuTimeoutTimer.cancel();
							requestMtuTimeoutTimer = null;
						}

						if (mBluetoothGatt == null)
							return;
						if (FCLFDCRxNotifChar != null
								&& isBLEConnected == true
								&& isFDCConnected == true) {
							initStatus = INIT_STATUS_WAIT_DISCONNECT1;
							if (!checkBluetoothConnectPermission())
								return;
							mBluetoothGatt.setCharacteristicNotification(
									FCLFDCRxNotifChar, false);
							BluetoothGattDescriptor FCLFDCRxNotifCharDescriptor = FCLFDCRxNotifChar
									.getDescriptor(UUID
											.fromString(CLIENT_CHARACTERISTIC_CONFIG));
							writeDescriptor(mBluetoothGatt,
									FCLFDCRxNotifCharDescriptor,
									BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						} else if (isBLEConnected == true) {
							mBluetoothGatt.disconnect();
						} else {
							Log.debug("connectTimeoutTimer : mBluetoothGatt.close();");
							mBluetoothGatt.close();
							mBluetoothGatt = null;
							if (isFDCConnected == false
									&& BLEConnectStatus == true) {
								// 失敗を通知
								Intent intentBle = new Intent(
										FDC_INTENT_STR_FDC_FAIL_TO_CONNECT);
								LocalBroadcastManager.getInstance(context)
										.sendBroadcast(intentBle);
								BLEConnectStatus = false;
							}
						}
					}
				}, CenterManager.getOptionValue("ConnectTimeout") - 2000);
				// BLEConnectStatus is set after the handle exists; it lets error statuses retry
				// and lets failures be reported.
				mBluetoothGatt = peerDevice.connectGatt(context, false,
						mGattCallback);
				BLEConnectStatus = true;
			}
		}
	}

	@TargetApi(21)
	@SuppressLint("NewApi")
	public void requestMtu(int size) {
		android.util.Log.d("connectGatt() ",
				"requestMtu(" + Integer.toString(size) + ")");
		mBluetoothGatt.requestMtu(size);
	}

	/**
	 * With true, onServicesDiscovered bonds an unbonded peer before reading the config.
	 */
	public static void setFwVersionMode(boolean fwmode) {
		isOldFw = fwmode;
	}

	/**
	 * Cancels pending retries and ends the wish to connect, so no error status reconnects, then
	 * starts the teardown chain in onDescriptorWrite. With no handle or no notification
	 * characteristic, nothing more happens.
	 */
	public static void disconnect() {
		if (isBLEMissingPermission)
			return;
		// Cleared first so that error statuses during teardown no longer reconnect.
		BLEConnectStatus = false;
		synchronized (lockReadCharTimer) {
			if (readCharTimer != null) {
				readCharTimer.cancel();
				readCharTimer = null;
			}
		}

		synchronized (lockWriteCharTimer) {
			if (writeCharTimer != null) {
				writeCharTimer.cancel();
				writeCharTimer = null;
			}
		}

		synchronized (lockRequestMtuTimeoutTimer) {
			if (requestMtuTimeoutTimer != null) {
				requestMtuTimeoutTimer.cancel();
				requestMtuTimeoutTimer = null;
			}
		}

		synchronized (lockBluetoothGatt) {
			if (mBluetoothGatt != null && FCLFDCRxNotifChar != null) {
				if (!checkBluetoothConnectPermission())
					return;
				initStatus = INIT_STATUS_WAIT_DISCONNECT1;
				mBluetoothGatt.setCharacteristicNotification(
						FCLFDCRxNotifChar, false);
				BluetoothGattDescriptor FCLFDCRxNotifCharDescriptor = FCLFDCRxNotifChar
						.getDescriptor(UUID
								.fromString(CLIENT_CHARACTERISTIC_CONFIG));
				writeDescriptor(mBluetoothGatt,
						FCLFDCRxNotifCharDescriptor,
						BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		boolean sameaddr = false;
		// subStoreLock is only released when this call acquired it
		boolean subLocked = false;
		// subStoreLock is released in finally only when this call took it. storeLock is released inside
		// its own branch.
		try {
			if (storeLock.tryLock()) {
				for (String addr : FCLBluetoothLEDeviceStore
						.getDeviceStoreMap().keySet()) {
					FCLBluetoothLEDeviceStore deviceData;

					deviceData = FCLBluetoothLEDeviceStore
							.getDeviceStoreMap().get(addr);
					// Matches on address and stores the latest device object for it.
					if (device.getAddress().equals(deviceData.thisDevice.getAddress())) {
						if (rssi >= filter_rssi
								&& (device.getName() != null || !filter_name)) {
							deviceData.thisDevice = device;
							deviceData.addDevice(device.getAddress(),
									deviceData);
							sameaddr = true;
							break;
						}
					}
				}
				if (sameaddr == false) {
					if (rssi >= filter_rssi
							&& (device.getName() != null || !filter_name)) {
						FCLBluetoothLEDeviceStore deviceData = new FCLBluetoothLEDeviceStore();
						deviceData.thisDevice = device;
						deviceData.addDevice(device.getAddress(), deviceData);
					}
				}
				storeLock.unlock();
			} else {
				subStoreLock.lock();
				subLocked = true;
				for (String addr : FCLBluetoothLEDeviceStoreSub
						.getDeviceStoreMap().keySet()) {
					FCLBluetoothLEDeviceStoreSub deviceDataSub = FCLBluetoothLEDeviceStoreSub
							.getDeviceStoreMap().get(addr);
					if (device.getAddress().equals(deviceDataSub.thisDevice.getAddress())) {
						if (rssi >= filter_rssi
								&& (device.getName() != null || !filter_name)) {
							FCLBluetoothLEDeviceStoreSub deviceSub = new FCLBluetoothLEDeviceStoreSub();
							deviceSub.thisDevice = device;
							deviceSub.addDevice(device.getAddress());
							sameaddr = true;
							break;
						}
					}
				}
				if (sameaddr == false) {
					if (rssi >= filter_rssi
							&& (device.getName() != null || !filter_name)) {
						FCLBluetoothLEDeviceStoreSub newDeviceSub = new FCLBluetoothLEDeviceStoreSub();
						newDeviceSub.thisDevice = device;
						newDeviceSub.addDevice(device.getAddress());
					}
				}
			}
		} finally {
			if (subLocked)
				subStoreLock.unlock();
		}
	}

	/**
	 * Same as readBytesAvailable but usable from static code. An IOException yields 0.
	 */
	private static int readBytesAvailableStatic() {
		int length = 0;
		try {
			length = rxDataInputStream.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}

	public int readBytesAvailable() {
		int length = 0;
		try {
			length = rxDataInputStream.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Copies up to max_len bytes and returns how many were asked for. If bytes remain, it
	 * broadcasts again so the reader calls back: with 600 waiting and max_len 256, it takes 256
	 * and announces the remaining 344.
	 */
	public int readData(byte[] buf, int max_len) {
		synchronized (lock) {
			int len = readBytesAvailable();
			if (len != 0) {
				if (len > max_len) {
					len = max_len;
				}
				try {
					int ret = rxDataInputStream.read(buf, 0, len);
					if(ret<0){
						android.util.Log.d("readData","read ret:"+Integer.toString(ret));					
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (readBytesAvailable() != 0) {
					// 受信を通知
					Intent intent = new Intent(FDC_INTENT_STR_FDC_DATA_RECEIVED);
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intent);
				}
			}
			return len;
		}
	}

	/**
	 * Queues bytes for the peer and, the first time any are waiting, starts the 15 ms send timer.
	 * It returns once the pipe accepts the bytes, not when they are sent.
	 */
	public static void writeData(final byte[] buf, final int offset,
			final int len) {
		if (isBLEMissingPermission)
			return;
		String s = null;// ログ出力用
		try {
			// The first len bytes of buf are logged as ASCII text.
			s = new String(buf, 0, len, "US-ASCII");
			android.util.Log.d("コマンド書き込み", s);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// txDataInputStream に読み込ませてください。
		// すぐ後で生きるスレッドから読み込まれます
		// The pipe is written without holding lock or txStLock: while it is full the write
		// waits for the send timer, which takes both to drain it.

		try {
			txDataOutputStream.write(buf, offset, len);
			txDataOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		synchronized (lock) {
			synchronized (txStLock) {
				if (readTxBytesAvailableStatic() != 0 && writeDataFlag == false) {
					writeDataFlag = true;
					// A daemon timer that starts after 10 ms and runs every 15 ms; exceptions from
					// a send are caught so the timer thread keeps running.
					sendTxDataToPeerDeviceTimer = new Timer(true);
					sendTxDataToPeerDeviceTimer.scheduleAtFixedRate(
							new TimerTask() {
								public void run() {
									try {
										sendTxDataToPeerDevice();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, 10, TX_TIMER_DELAY);
				}
			}
		}

	}

	/**
	 * Looks up "refresh" by reflection and returns its result; any failure is printed and gives
	 * false.
	 */
	private static boolean refreshDeviceCache(BluetoothGatt gatt) {
		try {
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				return (Boolean) refreshMethod.invoke(gatt);
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

}
