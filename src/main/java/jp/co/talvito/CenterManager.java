/*
 * Gives the application one entry point to an RFID tag reader. Each public method checks shared
 * RfidProperty state (open, claimed, DeviceEnabled, which continuous-read mode is running) and
 * then hands the call to the AbstractDevice picked in open, either UF2200Device or UF3000Device.
 * The expected order is preOpen, open, connectToDevice, then enableModelCheckProperty before the
 * model-gated calls; releaseDevice and close undo it, and DeviceEnabled must be true for most
 * calls although this class only ever sets it false. Connection changes arrive asynchronously
 * through deviceListener, while connectToDevice and releaseDevice poll shared flags every 100 ms
 * against a Timer-driven timeout. Options sit in a static map shared by every instance, reset by
 * the constructor and by open, validated by setOptions and read statically through getOptionValue.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.BluetoothDiscoveryEvent;
import jp.co.talvito.callback.ConnectionEventHandler;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.DoubleReadModeCallback;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FilterInfoCallback;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TagReadModeCallback;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.callback.USBChargingCallback;
import jp.co.talvito.model.TagPack;

/**
 * Holds no lock: the RfidProperty flags, device and claimingListener are read and written both by
 * the calling thread and by whichever thread runs deviceListener, and the polling loops in
 * connectToDevice and releaseDevice rely on seeing those changes.
 */
public class CenterManager {

    /**
     * Stays null until open succeeds; open replaces it on each successful call. Methods that
     * dereference it are guarded only by the state check, so they rely on a non-CLOSED state
     * meaning open has run.
     */
    private AbstractDevice device = null;
    /**
     * Written by the Timer thread and read by the polling loops in connectToDevice and
     * releaseDevice, hence volatile; each of those methods clears it to false before arming its
     * own timer so an earlier timeout cannot end the new wait.
     */
    private volatile boolean isConnectionTimeout = false;
    /**
     * The handler passed to connectToDevice; deviceListener calls it with 1 after a connection and
     * 2 after a disconnection. releaseDevice nulls it first, so a disconnect the application asked
     * for produces no event 2.
     */
    private ConnectionEventHandler claimingListener = null;
    // オプションを利用する場合は下記に追加すること
    private static HashMap<String, Integer> optionPack = new HashMap<String, Integer>();

    //接続状態の変化を検知してフラグを変更する
    private DeviceListener deviceListener = new DeviceListener() {
        // Passed to both device constructors in open, so UF2200Device and UF3000Device report link
        // changes through this one method. Four separate if statements test the same value, so a
        // state that matched two of them would run both branches in order.
        @Override
        public void onStateChanged(int state) {
            // Connected
            if (state == 2) {
                // Setting claimed here is what ends the wait loop in connectToDevice for a non-BLE
                // link: that loop polls RfidProperty.isClaimed every 100 ms.
                RfidProperty.setClaimed(true);

                // 接続イベント通知
                if (claimingListener != null) {
                    // The event is raised only when a handler was stored; before connectToDevice,
                    // or after releaseDevice, the connection change updates the flags silently.
                    Log.info("コールバック 実行");
                    claimingListener.onEvent(1);
                    Log.info("コールバック 終了");
                }
            }
            // disConnected
            if (state == 0) {
                // Going back to IDLE is the signal connectToDevice treats as a failed connection,
                // because that method had moved the state to BUSY before it started waiting. This
                // branch sets IDLE even when the state is CLOSED, unlike the USB branch below.
                RfidProperty.setClaimed(false);
                RfidProperty.setState(TecRfidSuite.OPOS_S_IDLE);
                RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt());
                // 切断イベント通知
                if (claimingListener != null) {
                    Log.info("コールバック 実行");
                    claimingListener.onEvent(2);
                    Log.info("コールバック 終了");
                }
            }
            // USB接続
            if (state == UsbConnection.STATE_USB_CONNECTED) {
                // A USB attach takes over only when no link is active; if BLE or SPP is already
                // the mode, the attach is logged and nothing else changes, and no event fires.
                Log.info("USB connection detection. CommunicationMode = " + RfidProperty.getCommunicationMode());
                // Claimed is not set here, so a USB attach alone does not satisfy the isClaimed
                // poll in connectToDevice.
                if ( RfidProperty.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt()) {
                    RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt());
                    // 接続イベント通知
                    if (claimingListener != null) {
                        Log.info("callback start");
                        claimingListener.onEvent(1);
                        Log.info("callback end");
                    }
                }
            }
            // USB切断
            if (state == UsbConnection.STATE_USB_DISCONNECTED) {
                // A USB detach is acted on only if USB is the current mode, so unplugging a cable
                // while the reader is connected over BLE or SPP leaves that link marked as active.
                Log.info("USB切断検知");
                // USB通信中の場合のみ通信接続を解除する
                if ( RfidProperty.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt() ) {
                    // Mode goes to NONE before the event fires so a handler that reads
                    // RfidProperty already sees the link as gone.
                    RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt());
                    RfidProperty.setClaimed(false);
                    // The CLOSED check keeps a detach that arrives after close from reopening the
                    // state to IDLE; otherwise open would later refuse with OPOS_E_ILLEGAL.
                    if (RfidProperty.getState() != TecRfidSuite.OPOS_S_CLOSED) {
                        RfidProperty.setState(TecRfidSuite.OPOS_S_IDLE);
                    }
                    // 切断イベント通知
                    if (claimingListener != null) {
                        Log.info("コールバック 実行");
                        claimingListener.onEvent(2);
                        Log.info("コールバック 終了");
                    }
                }
            }
        }
    };

    /**
     * Character offset and length of the region code inside the string returned by getFirmwareVer;
     * with 36 and 3 the code is characters 36 to 38, trimmed.
     */
    public static final int REGION_LOCATION = 36;
    public static final int REGION_LENGHT = 3;
    /**
     * Offset and length of the firmware revision in the same string: characters 41 to 44. A string
     * must be longer than 45 characters before checkIsAvailableTagReadMode or
     * checkIsAvailableTruncate reads anything.
     */
    public static final int FIRMWARE_VERSION_LOCATION = 41;
    public static final int FIRMWARE_VERSION_LENGHT = 4;

    /**
     * Region codes compared with the trimmed region field. JP4 to JP6 make the scanner and
     * tag-read-mode checks pass outright; JP1 to JP3 send the tag-read-mode check on to the
     * firmware revision.
     */
    public static final String REGION_HMR_JP1 = "JP1";
    public static final String REGION_HRB_JP2 = "JP2";
    public static final String REGION_HLB_JP3 = "JP3";
    public static final String REGION_HMB_JP4 = "JP4";
    public static final String REGION_HRB_JP5 = "JP5";
    public static final String REGION_HLB_JP6 = "JP6";

    //Firmwareバージョン
    public static final String FIRMWARE_VERSION_A= "#00A";
    /**
     * Revisions named in the capability checks: A to C turn off tag read mode for JP1 to JP3
     * units, A to B turn off truncate for the HxB model, and A to E turn it off for the plain
     * UF-2200.
     */
    public static final String FIRMWARE_VERSION_B= "#00B";
    public static final String FIRMWARE_VERSION_C= "#00C";
    public static final String FIRMWARE_VERSION_D= "#00D";
    public static final String FIRMWARE_VERSION_E= "#00E";

    //moduleName
    public static final int MODELNAME_LOCATION = 16;
    /**
     * The model-name field is characters 16 to 35 of the firmware string (offset 16, length 20).
     */
    public static final int MODELNAME_LENGTH = 20;

    //moduleName文字列
    public static final String MODELNAME_STRING = "UF-2200";
    /**
     * Compared with the trimmed model-name field in checkIsAvailableTruncate; any name other than
     * these two makes truncate unavailable.
     */
    public static final String MODELNAME_HXB_STRING = "UF-2200-HxB";
    /**
     * Only its length is used: 10, the offset inside the model-name field where
     * checkIsAvailableScanner reads the one-letter type for UF-3000.
     */
    public static final String MODELNAME_UF3000_HX_STRING = "UF-3000-Hx";

    //デバイス名
    private String OpenDeviceName = "";
    /**
     * Returns "" until open succeeds, so every equalsIgnoreCase("UF-3000") test in this class is
     * false before then and the classic Bluetooth branches are taken.
     */
    public String getOpenDeviceName() {
        return this.OpenDeviceName;
    }
    /**
     * Only open assigns this internally; the value it stores is always "UF-2200" or "UF-3000",
     * never the caller's spelling.
     */
    public void setOpenDeviceName(String devName) {
        this.OpenDeviceName = devName;
    }
    // オープン時のコンテキスト
    private Context OpenContext = null;
    /**
     * May be null: it is set by open only when a context was passed, and by
     * startBluetoothDiscovery. The discovery and device-list methods pass it on to the Bluetooth
     * managers.
     */
    public Context getOpenContext() {
        return this.OpenContext;
    }
    /**
     * Public, so the one-argument open can be fed a context this way before it is called.
     */
    public void setOpenContext(Context context) {
        this.OpenContext = context;
    }
    // 旧OPENを使ったかを示すフラグ
    private boolean isUsedOldOpen = false;
    //ログ機能の設定キーが初期化されるか
    private boolean isFirst = true;
    /**
     * Read once, when the object is built; preOpen can replace it, and it sets both where the log
     * is written and where open looks for deviceType.txt.
     */
    private String mStoragePath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Construct
     */
    public CenterManager() {
        // オプションを内部保持変数に保存
        optionPackSetupToDefault();
    }
    /**
     * Set OptionPack Default
     */
    private void optionPackSetupToDefault() {
        // Uses put, not clear, so keys added elsewhere (LogLevel from preOpen) survive this reset.
        // The map is static: building a second CenterManager, or calling open, resets options that
        // another instance set. Timeout and ConnectTimeout are in milliseconds, as the Timer use
        // in connectToDevice shows.
        optionPack.put("Timeout", new Integer(8000));
        optionPack.put("ConnectTimeout", new Integer(36000));
        optionPack.put("ZeroFire", new Integer(0));  // Disable:0, Enable:1
        optionPack.put("LogOutput", new Integer(0));  // Disable:0, File:1, Console:2
        optionPack.put("FullUserDataSize", new Integer(32));
        optionPack.put("LogFileSize", new Integer(10240));
        optionPack.put("MultiFilterEnsure", new Integer(64));
        // Pushes the two log settings at once, so the logger follows the defaults even if
        // setOptions is never called.
        Log.setLogOutPut(optionPack.get("LogOutput"));
        Log.setMaxFileSize(optionPack.get("LogFileSize"));
        // Defaults below this point are not forwarded to Log; the map simply holds them for
        // getOptionValue callers.
        optionPack.put("TwiceDuplicateEnable", new Integer(0));  // Disable:0, Enable:1
        optionPack.put("TwiceDuplicateTime", new Integer(60000));
        optionPack.put("TwiceDuplicateBufLen", new Integer(10000));
        optionPack.put("FWRetryCount",new Integer(3));
        optionPack.put("FWRewriteMode",new Integer(0));
        optionPack.put("GS1-128DataType", new Integer(0));
    }
    /**
     * Get OptionPack parameter
     */
    public static int getOptionValue(String key) {
        // Unboxes the stored Integer: the key must exist in the map, because a missing key yields
        // null and unboxing null throws NullPointerException. LogLevel exists only after preOpen
        // has run.
        return optionPack.get(key);
    }

    /**
     * Open function (旧OPEN)
     */
    public int open(String deviceName) {
        // The flag is set before the open attempt, so it stays true even if that attempt fails;
        // close clears it.
        this.isUsedOldOpen = true;
        // Reuses whatever context was stored earlier; with none, UF-3000 is refused with
        // OPOS_E_ARG and UF-2200 skips the deviceType.txt lookup.
        return open(deviceName, this.getOpenContext());
    }

    /**
     * 公開メソッド以外の前動作を実装
     */
    public void preOpen(Context context) {
        // LogLevel is put only on the first call per instance, so a later preOpen does not undo a
        // level chosen through setOptions.
        if (this.isFirst == true) {
            // setOptions passes optionPack.get("LogLevel") to the logger, so this key must be
            // present before setOptions is used.
            optionPack.put("LogLevel", new Integer(TecRfidSuite.LOG_LEVEL_INFO));
            Log.setNowLevel(optionPack.get("LogLevel"));
            this.isFirst = false;
        }
        // With a null context the BLE setup and the storage switch are skipped, but the log path
        // is still applied from mStoragePath.
        if (context != null) {
            // Primes the FCLBluetoothLE singleton with this context; connectToDevice and
            // releaseDevice later call the no-argument getInstance and read its static
            // isFDCConnected flag.
            FCLBluetoothLE.getInstance(context);
            // Android 11以降はアプリ固有の外部ストレージを使用する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The File is turned into a String by concatenating an empty string. Because open
                // builds the deviceType.txt path from mStoragePath, preOpen must run before open
                // for the lookup to use this app-specific directory.
                mStoragePath = context.getExternalFilesDir(null) + "";
            }
        }

        /* mStoragePathを利用してLogの保存先を変更 */
        Log.setStoragePath(mStoragePath);
    }


    /**
     * Open function
     */
    public int open(String deviceName, Context context) {
        // Stateを確認
        if (RfidProperty.getState() != TecRfidSuite.OPOS_S_CLOSED) {
            // A second open without close is refused, and the result is also stored through
            // setOpenResult so it can be read later.
            Log.error("Already open");
            RfidProperty.setOpenResult(TecRfidSuite.OPOS_E_ILLEGAL);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }
        // null/サイズのチェック
        if (deviceName == null || deviceName.length() == 0) {
            // The name is tested before anything else changes, so a bad name leaves device,
            // options and stored context as they were.
            Log.error("deviceName is invalid");
            RfidProperty.setOpenResult(TecRfidSuite.OPOS_E_ARG);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // パラメータのデバイス名が、対応機種名かチェック
        String newDeviceName = MODELNAME_STRING;
        // Case-insensitive: "uf-2200" matches too. A UF-2200 request can still end up as UF-3000
        // if the config file says so, for example open("UF-2200", ctx) with DeviceType set to
        // UF-3000 builds a UF3000Device.
        if (deviceName.equalsIgnoreCase("UF-2200")) {
            // デバイスファイル(deviceType.txt)からデバイス名を取得
            if (context != null) {
                // The path is mStoragePath followed by /TEC/SDK/deviceType.txt, so the directory
                // depends on whether preOpen switched to app-specific storage.
                String filePath = mStoragePath + "/TEC/SDK/" + "deviceType.txt";
                HashMap<String, String> deviceTypeConfig = new HashMap<String, String>();
                // All three conditions must hold; a missing file, a read failure or an empty map
                // leaves newDeviceName at UF-2200 without any error.
                if (Util.readConfigFile(filePath, deviceTypeConfig) == TecRfidSuite.OPOS_SUCCESS && deviceTypeConfig != null && deviceTypeConfig.size() > 0) {
                    String devTypeValue = deviceTypeConfig.get("DeviceType");
                    if (devTypeValue != null) {
                        // Exact, case-sensitive comparison on the file value, unlike the
                        // case-insensitive match on the caller's argument.
                        if (devTypeValue.equals("UF-3000")) {
                            newDeviceName = "UF-3000";
                        }
                    }
                }
            }
        }
        else if (deviceName.equalsIgnoreCase("UF-3000")) {
            // An explicit UF-3000 request needs no file; the context check comes in the switch
            // below.
            newDeviceName = "UF-3000";
        }
        else {
            // Any other name ends here with OPOS_E_NOEXIST and no device is created.
            Log.error("No matching device deviceName = " + deviceName);
            RfidProperty.setOpenResult(TecRfidSuite.OPOS_E_NOEXIST);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOEXIST, 0);
        }
        Log.info("newDeviceName=" + newDeviceName);
        // Only the two normalised names reach this switch; default shares the UF-2200 case.
        switch (newDeviceName) {
            // BLE通信対応
            case "UF-3000":
                // UF-3000 talks over BLE and needs the context, so it is refused here, after the
                // name has been accepted but before device changes.
                if (context == null) {
                    Log.error("deviceName is UF-3000, but context is null");
                    RfidProperty.setOpenResult(TecRfidSuite.OPOS_E_ARG);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
                }
                // deviceListener is handed to the device so its connection reports update
                // RfidProperty and reach claimingListener.
                device = new UF3000Device(context, deviceListener);
                break;
            // それ以外
            case "UF-2200":
            default:
                // UF2200Device is built even with a null context, which the one-argument open can
                // produce.
                device = new UF2200Device(context, deviceListener);
                break;
        }
        // デバイス名を設定
        setOpenDeviceName(newDeviceName);
        // The name is stored both here and in the device, since this class and the device each
        // branch on it.
        device.setOpenDeviceName(newDeviceName);
        // プロパティを初期化
        RfidProperty.setUpToDefault();
        // 状態:OPENにする
        RfidProperty.setState(TecRfidSuite.OPOS_S_IDLE);
        // setUpToDefault runs before these two lines, so IDLE and OPOS_SUCCESS are the values left
        // in place afterwards.
        RfidProperty.setOpenResult(TecRfidSuite.OPOS_SUCCESS);
        // オプションパックを初期化
        optionPackSetupToDefault();
        // UF-3000の場合は、BLEデバイス検索を開始する
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") && context != null) {
            // Discovery starts as part of open for UF-3000, with no discovery event handler; close
            // and a successful connect stop it, releaseDevice restarts it.
            Log.info("Start BLE device search");
            this.startBluetoothDiscovery(context, null);
        }
        // A null context does not overwrite one stored earlier, which is what the one-argument
        // open relies on.
        if (context != null) {
            setOpenContext(context);
        }
        // Success here means only the object is set up; no link exists until connectToDevice.
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * Close function
     */
    public int close() {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Closing twice returns OPOS_E_CLOSED rather than success.
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 接続済みの場合、デバイスとの接続を解除
        if (RfidProperty.isClaimed()) {
            // Releases first while the state is still open, because releaseDevice itself refuses
            // to run in CLOSED. Its result is not checked, so a release that times out still lets
            // close go on.
            releaseDevice();
        }
        // 旧OPENを使ったフラグ
        this.isUsedOldOpen = false;
        // UF-3000の場合は、BLEデバイス検索を停止する
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") && this.getOpenContext() != null) {
            // Uses the stored context as the test for whether discovery was started, since open
            // starts it only when a context was given.
            Log.info("Stop BLE device search");
            this.stopBluetoothDiscovery();
        }
        // プロパティを初期化
        RfidProperty.setUpToDefault();
        // The device object and stored name are kept; only the properties are reset, and a later
        // open replaces them.
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * ConnectToDevice function
     */
    public int connectToDevice(String address, ConnectionEventHandler callback) {

        // Logged on each attempt so a log file shows the platform level next to the connection
        // trace.
        Log.info("Android SDKVersion " + android.os.Build.VERSION.SDK_INT);
        // バージョン文字列
        Log.info("UF-2200 SDK for Android Version2.0.6.1, VersionCode 12");

        // The address is logged before the check below accepts one of two forms: "USB", matched
        // exactly, or a MAC that BluetoothAdapter.checkBluetoothAddress accepts (six
        // colon-separated pairs in upper-case hex). Anything else, null included, returns
        // OPOS_E_ARG.
        Log.info("address = " + address);
        // MACアドレスは、正しいMACアドレスか判定、または、USBか判定
        if (address != null && (BluetoothAdapter.checkBluetoothAddress(address) || address.equals("USB"))) {

            // Stateを確認
            if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
                // Connecting needs an open instance, because device is created by open.
                Log.error("状態がClose");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
            }
            // 既にHandleを取得済み(接続済み)は、接続不可
            if (RfidProperty.isClaimed()) {
                // A second connect while claimed is refused and leaves the current link and
                // handler alone.
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLAIMED, 0);
            }
            // BUSY must be set before waiting: the loop below reads a return to IDLE as failure,
            // so without this step it would give up on its first poll.
            RfidProperty.setState(TecRfidSuite.OPOS_S_BUSY);
            // CenterManagerに変数に保存
            claimingListener = callback;
            // Device接続
            if (!device.connect(address)) {
                // On this early return the state stays BUSY and no timer has been started yet.
                Log.error("デバイス接続失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOHARDWARE, 0);
            }
            // デバイス種別、読み取りモード設定を対応可否未判定状態にする
            RfidProperty.setIsAvailableScanner(TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt());
            // Both capability decisions go back to undecided on every connect, so
            // enableModelCheckProperty has to run again for the new link before scanner or
            // tag-read-mode calls are allowed.
            RfidProperty.setIsAvailableTagReadMode(TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt());
            // Cleared here so a flag left by an earlier timed-out attempt does not end this wait
            // at once.
            this.isConnectionTimeout = false;
            // One Timer per call; each way out of the loop cancels it so its thread does not
            // linger.
            Timer timer = new Timer();
            // With the default 36000 ms and 100 ms polls the loop runs about 360 times before
            // giving up. When the value equals OPOS_FOREVER no timer is scheduled and only success
            // or a return to IDLE ends the wait.
            if (optionPack.get("ConnectTimeout")!= TecRfidSuite.OPOS_FOREVER){
                // タイマイベントを起動
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread and only sets the flag; the loop notices it at
                        // the end of its next pass.
                        Log.debug("接続タイム発生！！");
                        isConnectionTimeout = true;
                    }
                }, optionPack.get("ConnectTimeout"));
            }
            // Sleeps first, so each check happens at least 100 ms after the previous one; an
            // interruption is logged and the loop keeps polling.
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.error("Thread.sleep失敗 " + e.getMessage());
                    e.printStackTrace();
                }
                // BLE接続待ち
                if (getOpenDeviceName().equalsIgnoreCase("UF-3000")) {
                    // For UF-3000 the BLE layer's static flag is checked first, because a BLE link
                    // may be up before deviceListener marks the reader claimed.
                    FCLBluetoothLE.getInstance();
                    if ( FCLBluetoothLE.isFDCConnected ) {
                        // This path marks the reader claimed itself instead of waiting for
                        // deviceListener.
                        RfidProperty.setClaimed(true);
                        timer.cancel();

                        // 接続イベント通知
                        claimingListener = callback;
                        // Runs once the link is up and before success is returned, so the device's
                        // extended EPC settings are in place before the caller's first command.
                        this.device.initExtendedEPCSetting();

                        // 通信モードをBLE通信中に設定
                        RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_BLE.getInt());

                        // UF-3000の場合は、BLEデバイス検索を停止する
                        if (this.getOpenContext() != null) {
                            // Discovery is stopped once a reader is linked; releaseDevice starts
                            // it again.
                            Log.info("Stop BLE device search");
                            this.stopBluetoothDiscovery();
                        }

                        // Returns without touching state, so the value set to BUSY above is what
                        // remains unless a listener changes it.
                        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
                    }
                }

                // Reached for UF-2200 links and for UF-3000 when the BLE flag is still false; here
                // claimed is set by deviceListener on another thread.
                if (RfidProperty.isClaimed()) {
                    // Same order as the BLE path: cancel the timer, restore the handler, run the
                    // EPC setup, then set the mode.
                    timer.cancel();
                    // 接続イベント通知
                    claimingListener = callback;
                    // Called before the communication mode is set, the same order as on the BLE
                    // path.
                    this.device.initExtendedEPCSetting();
                    // USB通信中でなければ、通信モードをSPP通信中に設定
                    if (RfidProperty.getCommunicationMode() != TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt())
                        RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_SPP.getInt());

                    // UF-3000の場合は、BLEデバイス検索を停止する
                    if (getOpenDeviceName().equalsIgnoreCase("UF-3000") && this.getOpenContext() != null) {
                        // This branch can also serve UF-3000 when claimed turned true before the
                        // BLE flag, so discovery is stopped here as well.
                        Log.info("Stop BLE device search");
                        this.stopBluetoothDiscovery();
                    }

                    // A USB mode already chosen by deviceListener is kept; otherwise SPP is
                    // recorded.
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
                } else {
                    // 接続に失敗して状態がOPENに戻った場合
                    if (RfidProperty.getState() == TecRfidSuite.OPOS_S_IDLE) {
                        // IDLE here means deviceListener handled a disconnect during the wait, so
                        // the attempt failed before the timeout.
                        timer.cancel();
                        Log.error("デバイス接続失敗");
                        return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOHARDWARE, 0);
                    }
                }
            } while (this.isConnectionTimeout == false);
            // Timed out: the timer has fired, and cancel only cleans it up.
            timer.cancel();
            // The half-made link is torn down so a late connection does not leave the reader
            // claimed after OPOS_E_TIMEOUT was returned.
            device.dissconnect();
            Log.error("デバイス接続タイムアウト");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_TIMEOUT, 0);
        } else {
            // This covers null and malformed addresses; none of the state or callback fields has
            // been touched.
            Log.error("BluetoothのMACアドレス文字列不正");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
    }

    /**
     * ReleaseDevice function
     */
    public int releaseDevice()
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Release is refused when closed or not claimed, so close calls it only while claimed.
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、リリース不可
        if (!RfidProperty.isClaimed()) {
            // Calling release twice gives OPOS_E_NOTCLAIMED the second time.
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }

        // Cleared before disconnecting so deviceListener's disconnect branch finds no handler and
        // raises no event 2 for a release the caller asked for.
        claimingListener = null;
        // The disconnect is started here; for UF-2200 the code below does not wait for it to
        // finish.
        device.dissconnect();
        // Only UF-3000 waits for the BLE layer to report the link down, using the same
        // ConnectTimeout as connecting.
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000")) {
            // Reset so a timeout flag left by connectToDevice does not end this wait before it
            // starts.
            this.isConnectionTimeout = false;
            // A separate Timer for this wait; both exits from the loop cancel it.
            Timer timer = new Timer();
            // The same OPOS_FOREVER rule as in connectToDevice: with no timer only the BLE flag
            // can end the loop.
            if (optionPack.get("ConnectTimeout")!= TecRfidSuite.OPOS_FOREVER){
                // タイマイベントを起動
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isConnectionTimeout = true;
                    }
                }, optionPack.get("ConnectTimeout"));
            }
            // Once the BLE link is down the loop ends and the steps below run; a timeout returns
            // 112 without them.
            for (;;) {
                // BLE切断されているか？
                FCLBluetoothLE.getInstance();
                // The flag is checked before the timeout, so a link that drops on the same pass as
                // the timer counts as released.
                if (!FCLBluetoothLE.isFDCConnected) {
                    timer.cancel();
                    Log.info("BLE disconnection detection");
                    break;
                }
                // タイムアウトか？
                if (this.isConnectionTimeout) {
                    // On timeout none of the clean-up below runs: claimed, DeviceEnabled and mode
                    // keep their values and discovery is not restarted.
                    timer.cancel();
                    Log.error("Device disconnect timeout");
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_TIMEOUT, 0);
                }
                // 100ミリ秒待つ
                try {
                    // Interruptions are ignored and the loop simply polls again.
                    Thread.sleep(100);
                }
                catch (InterruptedException ex) {
                }
            }
        }

        // UF-3000の場合は、BLEデバイス検索を開始する
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") && this.getOpenContext() != null) {
            // Restarted with no event handler so the reader can be found again for the next
            // connectToDevice.
            Log.info("Start BLE device search");
            this.startBluetoothDiscovery(this.getOpenContext(), null);
        }
        // プロパティを変更：DeviceEnabled
        RfidProperty.setDeviceEnabled( false );
        // Marked released here at once, without waiting for deviceListener.
        RfidProperty.setClaimed(false);
        // デバイス種別、読み取りモード設定を対応可否未判定状態にする
        RfidProperty.setIsAvailableScanner(TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt());
        // Reset so that after a later connect, scanner and tag-read-mode calls are refused until
        // enableModelCheckProperty has run again.
        RfidProperty.setIsAvailableTagReadMode(TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt() );
        // 通信モードを通信なしに設定
        RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt());
        // State is left as it was (BUSY after a normal connect); only claimed, DeviceEnabled, the
        // decisions and the mode are reset here.
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * ClearInput
     */
    public int clearInput()
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Needs only an open instance; the reader does not have to be claimed or enabled.
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // The device's own result code is returned unchanged.
        return device.clearInput();
    }

    /**
     * ClearOutput
     */
    public int clearOutput()
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // Same single check as clearInput before passing on.
        return device.clearOutput();
    }

    /**
     * DisableTag
     */
    public int disableTag(String tagID, int timeout, String killPassword, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // The write-style tag commands all use the same three checks in the same order; the
            // first that fails decides the code, so a closed instance reports OPOS_E_CLOSED even
            // though it is also unclaimed.
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // No continuous-read check here, so the device decides what to do if a read is running.
        return device.disableTag(tagID, timeout, killPassword, callback);
    }

    /**
     * LockTag
     */
    public int lockTag(String tagID, int timeout, String accessPassword, int lockFieldType, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Uses == false instead of !, with the same meaning as the checks in disableTag.
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Arguments are passed in the caller's order; the result code comes from the device.
        return device.lockTag(tagID,timeout, accessPassword, lockFieldType, callback);
    }

    /**
     * UnLockTag
     */
    public int unlockTag(String tagID, int timeout, String accessPassword, int lockFieldType, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Mirrors lockTag, including its argument order.
        return device.unlockTag(tagID, timeout, accessPassword, lockFieldType, callback);
    }


    /**
     * ReadTags function
     */
    public int readTags(int cmd, String tagID, String filterID, String filtermask, int start, int length, int timeout, ResultTagCallback callback)
    {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Reading needs open, claimed and enabled, but a running continuous read is not
            // checked here.
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // The argument order differs from this method's own: start and length move ahead of
        // filterID and filtermask. Anyone changing either signature must keep this mapping in
        // step.
        return device.readTags(cmd, tagID, start, length, filterID, filtermask, timeout, callback);
    }


    /**
     * StartReadTags function
     */
    public int startReadTags(String filterID, String filtermask, int timeout, DataEventHandler dataEvent, ErrorEventHandler errorEvent)
    {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Starting a continuous read needs the three basic checks plus the absence of each of
            // the three continuous modes.
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        //continuousRead error
        if (RfidProperty.isContinuousReadMode() == true) {
            // Extended code 0 means plain continuous read is already running; the next two checks
            // use 3 and 4 for the other modes, so a caller can tell which one is blocking.
            Log.error("既に継続リード実行中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            // Extended code 3 marks the power-auto-adjust continuous read.
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            // Extended code 4 marks the Ex continuous read started by startReadTagsEx.
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // The device takes over from here, including setting the continuous-read flag that
        // stopReadTags checks.
        return device.startReadTags(filterID, filtermask, timeout, dataEvent, errorEvent);
    }

    /**
     * StopReadTags
     */
    public int stopReadTags(ResultCallback callback)
    {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 継続リード中か？
        if (RfidProperty.isContinuousReadMode() == false) {
            // Stopping when no plain continuous read runs gives OPOS_E_ILLEGAL; the power-auto and
            // Ex modes have their own stop methods.
            Log.error("継続リード中ではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }
        // The callback goes to the device unchecked, so a null one is the device's concern.
        return device.stopReadTags(callback);
    }

    /**
     * WriteTagData
     */
    public int writeTagData(String tagID, String userData, int start, int timeout, String password, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // No continuous-read check; the same three checks as the other tag writers.
        return device.writeTagData(tagID, userData, start, timeout, password, callback);
    }

    /**
     * WriteTagID
     */
    public int writeTagID(String sourceID, String destID, int start, int timeout, String password, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // sourceID picks the tag and destID is the new value; both go to the device in this order.
        return device.writeTagID(sourceID, destID, start, timeout, password, callback);
    }

    /**
     * WriteTagAccessPassword
     */
    public int writeTagAccessPassword(String tagID, String accessPassword, int timeout, String oldPassword, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Passes the new password before the timeout and the old one after it, matching the
        // parameter list.
        return device.writeTagAccessPassword(tagID, accessPassword, timeout, oldPassword, callback);
    }


    /**
     * WriteTagKillPassword
     */
    public int writeTagKillPassword(String tagID, String killPassword, int timeout, String accessPassword, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Here the access password comes after the timeout, in the same slot oldPassword has in
        // writeTagAccessPassword.
        return device.writeTagKillPassword(tagID, killPassword, timeout, accessPassword, callback);
    }

    /**
     * TakeContinuousTag
     */
    public int takeContinuousTag(Map<String, TagPack> tagList)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Needs only an open instance; the caller's map is handed to the device as is.
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // No claimed or enabled check, so the device's result decides what an unconnected call
        // gives back.
        return device.takeContinuousTag(tagList);
    }

    /**
     * GetBatteryLevel
     */
    public int getBatteryLevel(BatteryLevelCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only query: the three checks and no mode checks.
        return device.getBatteryLevel(callback);
    }


    /**
     * GetTriggerSwMode
     */
    public int getTriggerSwMode(TriggerSwModeCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Getters like this are allowed during any continuous read; only the setters below add
        // mode checks.
        return device.getTriggerSwMode(callback);
    }

    /**
     * SetTriggerSwMode
     */
    public int setTriggerSwMode(int trigMode, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            // Power-auto and Ex reads block this setter with codes 3 and 4, but a plain continuous
            // read does not.
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // The same mode checks guard setQValue, setFrequency, setSavingEnergy and other setters
        // below.
        return device.setTriggerSwMode(trigMode, callback);
    }

    /**
     * GetPower
     */
    public int getPower(PowerCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only: no mode checks.
        return device.getPower(callback);
    }

    /**
     * SetPower
     */
    public int setPower(int powerLevel, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Unlike setQValue and setFrequency, setPower has no continuous-mode checks, so it reaches
        // the device even during a power-auto or Ex read.
        return device.setPower(powerLevel, callback);
    }

    /**
     * GetQValue
     */
    public int getQValue(QValueCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only, the three checks only.
        return device.getQValue(callback);
    }


    /**
     * SetQValue
     */
    public int setQValue(int qValue, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            // Blocked with code 3 during power-auto read and code 4 during Ex read; a plain
            // continuous read is not checked.
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // The value is not range-checked here.
        return device.setQValue(qValue, callback);
    }


    /**
     * GetFrequency
     */
    public int getFrequency(FrequencyCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only, the three checks only.
        return device.getFrequency(callback);
    }

    /**
     * SetFrequency
     */
    public int setFrequency(int frequencyChannel, ArrayList<Integer> autoFrequencyList, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // The list is passed to the device as given; null or empty lists are not checked here.
        return device.setFrequency(frequencyChannel, autoFrequencyList, callback);
    }

    /**
     * getRssi(RSSIレベルを取得)
     */
    public int getRssi(RssiCallback callback) {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Japanese log text; getRssiEx below has the same checks with English log text.
        return device.getRssi(callback);
    }



    /**
     * getRssiEx(広帯域RSSIレベルを取得)
     */
    public int getRssiEx(RssiCallback callback) {
        // Same three checks as getRssi, so the two differ only in the device method called.
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (RfidProperty.isClaimed() == false) {
            Log.error("not claimed");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // No mode checks, so it can run during any continuous read.
        return device.getRssiEx(callback);
    }


    /**
     * GetBluetoothList
     */
    public int getBluetoothList(ArrayList<String> addressArray) {
        // null/サイズのチェック
        if (addressArray == null) {
            // The argument is checked before the state, so a null list gives OPOS_E_ARG even on a
            // closed instance.
            Log.error("addressArrayがnull");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // The device name set by open picks BLE or classic Bluetooth, so the instance must be
            // open.
            Log.error("State is Close");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }

        // UF-3000の場合は、BLE
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") ) {
            // Uses the stored context, which may still be null after a one-argument open; a null
            // manager returns OPOS_E_FAILURE.
            BluetoothManagerBLE btmBLE = BluetoothManagerBLE.getInstance(getOpenContext());
            if (btmBLE == null) {
                Log.error("BluetoothManagerBLE is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 0);
            }
            // The manager fills the caller's list and its code is returned directly.
            return btmBLE.getBluetoothList(addressArray);
        }
        else {
            // UF-2200 lists through the classic Bluetooth manager.
            BluetoothManager btm =  BluetoothManager.getInstance(getOpenContext());
            if (btm == null) {
                Log.error("BluetoothManager is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 0);
            }
            return btm.getBluetoothList(addressArray);
        }
    }

    /**
     * StartBluetoothDiscovery
     */
    public int startBluetoothDiscovery(Context context, BluetoothDiscoveryEvent event) {
        // null/サイズのチェック
        if (context == null) {
            // A context is required even when one is already stored, because it is passed straight
            // to the managers.
            Log.error("contextがnull");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("State is Close");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }

        Log.info("Start");
        // && binds tighter than ||, so the stored context is replaced for any UF-2200 and for
        // UF-3000 only when the one-argument open was used. With a two-argument open the context
        // given there stays stored.
        if (this.getOpenDeviceName().equalsIgnoreCase("UF-2200")
                || this.getOpenDeviceName().equalsIgnoreCase("UF-3000") && this.isUsedOldOpen == true) {
            Log.info("setOpenContext context = " + context);
            this.setOpenContext(context);
        }
        // UF-3000の場合は、BLE
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") ) {
            // The BLE manager is obtained from the context argument, not the stored one.
            BluetoothManagerBLE btmBLE = BluetoothManagerBLE.getInstance(context);
            if ( btmBLE == null ) {
                Log.error("BluetoothManagerBLE is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 0);
            }
            // 例外をキャッチ
            try {
                // Extended codes tell the failures apart: 0 for no manager, 1 when the manager
                // returns false, 2 when it throws.
                if (btmBLE.startBluetoothDiscovery(context, event) == false) {
                    Log.error("Failed to startBluetoothDiscovery");
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 1);
                }
            }
            catch (Exception ex) {
                // Only the BLE path catches exceptions; an exception from the classic path goes to
                // the caller.
                Log.error("startBluetoothDiscovery Exception");
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 2);
            }
        }
        else {
            // Classic discovery for UF-2200, with the same 0 and 1 extended codes.
            BluetoothManager btm =  BluetoothManager.getInstance(context);
            if ( btm == null ) {
                Log.error("BluetoothManager is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 0);
            }
            // A false return ends with OPOS_E_FAILURE and extended code 1.
            if (btm.startBluetoothDiscovery(context,event) == false) {
                Log.error("Failed to startBluetoothDiscovery");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 1);
            }
        }
        // Success only means discovery was asked to start; results arrive through the event
        // handler, which may be null as in open.
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }


    /**
     * StopBluetoothDiscovery
     */
    public int stopBluetoothDiscovery() {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // close calls this before resetting properties, while the state is still open, so the
            // check passes there.
            Log.error("State is Close");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }

        Log.info("start");
        // UF-3000の場合は、BLE
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") ) {
            Log.info("UF-3000");
            // Stops through the manager for the stored context; a null manager gives extended code
            // 0 and a false result code 1.
            BluetoothManagerBLE btmBLE = BluetoothManagerBLE.getInstance(getOpenContext());
            if ( btmBLE == null ) {
                Log.error("BluetoothManagerBLE is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 0);
            }
            // connectToDevice and close ignore this result, so a failed stop does not stop their
            // work.
            if (btmBLE.stopBluetoothDiscovery() == false) {
                Log.error("stopBluetoothDiscovery error");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 1);
            }
        }
        else {
            Log.info("not UF-3000");
            // Classic path, with the same codes as the BLE path.
            BluetoothManager btm =  BluetoothManager.getInstance(getOpenContext());
            if ( btm == null ) {
                Log.error("BluetoothManager is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 0);
            }
            if (btm.stopBluetoothDiscovery() == false) {
                Log.error("Failed to stopBluetoothDiscovery");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_FAILURE, 1);
            }
        }
        Log.info("end");
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * GetFirmwareVer function
     */
    public int getFirmwareVer(FirmwareVerCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // enableModelCheckProperty calls device.getFirmwareVer directly with its own callback;
        // this public route only returns the string to the caller.
        return device.getFirmwareVer(callback);
    }


    /**
     * GetOptions function
     */
    public int getOptions(HashMap<String, Integer> options) {
        // パラメータを確認
        if (options == null) {
            // Copies every stored option into the caller's map with putAll: existing keys in that
            // map are overwritten and other keys are left. LogLevel is included only after preOpen
            // has run.
            Log.error("パラメータ optionsが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }

        // オプションをコピー
        options.putAll(optionPack);
        // The copy is a snapshot; later changes to the caller's map do not reach optionPack.
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }


    /**
     * SetOptions function
     */
    public int setOptions(HashMap<String, Integer> options) {
        // パラメータを確認
        if (options == null) {
            // Changing options needs an open instance but no connection.
            Log.error("パラメータ optionsが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }

        // STEP1 パラメータ(キー)を取り出す
        Iterator<Map.Entry<String, Integer>> ite = options.entrySet().iterator();
        // Every entry is checked before any is stored, so one bad entry leaves all options
        // unchanged. With several bad entries, which error is returned depends on HashMap
        // iteration order.
        while (ite.hasNext()) {
            Map.Entry<String, Integer> opt = ite.next();
            // STEP1 キー存在チェック
            if (!optionPack.containsKey(opt.getKey())) {
                // Keys are matched exactly, so "timeout" is unknown; any key outside optionPack
                // gives OPOS_E_OPT with extended code 1.
                Log.error("不正なキー");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 1);
            }
            // STEP2 Timeout値(数値)チェック
            if (opt.getKey().equals("Timeout")) {
                // Checked keys are unboxed with intValue, so a null value for one of them throws
                // NullPointerException instead of returning a code.
                int timeout = opt.getValue().intValue();
                // Allowed: OPOS_FOREVER, or 6000 to 600000 inclusive. For example 5000 gives
                // extended code 101 and 6000 passes.
                if (timeout != TecRfidSuite.OPOS_FOREVER && (timeout < 6000 || 600000 < timeout)) {
                    Log.error("タイムアウト値不正 timeout = " + timeout);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 101);
                }
            }
            // STEP2 ConnectTimeout値(数値)チェック
            if (opt.getKey().equals("ConnectTimeout")) {
                // ConnectTimeout has no OPOS_FOREVER exception: only 12000 to 60000 passes, so
                // 36000 is fine and 61000 returns code 102.
                int timeout = opt.getValue().intValue();
                // Both ends inclusive.
                if (timeout < 12000 || 60000 < timeout) {
                    Log.error("ConnectTimeout Value Out of range. timeout = " + timeout);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 102);
                }
            }
            // STEP2 ZeroFire値(数値)チェック
            if (opt.getKey().equals("ZeroFire")) {
                // Only 0 or 1, as the default comment describes; anything else returns 201.
                int zeroFire = opt.getValue().intValue();
                if (zeroFire != 0 && zeroFire != 1) {
                    Log.error("zeroFire値不正 zeroFire = " + zeroFire);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 201);
                }
            }
            // STEP2  LogOutput値(数値)チェック
            if (opt.getKey().equals("LogOutput")) {
                // 0, 1 or 2 (off, file, console per the defaults); other values return 301.
                int logOutput = opt.getValue().intValue();
                if (logOutput != 0 && logOutput != 1 && logOutput != 2) {
                    Log.error("logOutput値不正 logOutput = " + logOutput);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 301);
                }
            }
            // STEP2 MultiFilterEnsure値(数値)チェック
            if (opt.getKey().equals("MultiFilterEnsure")) {
                // Two-step check: outside 32 to 224 returns 501, inside but not a multiple of 32
                // returns 502. So only 32, 64, 96, 128, 160, 192 and 224 pass; 100 gives 502 (100
                // % 32 = 4) and 256 gives 501.
                int multiFilterEnsure = opt.getValue().intValue();
                // The range test comes first, so 0, a multiple of 32, still returns 501.
                if (multiFilterEnsure < 32 || multiFilterEnsure > 224) {
                    Log.error("multiFilterEnsure値不正 multiFilterEnsure = " + multiFilterEnsure);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 501);
                } else if (multiFilterEnsure % 32 != 0) {
                    Log.error("multiFilterEnsure値不正 multiFilterEnsure = " + multiFilterEnsure);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 502);
                }
            }
            // STEP2 double read Enable値(enable or disable)チェック
            if (opt.getKey().equals("TwiceDuplicateEnable")) {
                // 0 or 1 only, otherwise 601.
                int twiceDuplicateEnable = opt.getValue().intValue();
                if (twiceDuplicateEnable != 0 && twiceDuplicateEnable != 1) {
                    Log.error("twiceDuplicateEnable値不正 twiceDuplicateEnable = " + twiceDuplicateEnable);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 601);
                }
            }
            // STEP2 double read Time値(数値)チェック
            if (opt.getKey().equals("TwiceDuplicateTime")) {
                // Any value from 0 up passes; negatives return 611.
                int twiceDuplicateTime = opt.getValue().intValue();
                if (twiceDuplicateTime < 0) {
                    Log.error("twiceDuplicateTime値不正 twiceDuplicateTime = " + twiceDuplicateTime);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 611);
                }
            }
            // STEP2 double read Buffer Length値(数値)チェック
            if (opt.getKey().equals("TwiceDuplicateBufLen")) {
                // Same rule as TwiceDuplicateTime, with code 621.
                int twiceDuplicateBufLen = opt.getValue().intValue();
                if (twiceDuplicateBufLen < 0) {
                    Log.error("twiceDuplicateBufLen値不正 twiceDuplicateBufLen = " + twiceDuplicateBufLen);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 621);
                }
            }
            // STEP2  FWRetryCount値(数値)チェック
            if (opt.getKey().equals("FWRetryCount")) {
                // 0 to 99 inclusive, otherwise 701.
                int FWRetryCount = opt.getValue().intValue();
                if (FWRetryCount < 0 || FWRetryCount > 99) {
                    Log.error("FWRetryCount is incorrect. FWRetryCount = " + FWRetryCount);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 701);
                }
            }

            // STEP2  FWRewriteMode値(数値)チェック
            if (opt.getKey().equals("FWRewriteMode")) {
                // 0, 1 or 2, otherwise 702.
                int FWRewriteMode = opt.getValue().intValue();
                if (FWRewriteMode < 0 || FWRewriteMode > 2) {
                    Log.error("FWRewriteMode is incorrect. FWRewriteMode = " + FWRewriteMode);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 702);
                }
            }

            // STEP2 GS1-128DataType値(0 or 1)チェック
            if (opt.getKey().equals("GS1-128DataType")) {
                // 0 or 1, otherwise 801. FullUserDataSize, LogFileSize and LogLevel have no
                // checks, so any value for them is stored.
                int GS1_128DataType = opt.getValue().intValue();
                if (GS1_128DataType < 0 || GS1_128DataType > 1) {
                    Log.error("GS1-128DataType is incorrect. GS1-128DataType = " + GS1_128DataType);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_OPT, 801);
                }
            }
        }
        // Reached only when every entry passed. Keys not in the argument keep their current
        // values.
        optionPack.putAll(options);
        Log.setLogOutPut(optionPack.get("LogOutput"));
        Log.setMaxFileSize(optionPack.get("LogFileSize"));
        // LogLevel must already be in optionPack, put there by preOpen, because the unboxed value
        // is passed on.
        Log.setNowLevel(optionPack.get("LogLevel"));
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }


    /**
     * SelectTagEnable function
     */
    public int selectTagEnable(String filter, int offset, int size, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Filter values are not checked here; the three checks only.
        return device.selectTagEnable(filter, offset, size, callback);
    }

    /**
     * SelectTagDisable function
     */
    public int selectTagDisable(ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Three checks only, no mode checks.
        return device.selectTagDisable(callback);
    }

    /**
     * SelectMultipleTagEnable function
     */
    public int selectMultipleTagEnable(int indexer, String filter, int offset, int size, int condition, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // indexer picks which of several filter slots to set; its range is not checked here.
        return device.selectMultipleTagEnable(indexer, filter, offset, size, condition, callback);
    }

    /**
     * SelectMultipleTagDisable function
     */
    public int selectMultipleTagDisable(int indexer, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Clears one slot chosen by indexer; selectMultipleTagAllDisable clears them all.
        return device.selectMultipleTagDisable(indexer, callback);
    }

    /**
     * SelectMultipleTagAllDisable function
     */
    public int selectMultipleTagAllDisable(ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Three checks only.
        return device.selectMultipleTagAllDisable(callback);
    }


    /**
     * getFilterInfo
     */
    public int getFilterInfo(int indexer, FilterInfoCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only; the device reports through the callback.
        return device.getFilterInfo(indexer, callback);
    }


    /**
     * GetSavingEnergy function
     */
    public int getSavingEnergy(SavingEnergyCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only, three checks only.
        return device.getSavingEnergy(callback);
    }

    /**
     * SetSavingEnergy function
     */
    public int setSavingEnergy(int energy, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            // Blocked during power-auto (3) and Ex (4) reads; a plain continuous read is allowed.
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // The value goes to the device unchecked.
        return device.setSavingEnergy(energy, callback);
    }
    /**
     * saveMemory function
     */
    public int saveMemory(ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }

        // Same mode rules as setSavingEnergy.
        return device.saveMemory(callback);
    }


    /**
     * setReportSuppliment
     */
    public int setReportSuppliment(int modeType, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // Same mode rules as the other setters; modeType is not checked here.
        return device.setReportSuppliment(modeType, callback);
    }


    /**
     * setSessionID
     */
    public int setSessionID(int sessionID, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // Same mode rules; sessionID is not range-checked here.
        return device.setSessionID(sessionID, callback);
    }


    /**
     * getSessionID
     */
    public int getSessionID(SessionIDCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only, three checks only.
        return device.getSessionID(callback);
    }


    /**
     * getCarrierSenseLevel
     */
    public int getCarrierSenseLevel(RssiCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Uses RssiCallback like getRssi.
        return device.getCarrierSenseLevel(callback);
    }


    /**
     * fireDataEventIfNeed
     */
    public void fireDataEvntIfNeed() {
        // STEP1 Stateのチェック
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Returns nothing, so a closed instance only logs and skips the device call.
            Log.error("状態がClose");
            Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
            return;
        }
        // No claimed or enabled checks, so the device decides whether any data event is due.
        device.fireDataEvntIfNeed();
    }


    /**
     * StartMonitoringTriggerSwState
     */
    public int startMonitoringTriggerSwState(int monitoringInterval, TriggerEventHandler triggerEvent, ErrorEventHandler errorEvent)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Blocked only by the Ex read with code 4; plain and power-auto reads do not stop trigger
        // monitoring.
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // The interval is passed unchecked.
        return device.startMonitoringTriggerSwState(monitoringInterval, triggerEvent, errorEvent);
    }

    /**
     * StopMonitoringTriggerSwState
     */
    public void stopMonitoringTriggerSwState(EndCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            // Even when closed the callback is invoked, so a caller waiting on it always gets a
            // reply; a null callback throws here.
            callback.onCallback();
            return;
        }
        // No claimed or enabled checks on the way to the device.
        device.stopMonitoringTriggerSwState(callback);
    }

    /**
     * StartReadBarcode
     */
    public int startReadBarcode(ReadBarcodeCallback callback, Context context) {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        //continuousRead error
        if (RfidProperty.isContinuousReadMode() == true) {
            Log.error("既に継続リード実行中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // After the mode checks comes the scanner decision: undecided (connect or release reset
        // it, and only enableModelCheckProperty sets it) gives OPOS_E_ILLEGAL with
        // INDEFINITE_SCANNER_ERROR. getIsAvailableScanner is called twice and logs each time.
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.INDEFINITE_SCANNER_ERROR);
        }
        // スキャナ有無の判定
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt()) {
            // A model judged to have no scanner gives OPOS_E_ILLEGAL with
            // NON_AVAILABLE_SCANNER_ERROR.
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.NON_AVAILABLE_SCANNER_ERROR);
        }


        // Reached only when the scanner is marked available, no continuous mode runs, and the
        // reader is open, claimed and enabled.
        return device.startReadBarcode(callback, context);
    }

    /**
     * StopReadBarcode
     */
    public int stopReadBarcode(ReadBarcodeCallback callback)
    {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }

        // Stopping a barcode read checks the scanner decision but no continuous mode.
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt() ) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.INDEFINITE_SCANNER_ERROR);
        }
        // スキャナ有無の判定
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt() ) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.NON_AVAILABLE_SCANNER_ERROR);
        }

        // The callback type matches startReadBarcode.
        return device.stopReadBarcode(callback);
    }


    /**
     * GetTriggerSwModeBarcode
     */
    public int getTriggerSwModeBarcode(TriggerSwModeCallback callback)
    {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt() ) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.INDEFINITE_SCANNER_ERROR);
        }
        // スキャナ有無の判定
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt() ) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.NON_AVAILABLE_SCANNER_ERROR);
        }

        // Gated on the scanner decision only; no mode checks.
        return device.getTriggerSwModeBarcode(callback);
    }

    /**
     * SetTriggerSwModeBarcode
     */
    public int setTriggerSwModeBarcode(int trigMode, ResultCallback callback)
    {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            // Unlike getTriggerSwModeBarcode, the setter checks modes 3 and 4 first, so during
            // those reads it returns OPOS_E_RUNNING before the scanner is checked.
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // Only after the mode checks pass is the scanner decision consulted.
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt() ) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.INDEFINITE_SCANNER_ERROR);
        }
        // スキャナ有無の判定
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt() ) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.NON_AVAILABLE_SCANNER_ERROR);
        }

        // Reached only with a scanner present and neither power-auto nor Ex read running.
        return device.setTriggerSwModeBarcode(trigMode, callback);
    }

    /**
     * getSdkOptions
     */
    public int getSdkOptions(HashMap<String, String> sdkoptions)
    {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt() ) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.INDEFINITE_SCANNER_ERROR);
        }
        // スキャナ有無の判定
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt() ) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.NON_AVAILABLE_SCANNER_ERROR);
        }

        // These SDK options are string-valued and gated on the scanner, so they are separate from
        // optionPack and getOptions.
        return device.getSdkOptions(sdkoptions);
    }


    /**
     * setSdkOptions
     */
    public int setSdkOptions(HashMap<String, String> sdkoptions)
    {
        // Stateを確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt() ) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.INDEFINITE_SCANNER_ERROR);
        }
        // スキャナ有無の判定
        if ( getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt() ) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.NON_AVAILABLE_SCANNER_ERROR);
        }

        // Same gate as getSdkOptions.
        return device.setSdkOptions(sdkoptions);
    }


    /**
     * getIsAvailableScanner
     */
    public int getIsAvailableScanner() {
        // STEP1 デバイス種別判定情報取得
        Log.info("Start getIsAvailableScanner");
        // STEP1 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Returns a decision value, not a result code: each failed check gives the undecided
            // value, so callers cannot tell a closed instance from a model not yet checked.
            Log.error("状態がClose");
            return TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
        }
        // STEP2 未接続時はエラー（対応可否未判定を返却）
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
        }
        // STEP3 DeviceEnabledがfalse時はエラー（対応可否未判定を返却）
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
        }

        // Reads the value that checkModelVersion stored; until then it is what connectToDevice or
        // releaseDevice left, namely undecided.
        int ret = RfidProperty.getIsAvailableScanner();
        Log.info("End return = " + ret);
        return ret;
    }


    /**
     * getIsAvailableTagReadMode
     */
    public int getIsAvailableTagReadMode() {
        // STEP1 タグ読取モード対応可否判定情報取得
        Log.info("Start getIsAvailableTagReadMode");
        // STEP1 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Same pattern as getIsAvailableScanner: undecided for closed, unclaimed or disabled.
            Log.error("状態がClose");
            return TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
        }
        // STEP2 未接続時はエラー（対応可否未判定を返却）
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
        }
        // STEP3 DeviceEnabledがfalse時はエラー（対応可否未判定を返却）
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
        }

        // The stored decision set by checkModelVersion.
        int ret = RfidProperty.getIsAvailableTagReadMode();
        Log.info("End return = " + ret);
        return ret;
    }


    /**
     * getIsAvailableTruncate
     */
    public int getIsAvailableTruncate() {
        // STEP1 誤読防止機能対応可否判定情報取得
        Log.info("Start getIsAvailableTruncate");
        // STEP1 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            // Same pattern again, for the truncate decision.
            Log.error("状態がClose");
            return TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
        }
        // STEP2 未接続時はエラー（対応可否未判定を返却）
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
        }
        // STEP3 DeviceEnabledがfalse時はエラー（対応可否未判定を返却）
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
        }

        // Stored by checkModelVersion. Unlike the other two decisions, connectToDevice and
        // releaseDevice do not reset this one.
        int ret = RfidProperty.getIsAvailableTruncate();
        Log.info("End return = " + ret);
        return ret;
    }


    /**
     * GetTagReadMode
     */
    public int getTagReadMode(TagReadModeCallback callback) {
        // STEP1 状態確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // STEP2 デバイス接続状態確認
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // STEP3 DeviceEnabled確認
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }

        // STEP4 タグ読取モード対応可否確認
        if (getIsAvailableTagReadMode() == TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt()) {
            // Undecided and unsupported give OPOS_E_ILLEGAL with different extended codes; the
            // value is read again for the second test.
            Log.error("タグ読取モード設定機能対応未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.INDEFINITE_TAGREADMODE_ERROR);
        }
        // STEP5 タグ読取モード未対応検査
        else if (getIsAvailableTagReadMode() == TecRfidSuite.TagReadModeDecision.NON_AVAILABLE_TAGREADMODE_STATE.getInt()) {
            Log.error("タグ読取モード未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.NON_AVAILABLE_TAGREADMODE_ERROR);
        }
        // Reached only when tag read mode is marked available.
        return device.getTagReadMode(callback);
    }
    /**
     * SetTagReadMode
     * タグ読取モードの変更を行う
     */
    public int setTagReadMode(int tagSpeed, int millerSubCarrier, ResultCallback callback) {
        // STEP1 状態確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // STEP2 デバイス接続状態確認
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // STEP3 DeviceEnabled確認
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // STEP4 タグ読取モード対応可否確認
        if (getIsAvailableTagReadMode() == TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt()) {
            // The capability check comes before the mode checks, so an unsupported model reports
            // OPOS_E_ILLEGAL even during a continuous read.
            Log.error("タグ読取モード設定機能対応未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.INDEFINITE_TAGREADMODE_ERROR);
        }
        // STEP5 タグ読取モード未対応検査
        else if (getIsAvailableTagReadMode() == TecRfidSuite.TagReadModeDecision.NON_AVAILABLE_TAGREADMODE_STATE.getInt()) {
            Log.error("タグ読取モード未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, TecRfidSuite.NON_AVAILABLE_TAGREADMODE_ERROR);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            // After the capability gate, the usual 3 and 4 mode checks.
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // Both values go to the device unchecked.
        return device.setTagReadMode(tagSpeed, millerSubCarrier, callback);
    }

    /**
     * EnableModelCheckProperty
     * 対応可否の判定を行う
     */
    public int enableModelCheckProperty(ResultCallback callback) {
        // STEP1 状態確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // STEP2 デバイス接続状態確認
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // STEP3 DeviceEnabled確認
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // STEP4 パラメータ検査
        if (null == callback) {
            // The callback is required because checkModelVersion calls it with no null check.
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // The return value only reports whether the firmware request was sent; the decisions are
        // stored later, in the callback.
        return checkModelVersion(callback);
    }

    /**
     * checkModelVersion
     * 機種情報の取得
     */
    private int checkModelVersion(ResultCallback callback) {
        // Holds the synchronous result of sending the request.
        int result;
        // Asks the device for its firmware string; the three decisions are written inside this
        // callback, so they stay undecided until it runs.
        result = device.getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {
                // STEP1 戻り値検査
                if (resultCode != TecRfidSuite.OPOS_SUCCESS) {
                    // On failure no decision is changed, so scanner and tag-read-mode remain
                    // undecided after a connect.
                    Log.error("getFirmwareVer callback error.resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                }
                else {
                    // STEP2 スキャナ対応可否判定処理
                    RfidProperty.setIsAvailableScanner(checkIsAvailableScanner( firmVer ));
                    // STEP3 タグ読取モード対応可否判定処理
                    RfidProperty.setIsAvailableTagReadMode(checkIsAvailableTagReadMode( firmVer ));
                    // STEP4 誤読防止機能対応可否判定処理
                    RfidProperty.setIsAvailableTruncate(checkIsAvailableTruncate(firmVer));

                }
                // The caller's callback runs on every path, success or failure, with the codes the
                // device reported.
                callback.onCallback(resultCode, resultCodeExtended);
            }
        });
        // STEP2 戻り値検査
        if (result != TecRfidSuite.OPOS_SUCCESS) {
            Log.error("getFirmwareVer error.resultCode=" + result);
        }
        // A failed send is only logged; the code goes back to the caller, and whether the callback
        // then runs depends on the device.
        return result;
    }

    /**
     * checkIsAvailableScanner
     * スキャナ対応可否判定処理
     */
    private int checkIsAvailableScanner( String firmVer ) {
        // Starts as undecided; for UF-2200 it stays so when the firmware string is too short to
        // hold a region.
        int iRet = TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
        Log.debug("checkIsAvailableScanner() enter");
        Log.debug("firmFullVer:" + firmVer);

        // UF-3000の場合は、モデル名の型式文字("Q")でスキャナ有無を判定する
        if ( this.getOpenDeviceName().equalsIgnoreCase("UF-3000") ) {
            // For UF-3000 the string must have at least 36 characters, or substring throws; there
            // is no length guard on this branch.
            String modelname = firmVer.substring(MODELNAME_LOCATION, (MODELNAME_LOCATION + MODELNAME_LENGTH));
            Log.debug("modelname;" + modelname);
            // Takes one character at offset 10 of the model-name field (the length of UF-3000-Hx),
            // which is character 26 of the firmware string; the first ten characters are not
            // compared.
            String type = modelname.substring(MODELNAME_UF3000_HX_STRING.length(), MODELNAME_UF3000_HX_STRING.length() + 1);
            // Exact match on upper-case Q; any other character marks the scanner unavailable.
            if (type.equals("Q")) {
                iRet = TecRfidSuite.ScannerDecision.AVAILABLE_SCANNER.getInt();
            } else {
                iRet = TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt();
            }
            Log.debug("checkIsAvailableScanner() leave ret:" + iRet);
            return iRet;
        }

        // 仕向け地情報がある場合のみ判定する
        if (firmVer.length() > REGION_LOCATION + REGION_LENGHT) {
            // Strict >: a string of exactly 39 characters would fit the region but stays
            // undecided. The region is characters 36 to 38, trimmed.
            String type = firmVer.substring(REGION_LOCATION, (REGION_LOCATION + REGION_LENGHT)).trim();
            Log.debug("type   :" + type);
            // JP4, JP5 and JP6 have a scanner; every other region, JP1 to JP3 and unknown ones, is
            // marked without one.
            if (type.equals(REGION_HMB_JP4) || type.equals(REGION_HRB_JP5) || type.equals(REGION_HLB_JP6)) {
                iRet = TecRfidSuite.ScannerDecision.AVAILABLE_SCANNER.getInt();
            } else {
                iRet = TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt();
            }
        }
        Log.debug("checkIsAvailableScanner() leave ret:" + iRet);
        // Returns the decision; checkModelVersion stores it.
        return iRet;
    }


    /**
     * checkIsAvailableTagReadMode
     * タグ読取モード対応可否判定処理
     */
    private int checkIsAvailableTagReadMode( String firmVer ) {
        // Stays undecided when the string is too short or its region is none of the six known
        // codes.
        int iRet = TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
        Log.debug("checkIsAvailableTagReadMode() enter");
        Log.debug("firmFullVer:" + firmVer);

        // UF-3000の場合は、常にタグ読取モード対応可
        if ( this.getOpenDeviceName().equalsIgnoreCase("UF-3000") ) {
            // UF-3000 is accepted without looking at the string.
            iRet = TecRfidSuite.TagReadModeDecision.AVAILABLE_TAGREADMODE_STATE.getInt();
            Log.debug("checkIsAvailableTagReadMode() leave ret:" + iRet);
            return iRet;
        }
        // Requires more than 45 characters, enough for the revision, even for JP4 to JP6 where
        // only the region is read.
        if (firmVer.length() > FIRMWARE_VERSION_LOCATION + FIRMWARE_VERSION_LENGHT) {
            // The region is read from the same offset as in checkIsAvailableScanner.
            String type = firmVer.substring(REGION_LOCATION, (REGION_LOCATION + REGION_LENGHT)).trim();
            Log.debug("type   :" + type);
            if (type.equals(REGION_HMB_JP4) || type.equals(REGION_HRB_JP5) || type.equals(REGION_HLB_JP6)) {
                iRet = TecRfidSuite.TagReadModeDecision.AVAILABLE_TAGREADMODE_STATE.getInt();
            } else if (type.equals(REGION_HMR_JP1) || type.equals(REGION_HRB_JP2) || type.equals(REGION_HLB_JP3)) {
                // For JP1 to JP3 the revision, characters 41 to 44, trimmed, decides.
                String firmWareVer = firmVer.substring(FIRMWARE_VERSION_LOCATION, (FIRMWARE_VERSION_LOCATION + FIRMWARE_VERSION_LENGHT)).trim();
                Log.debug("firmWareVer   :" + firmWareVer);
                // For example region JP2 with revision #00C gives unsupported, while #00D gives
                // supported; any revision outside A to C counts as supported.
                if (firmWareVer.equals(FIRMWARE_VERSION_A) || firmWareVer.equals(FIRMWARE_VERSION_B) || firmWareVer.equals(FIRMWARE_VERSION_C) ) {
                    // #00A～#00C はタグ読取モード未対応
                    iRet = TecRfidSuite.TagReadModeDecision.NON_AVAILABLE_TAGREADMODE_STATE.getInt();
                } else {
                    // それ以外はタグ読取モード対応可
                    iRet = TecRfidSuite.TagReadModeDecision.AVAILABLE_TAGREADMODE_STATE.getInt();

                }
            }
        }
        Log.debug("checkIsAvailableTagReadMode() leave ret:" + iRet);
        return iRet;
    }

    /**********************************************************************
     * checkIsAvailableTruncate
     * 誤読防止機能対応可否判定処理
     **********************************************************************/
    private int checkIsAvailableTruncate( String firmVer ){
        // Starts undecided, and stays so for UF-2200 strings of 45 characters or fewer.
        int iRet = TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
        String modelname,firmWareVer;
        Log.debug("checkIsAvailableTruncate() enter");
        Log.debug("firmFullVer:" + firmVer);

        // UF-3000の場合は、常に対応可
        if ( this.getOpenDeviceName().equalsIgnoreCase("UF-3000") ) {
            // UF-3000 is accepted without looking at the string.
            iRet = TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt();
            Log.debug("checkIsAvailableTruncate() leave ret:" + iRet);
            return iRet;
        }
        // Same length rule as checkIsAvailableTagReadMode: more than 45 characters.
        if (firmVer.length() > FIRMWARE_VERSION_LOCATION + FIRMWARE_VERSION_LENGHT) {
            // The 20-character model field is trimmed, so trailing padding does not stop the exact
            // match below.
            modelname   = firmVer.substring(MODELNAME_LOCATION , (MODELNAME_LOCATION + MODELNAME_LENGTH)).trim();
            firmWareVer = firmVer.substring(FIRMWARE_VERSION_LOCATION, (FIRMWARE_VERSION_LOCATION + FIRMWARE_VERSION_LENGHT)).trim();

            Log.debug("modelname  :" + modelname);
            Log.debug("firmWareVer:" + firmWareVer);
            // The HxB model needs a revision past #00B: #00A and #00B are unsupported, #00C and
            // later are supported.
            if(modelname.equals(MODELNAME_HXB_STRING)){
                 if(firmWareVer.equals( FIRMWARE_VERSION_A )
                 || firmWareVer.equals( FIRMWARE_VERSION_B )) {
                     Log.debug("UF-2200-HxB 誤読防止機能未対応");
                     iRet = TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt();
                 }else{
                     Log.debug("UF-2200-HxB 誤読防止機能対応");
                     iRet = TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt();
                 }
            }else if( modelname.equals(MODELNAME_STRING)){
                // The plain UF-2200 needs a revision past #00E: #00A to #00E unsupported, any
                // other revision, for example #00F, supported.
                if (firmWareVer.equals(FIRMWARE_VERSION_A)
                || firmWareVer.equals(FIRMWARE_VERSION_B)
                || firmWareVer.equals(FIRMWARE_VERSION_C)
                || firmWareVer.equals(FIRMWARE_VERSION_D)
                || firmWareVer.equals(FIRMWARE_VERSION_E)) {
                    Log.debug("UF-2200 誤読防止機能未対応");
                    iRet = TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt();
                } else {
                    Log.debug("UF-2200 誤読防止機能対応");
                    iRet = TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt();
                }
            }else {
                    /*UF-2200以外は未対応*/
                Log.debug( "UF-2200以外のFW 誤読防止機能未対応");
                // Any other model name is marked unsupported, not undecided.
                iRet = TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt();
            }
        }
        Log.debug("checkIsAvailableTruncate() leave ret:" + iRet);
        return iRet;
    }

    /**
     * SetWaveStrengthStage function
     */
    public int setWaveStrengthStage(int stage, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // Same mode rules as the other setters; stage is not checked here.
        return device.setWaveStrengthStage(stage, callback);
    }


    /**
     * SetFlagAB
     */
    public int setFlagAB(int flag, ResultCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // Blocked during power-auto and Ex reads; a plain continuous read is allowed.
        return device.setFlagAB(flag, callback);
    }


    /**
     * GetFlagAB
     */
    public int getFlagAB(FlagABCallback callback)
    {
        // 状態を確認
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        // 未接続時は、エラー
        if (RfidProperty.isClaimed() == false) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        // DeviceEnabledが必要
        if (RfidProperty.isDeviceEnabled() == false) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only, three checks only.
        return device.getFlagAB(callback);
    }


    /**
     * SetReportExtendedEPC
     */
    public int setReportExtendedEPC(int phase, int rssi, int antenna, ResultCallback callback)
    {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Unlike most setters this also blocks a plain continuous read, with code 0, so the
        // extended EPC report cannot change while any read mode runs.
        if (RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード実行中につき設定変更できません");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
        }
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // The three values go to the device unchecked; connectToDevice also calls the device's
        // initExtendedEPCSetting on each new link.
        return this.device.setReportExtendedEPC(phase, rssi, antenna, callback);
    }

    /**
     * GetReportExtendedEPC
     */
    public int getReportExtendedEPC(ExtendedEPCCallback callback)
    {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only, three checks only.
        return this.device.getReportExtendedEPC(callback);
    }


    /**
     * SetAntennaDuplicateCheck
     */
    public int setAntennaDuplicateCheck(int checked, ResultCallback callback)
    {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        if (RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード実行中につき設定変更できません");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
        }
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // Same four mode checks as setReportExtendedEPC.
        return device.setAntennaDuplicateCheck(checked, callback);
    }


    /**
     * GetAntennaDuplicateCheck
     */
    public int getAntennaDuplicateCheck(AntennaDuplicateCheckCallback callback)
    {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Read-only, three checks only.
        return device.getAntennaDuplicateCheck(callback);
    }

    /**
     * GetMisreadingPreventionSettings
     */
    public int getMisreadingPreventionSettings(MisreadingPreventionSettingsCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // 対応NG
        if (getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt()) {
            // Gated on the truncate decision, but with OPOS_E_UNAVAILABLE, where the scanner and
            // tag-read-mode gates use OPOS_E_ILLEGAL.
            Log.error("誤読防止機能対応未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, TecRfidSuite.INDEFINITE_TRUNCATE_ERROR);
        }
        if (getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt()) {
            Log.error("誤読防止機能未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, TecRfidSuite.NON_AVAILABLE_TRUNCATE_ERROR);
        }

        // Reached only when checkModelVersion marked truncate available.
        return device.getMisreadingPreventionSettings(callback);
    }

    /**
     * SetMisreadingPreventionSettings
     */
    public int setMisreadingPreventionSettings(int id, ResultCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Capability first, then modes, as in setTagReadMode.
        if (getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt()) {
            Log.error("誤読防止機能対応未判定状態です");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, TecRfidSuite.INDEFINITE_TRUNCATE_ERROR);
        } else if (getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt()) {
            Log.error("誤読防止機能未対応");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, TecRfidSuite.NON_AVAILABLE_TRUNCATE_ERROR);
        }
        // Plain continuous read (code 0) and Ex read (code 4) block this setter; power-auto read
        // is not checked.
        if (RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード実行中につき設定変更できません");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }

        // id is not checked here.
        return device.setMisreadingPreventionSettings(id, callback);
    }


    /**
     * IsPowerAutomaticAdjustmentContinuousReadMode
     */
    public boolean isPowerAutomaticAdjustmentContinuousReadMode() {
        Log.info("Start isPowerAutomaticAdjustmentContinuousReadMode");
        // No state checks: the flag is read even when closed or unclaimed.
        boolean ret = RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode();
        Log.info("End return = " + ret);
        return ret;
    }


    /**
     * StartPowerAutomaticAdjustmentContinuousReadMode
     */
    public int startPowerAutomaticAdjustmentContinuousReadMode(int timeout, ResultCallback callback, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Refuses if any of the three continuous modes runs, with codes 0, 3 and 4, so only one
        // mode can be active.
        if (RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
        }
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // Sets nothing itself; the device sets the mode flag that the other methods test.
        return device.startPowerAutomaticAdjustmentContinuousReadMode(timeout, callback, dataEvent, errorEvent);
    }

    /**
     * StopPowerAutomaticAdjustmentContinuousReadMode
     */
    public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Stopping when power-auto read is not running gives OPOS_E_ILLEGAL with code 3.
        if (!RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モードを開始していません。");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 3);
        }
        // The callback is checked after the mode, so with no mode running a null callback still
        // gets OPOS_E_ILLEGAL rather than OPOS_E_ARG.
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
        }
        // The device reports completion through the callback.
        return device.stopPowerAutomaticAdjustmentContinuousReadMode(callback);
    }
    /**
     * ChangeContinuousReadMode
     */
    public int changeContinuousReadMode(int readMode, ResultCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Allowed while power-auto or plain continuous read runs; Ex read alone does not qualify
        // and returns OPOS_E_ILLEGAL with code 4.
        if (!RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() && !RfidProperty.isContinuousReadMode()) {
            Log.error("連続読取モード中でないと変更できません");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 4);
        }
        // Same order as in the power-auto stop: mode first, then the null check.
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
        }
        // readMode is not checked here.
        return device.changeContinuousReadMode(readMode, callback);
    }


    /**
     * GetUSBCharging
     */
    public int getUSBCharging(USBChargingCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("Not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // The getters in this group refuse a null callback with OPOS_E_ARG; the matching setters
        // do not check it.
        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        return device.getUSBCharging(callback);
    }


    /**
     * SetUSBCharging
     */
    public int setUSBCharging(int charging, ResultCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("Not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Three checks only; charging and callback go to the device unchecked.
        return device.setUSBCharging(charging, callback);
    }


    /**
     * GetAntennaPolarization
     */
    public int getAntennaPolarization(AntennaPolarizationCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("Not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Null callback gives OPOS_E_ARG, code 0.
        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        return device.getAntennaPolarization(callback);
    }


    /**
     * SetAntennaPolarization
     */
    public int setAntennaPolarization(int polarization, ResultCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("Not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // No null check on the callback, unlike the getter.
        return device.setAntennaPolarization(polarization, callback);
    }


    /**
     * GetThermalControl
     */
    public int getThermalControl(ThermalControlCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("Not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Null callback gives OPOS_E_ARG.
        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        return device.getThermalControl(callback);
    }


    /**
     * SetThermalControl
     */
    public int setThermalControl(int control, ResultCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("Not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // No null check on the callback.
        return device.setThermalControl(control, callback);
    }


    /**
     * GetBatteryExtendedData
     */
    public int getBatteryExtendedData(BatteryExtendedDataCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("Not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Null callback gives OPOS_E_ARG.
        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        return device.getBatteryExtendedData(callback);
    }


    /**
     * GetFWFileVersion
     */
    public int getFWFileVersion(String FWfile, ArrayList<String> version) {
        // try/finally makes "End" appear in the log on each return, including the closed case.
        try {
            Log.info("Start Fwfile = " + FWfile);
            if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
                Log.error("not open");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
            }

            // Needs only an open instance, so a firmware file can be read before connecting; the
            // version goes into the caller's list.
            return device.getFWFileVersion(FWfile, version);

        } finally {
            Log.info("End");
        }
    }

    /**
     * UpdateFW
     */
    public int updateFW(String FWfile, FWUpdateResultCallbackHandler callback, FWUpdateEventHandler updateEvent) {
        // Same try/finally logging as getFWFileVersion.
        try {
            Log.info("Start");

            if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
                Log.error("not open");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
            }
            if (!RfidProperty.isClaimed()) {
                Log.error("not claimed");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
            }
            if (!RfidProperty.isDeviceEnabled()) {
                Log.error("DeviceEnabled is not true");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
            }

            // Unlike getFWFileVersion, an update needs a claimed, enabled reader. No continuous
            // mode is checked here.
            return device.updateFW(FWfile, callback, updateEvent);

        } finally {
            Log.info("End");
        }
    }


    /**
     * GetDoubleReadMode
     */
    public int getDoubleReadMode(DoubleReadModeCallback callback) {
        Log.info("Start");
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("not claimed");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Null callback gives OPOS_E_ARG. "End" is logged before the device call, not after.
        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        Log.info("End");
        // The device's code is returned directly.
        return device.getDoubleReadMode(callback);
    }


    /**
     * SetDoubleReadMode
     */
    public int setDoubleReadMode(int mode, ResultCallback callback) {
        Log.info("Start");
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("not open");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("not claimed");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        Log.info("End");
        // No mode or null checks; mode and callback go to the device as given.
        return device.setDoubleReadMode(mode, callback);
    }


    /**
     * StartReadTagsEx
     */
    public int startReadTagsEx(int cmd, String filterID, String filtermask, int start, int length, int timeout, String password, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("State is Close.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not connected to device.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Refuses if any of the three continuous modes runs, codes 0, 3 and 4.
        if (RfidProperty.isContinuousReadMode()) {
            Log.error("ContinuousReadMode is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
        }
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("PowerAutomaticAdjustmentContinuousReadMode is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
        }
        if (RfidProperty.isContinuousReadModeEx() == true) {
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
        }
        // The device sets the Ex flag that stopReadTagsEx requires and that blocks the other
        // setters with code 4.
        return device.startReadTagsEx(cmd, filterID, filtermask, start, length, timeout, password, dataEvent, errorEvent);
    }


    /**
     * StopReadTagsEx
     */
    public int stopReadTagsEx(ResultCallback callback) {
        if (RfidProperty.getState() == TecRfidSuite.OPOS_S_CLOSED) {
            Log.error("State is Close.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_CLOSED, 0);
        }
        if (!RfidProperty.isClaimed()) {
            Log.error("Not connected to device.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTCLAIMED, 0);
        }
        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_DISABLED, 0);
        }
        // Only an Ex read can be stopped here; otherwise OPOS_E_ILLEGAL with code 0.
        if (!RfidProperty.isContinuousReadModeEx()) {
            Log.error("ContinuousReadModeEx is not true.");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }
        // The callback is passed unchecked.
        return device.stopReadTagsEx(callback);
    }
}
