package jp.co.talvito;

import android.os.Environment;
import android.text.TextUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerEventResultHandler;
import jp.co.talvito.model.TagPack;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import jp.co.talvito.callback.FirmwareVerCallback;
import android.content.Context;
import android.os.Build;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.BatteryReadCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import java.util.List;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.TriggerSwModeCallback;
import java.util.ArrayList;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.QValueCallback;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.FilterInfoCallback;
import java.io.File;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import android.media.MediaPlayer;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.TagReadModeCallback;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.USBChargingCallback;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import jp.co.talvito.callback.DoubleReadModeCallback;

/**
 * Device class for the UF-2200 reader.
 * UF2200系の処理クラス
 *
 * Public methods only check input and enqueue commands: each request is queued as a CommandBean,
 * with the caller's callback stored in that bean. A return of 0 means the command was queued; the
 * real outcome arrives later through the callback.
 *
 * Tag select and multiple-tag select operations run their configuration reads and writes on a
 * single background executor.
 *
 * It changes single bit fields of reader settings by reading the current value and writing it
 * back with only those bits replaced; this is how it gets and sets the antenna duplicate check and
 * the misreading prevention setting through the PCW and PP1 configuration values. It also covers
 * barcode reading, the trigger switch settings, the continuous read modes (start, stop and
 * switch) and the SDK settings file under mStoragePath, which it reads and rewrites.
 */
class UF2200Device extends AbstractDevice {

    private static final int PW_LEN = 4;

	
	
	/**
	 * Bluetooth 接続コネクション
	 */
	private BluetoothConnection bluetoothConnection = null;
	
	
	/**
	 * デバイスリスナ
	 */
	protected DeviceListener listener = null;

	/**
	 * Commands from public calls are queued here. Each method returns 0 as soon as its command is
	 * queued, and the outcome is delivered later through its callback.
	 */
	protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();


    /**
     * Configuration commands with isPriority set are queued here instead of in inputQueue.
     */
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();

	/**
	 * Tag buffer drained by takeContinuousTag. Access to it is guarded by mLock.
	 */
	private HashMap<String, TagPack> dataEventBuffar = new HashMap<>();


    /**
     * Maps a String key to a Date. It is cleared each time power automatic adjustment continuous
     * read mode starts.
     */
    protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<>();
    protected DataEventHandler dataEventHandler         = null; // 継続リード データイベントハンドラ

    // 停止コマンド用
    private ResultCallback stopCallback = null;     // 停止コマンドコールバック
    private boolean stopReqFlg = false;           // 停止コマンド実行中フラグ
	
	
	/**
	 * T+(), T※()コマンドのタイムアウト(ミリ秒)
	 */
	protected int startReadTagsExTimeout = 600000;
	
	/**
	 * T+, T※ コマンド用タイムアウトタイマ
	 */
	protected Timer timeoutTimer = null;
	
	/**
	 * 汎用エラーコールバック
	 */
	protected ErrorEventHandler errorEventHandler = null;
	
	/**
	 * T+, T※ コマンドのstartReadTagsEx()処理中フラグ
	 */
	protected boolean startReadTagsExStartingFlag = false;
    protected int readKind = 0;  // タグ検出動作のREAD種

    // オフセット指定(コマンド内の有効エリア指定)
    protected int offsetOfBlockData = 0;              // インベントリのオフセット
    protected int lengthOfBlockData = 0;              // インベントリの長さ
    protected int offsetOfCmd = 0;              // コマンド種別オフセット


    CommandBean saveCommand;
    /**
     * Static, so every UF2200Device instance shares this lock and serializes data events together.
     */
    static final Object mLock = new Object();

    AplResultBean masterTDRet = null; // Retained until TD ends
	/**
	 * 処理中断要求時にtrueとなります
	 */
	protected boolean requestBreak = false;

    /**
     * Semaphore used to wait for the saveMemory result
     */
    private Semaphore mSemaphore;

    /**
     * Tag speed sits in bits 8-10 and the Miller subcarrier in bits 16-17. For example, 0x20300
     * gives speed (0x20300 & 0x0700) >> 8 = 3 and subcarrier (0x20300 & 0x30000) >> 16 = 2.
     */
    public static final int MASK_TAG_SPEED = 0x0700;
    public static final int MOVE_TAG_SPEED = 8;
    public static final int MASK_MILLER_SUBCARRIER = 0x30000;
    public static final int MOVE_MILLER_SUBCARRIER = 16;
    /**
     * This is the union of the two masks above: 0x0700 | 0x30000 = 0x30700.
     */
    public static final int MASK_TAG_READMODE = 0x30700;

    public int mPhaseReport = 0;         // Report phase selection function
    public int mRssiReport = 0;          // Report tag square input level selection function
    public int mAntennaReport = 0;       // Report output antenna

    /**
     * Holds bit D22 of PCW. It is updated only after a successful read in getAntennaDuplicateCheck
     * or a successful write in setAntennaDuplicateCheck.
     */
    public int mDuplicationCheck = 0;	// 0：重複チェック無し、1：重複チェック有

    /**
     * One permit, so the get and set duplicate check calls run one at a time. Every path that
     * acquires the permit must release it in its final listener, or later calls wait forever.
     */
    private Semaphore mPhaseSemaphore = new Semaphore(1);

    /** 旧FWバージョンフラグ */
    private Boolean mOldFWVersion = false;

	// RSSIレポート1(FRC)設定
	private Boolean mReportFRCrssi = false;

	// RSSIレポート2(SW0)設定
	private Boolean mReportSW0rssi = false;

    /**
     * モード切替フラグ
     */
    private boolean modeChangingFlag = false;

    static final Object mTriggerLock = new Object();

    public String mFirmwareVer;



    /**
     * Sound files are read from this path plus "/TEC/sound/".
     */
    public String mStoragePath = Environment.getExternalStorageDirectory() + "";

	/**
	 * The single worker thread runs one queued operation at a time, and each task blocks on its
	 * latch until it finishes, so register sequences from different calls never interleave.
	 */
	private final ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();
    /**
     * This is set by a listener that has already passed a failure to the caller. It tells the
     * background thread to stop without calling back again.
     */
    private boolean mCallbackOccurred = false;

    private Timer monitoringTriggerSwStateTimer = null;                 //トリガスイッチ系の監視タイマ
    private MonitoringTriggerSwStateTask monitoringTriggerSwStateTask = null;         //トリガスイッチ系の監視タイマ実装内容
    protected boolean monitoringTriggerSwStateMode = false;             //トリガスイッチ状態監視中か否か
	
	
	/**
	 * トリガ状態を保持します
	 */
	private int triggerSwState = -1;

    /**
     * Each run only queues one StartMonitoringTriggerSwState command. The send loop transmits it.
     */
    private class MonitoringTriggerSwStateTask extends TimerTask {
        private TriggerEventHandler triggerEvent = null;
        private ErrorEventHandler errorEvent = null;


        private MonitoringTriggerSwStateTask(TriggerEventHandler listener, ErrorEventHandler errEvent) {
            Log.debug("トリガ監視開始");
            this.triggerEvent = listener;
            this.errorEvent = errEvent;
        }

        @Override
        public void run() {
            // The mode is checked under mTriggerLock, so a tick that was already scheduled when
            // monitoring stopped queues nothing.
            synchronized (mTriggerLock) {
                if (!monitoringTriggerSwStateMode) {
                    return; // もう既にトリガスイッチ監視モードではない時(残りタイマーを動かさない)
                }
                Log.debug("トリガ監視中");
                if (triggerEvent != null) {
                    String com = CommandGenerator.startMonitoringTriggerSwStateCommand();    //コマンド作成
                    // 以下転送
                    CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeStartMonitoringTriggerSwState, new TriggerEventResultHandler() {
                        // When errorEvent is set, a nonzero resultCode goes only to it. Otherwise
                        // triggerEvent receives the state.
                        @Override
                        public void onEvent(int triggerState, int resultCode, int extendedResult) {
                            // エラー時
                            if (errorEvent != null && resultCode != 0) {
                                Log.info("コールバック 開始");
                                errorEvent.onEvent(resultCode, extendedResult);
                                Log.info("コールバック 終了");
                                return;
                            }
                            if (triggerEvent != null) {
                                Log.info("コールバック 開始");
                                triggerEvent.onEvent(triggerState);
                                Log.info("コールバック 終了");
                            }
                        }
                    }, CommandBean.CallBackType.CallBackTypeTriggerSwStateCallback, CenterManager.getOptionValue("Timeout"));
                    if (!inputQueue.offer(bean)) {
                        Log.error("inputQueueへのofferに失敗");
                    }
                }
            }
        }
    }

    /**
     * Cancels the task and its timer, clears the monitoring mode and resets triggerSwState to -1.
     * If nothing is running, it only resets these fields.
     */
    private void monitoringTriggerSwTaskCancel(){
        if(monitoringTriggerSwStateTask != null){
            monitoringTriggerSwStateTask.cancel();
            monitoringTriggerSwStateTask = null;
        }
        if(monitoringTriggerSwStateTimer != null){
            monitoringTriggerSwStateTimer.cancel();
            monitoringTriggerSwStateTimer = null;
        }
        monitoringTriggerSwStateMode = false;
        triggerSwState = -1; //状態初期化
        Log.debug("トリガ監視停止");
    }

    private boolean sendCommandRunnableAbortFlag = false;

    private Runnable sendCommandRunnable = new Runnable() {
        @Override
        public void run() {
            Log.info("送信スレッド開始");
            CommandBean currentCommand = null;
            // At most one sent command awaits a response. inputQueue is polled only while
            // currentExecCommandQueue is empty. The loop ends only on the abort flag or on a
            // connection state other than 1.
            while (true) {

                // 他の場所から中止要求するためのフラグを監視する
                if (sendCommandRunnableAbortFlag) {
                    // アクティビティ破棄時等の場合
                    Log.info("sendCommandRunnableAbortFlagによる、送信スレッド停止");
                    break;
                }

                if (RfidProperty.getConnectionState() != 1) {
                    // オフライン状態
                    Log.info("ConnectStateOfflineによる、送信スレッド停止");
                    break;
                }

                // 前回送信したコマンドのレスポンス待ちでない場合 (空の場合→true)
                if (currentExecCommandQueue.isEmpty()) {
                    //空の場合は、新しいのを取ってくる
                    currentCommand = inputQueue.poll();
                    if (currentCommand != null) {
                    // A BreakEnd marker is never sent. It sits behind earlier commands, so it
                    // clears the break only after everything queued before it has been discarded.
                    if (currentCommand.getCommandType() == CommandBean.CommandType.CommandTypeBreakEnd) {
                        // 中断処理終了実行時は、フラグを落す
                        Log.debug("中断フラグを落として中断終了");
                        requestBreak = false;
                        continue;
                    }

                    // 中断要求あればコマンドを捨てる
                    if (requestBreak) {
                        // While a break is requested, each polled command is answered with result
                        // code 155 instead of being sent.
                        AplResultBean a = new AplResultBean(currentCommand);
                        a.setResultCode(TecRfidSuite.OPOS_E_BREAK, 0);
                        fireCallback(a);
                        continue;
                    } else {
                        // 中断要求なし
                        int timeoutTime = currentCommand.getTimeout();
                            // これから送るコマンドをqueueにいれる: before sending, so that a reply
                            // coming back at once finds the command it answers.
                            if(currentCommand.getCommandType() != CommandBean.CommandType.CommandTypeRestartFirmWare) {
                                // RestartFirmWare is not tracked as in flight, so the loop does
                                // not wait for a response to it.
                                currentExecCommandQueue.offer(currentCommand);
                            }
                        //送信
                            if (!sendCommandEx(currentCommand, timeoutTime)) {
                                // 送信失敗時
                                currentExecCommandQueue.remove(currentCommand);
                                AplResultBean aplRet = new AplResultBean(currentCommand);
                                // A command that fails to send is taken out of flight again and
                                // gets its callback here, so the loop moves straight on to the
                                // next queued command.
                                fireCallback(aplRet);
                                continue;  // 失敗したら次回送信
                            }

                        }
                    }

                } else {
                    // If no command has been remembered yet, a non-empty in-flight queue is left
                    // alone and nothing is sent.
                    if(currentCommand != null) {
                        //currentExecCommandQueueにコマンドは存在しているが、currentCommandで保持している
                        // 前回コマンドが排除されていない場合は、何もしない
                        CommandBean command = currentExecCommandQueue.peek();
                        // If the head is the same command as last sent, its response is still
                        // pending. A different head means the earlier one was removed and another
                        // took its place, so that one is sent now.
                        if (!currentCommand.equals(command)) {
                            currentCommand = command;
                            if (currentCommand != null) {
                                int timeoutTime = currentCommand.getTimeout();
                                // コマンド送出
                                if (!sendCommandEx(currentCommand, timeoutTime)) {
                                    // 送信失敗
                                    Log.error("コマンド送信失敗");
                                    AplResultBean aplRet = new AplResultBean(currentCommand);
                                    fireCallback(aplRet);

                                    // The failed command is removed so it does not block later
                                    // sends.
                                    currentExecCommandQueue.remove(currentCommand);
                                    continue;   // 失敗したら次回に送信
                                }
                            }
                        }
                    }
                }

            }
        }
    };

    /**
     * Whether barcode reading is stopped
     */
    protected boolean m_isStopReadBarcode = true;
    protected ConnectionListener bluetoothConnectionListener = new ConnectionListener() {
        @Override
        public void onStateChanged(int state) {
            if (state == 2) {
                Log.info("STATE_CONNECTED");
                // Connected and reading commands
                RfidProperty.setConnectionState(1);
                sendCommandRunnableAbortFlag = false;
                new Thread(sendCommandRunnable).start();
                getFirmwareVer(new FirmwareVerCallback(){

                    @Override
                    public void onCallback(String firmVer,int resultCode,int resultCodeExtended) {
                        if(resultCode != 0) {
                            Log.error("getFirmwareVer error resultCode = " + resultCode + ",resultCodeExtended" + resultCodeExtended);
                        }
                        try {
                            mFirmwareVer = firmVer.substring(Def.FIRMWARE_VERSION_LOCATION, Def.FIRMWARE_VERSION_LOCATION + Def.FIRMWARE_VERSION_LENGTH).trim();
                            Log.info("getFirmwareVer versionName ="+ mFirmwareVer );
                        } catch (Exception e) {
                            Log.error("getFirmwareVer failed "+e.getMessage());
                        }
                    }
                });

            } else if (state == 0) {
                Log.info("STATE_NONE");
                // Disconnect and empty the input queue
                sendCommandRunnableAbortFlag = true;
                stopContinuousTask();
                inputQueue.clear();
                currentExecCommandQueue.clear();
                RfidProperty.setConnectionState(2);
                synchronized (mLock) {
                    m_isStopReadBarcode = true;
                }

            } else if (state == 4) {
                Log.info("STATE_USB_DISCONNECTED");
                if(RfidProperty.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) {
                    sendCommandRunnableAbortFlag = true;
                    stopContinuousTask();
                    inputQueue.clear();
                    currentExecCommandQueue.clear();
                    RfidProperty.setConnectionState(2);
                    synchronized (mLock) {
                        m_isStopReadBarcode = true;
                    }
                }
            } else if (state == 3) {
                Log.info("STATE_USB_CONNECTED");
            }

            if (listener != null) {
                listener.onStateChanged(state);
            }
        }

        @Override
        public void onConnectionFailed() {

        }

        @Override
        public void onConnectionLost() {

            CommandBean command = currentExecCommandQueue.poll();
            if (command != null) {
                AplResultBean connectionLostAppBean = new AplResultBean(command);
                if(requestBreak) {
                    connectionLostAppBean.setResultCode(TecRfidSuite.OPOS_E_BREAK,0);
                } else {
                    connectionLostAppBean.setResultCode(TecRfidSuite.OPOS_E_NOHARDWARE,0);
                }
                fireCallback(connectionLostAppBean);

            }

        }

        @Override
        public void onReceivePacket(byte[] packet) {

            if (startReadTagsExStartingFlag || RfidProperty.isContinuousReadModeEx()) {//If you are continuously reading T +
                onReceivePacketForContinuousReadModeEx(packet);
                return;
            }
            //Not continuously reading T +
            CommandBean exec_command = currentExecCommandQueue.peek();
            if (exec_command == null) {
                return;
            }
            CommandAnalyzer analyzer = null;

            CommandBean.CommandType cmdType = exec_command.getCommandType();


            if (cmdType == CommandBean.CommandType.CommandTypeReadTagID || cmdType == CommandBean.CommandType.CommandTypeReadTagContinius) {
                try {
                    Log.debug("Start waiting");
                    mPhaseSemaphore.acquire();
                    Log.debug("Stop waiting");
                    byte[] tDHead = new byte[]{0x54, 0x44}; //TD
                    byte[] tDHeadErr = new byte[]{0x54, 0x44, 0x2C, 0x65, 0x3A};//End of error
                    boolean endOfTD = false;
                    boolean endOfTDWithErr = false;
                    if (Arrays.equals(tDHead, packet)) { // When the end of TD
                        endOfTD = true;
                    } else if (Util.startsWith(packet, 0, tDHeadErr)) { // When TD ends due to a transmission error
                        endOfTDWithErr = true;
                    }
                    // Packet analysis
                    synchronized (mLock) {
                        analyzer = new CommandAnalyzer(exec_command, packet, dataEventBuffar, mPhaseReport, mRssiReport, mAntennaReport, mDuplicationCheck);
                    }

                    AplResultBean aplRet = analyzer.analyze();

                    if (aplRet != null) {
                        // Process return values
                        if (masterTDRet == null) { // first time
                            masterTDRet = aplRet;
                        } else { // From the second time onwards
                            if (endOfTDWithErr) { // When TD ends due to a transmission error
                                masterTDRet.setResultCode(aplRet.getResultCode(), aplRet.getResultCodeExtended());
                            } else {
                                HashMap<String, TagPack> masterTagList = masterTDRet.getTagList();
                                HashMap<String, TagPack> nowGetTagList = aplRet.getTagList();
                                if (nowGetTagList != null) {
                                    masterTagList.putAll(nowGetTagList);
                                }
                                masterTDRet.setTagList(masterTagList);
                                if (aplRet.getResultCode() != 0) {
                                    masterTDRet.setResultCode(aplRet.getResultCode(), aplRet.getResultCodeExtended());
                                }
                            }
                        }
                        // If the end of TD or TD ended with an error, the return value will be set in the app
                        if (endOfTD || masterTDRet.getResultCode() != 0) {
                            // Callback
                            fireCallback(masterTDRet);
                            masterTDRet = null;
                            currentExecCommandQueue.remove(exec_command);
                        }
                    }

                    mPhaseSemaphore.release();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                } catch (RuntimeException e) {
                    // Analysis or the callback failed: the next TD starts afresh, and the permit
                    // is given back, or every later packet would wait for it forever.
                    masterTDRet = null;
                    mPhaseSemaphore.release();
                    throw e;
                }// END : try

            } else if (cmdType == CommandBean.CommandType.CommandTypeStartTecBoot
                    || cmdType == CommandBean.CommandType.CommandTypeEraseFirmwareProgram
                    || cmdType == CommandBean.CommandType.CommandTypeSendText
                    || cmdType == CommandBean.CommandType.CommandTypeWriteProgramData
                    || cmdType == CommandBean.CommandType.CommandTypeCompleteDLFirmware) {
                String resp = "";
                if (packet.length == 1) {
                    resp = String.format("%02X", packet[0]);
                } else {
                    Log.error("received invalid response. commandType:" + cmdType);
                    return;
                }
                analyzer = new CommandAnalyzer(exec_command, resp);
                AplResultBean aplRet = analyzer.analyze();
                if(aplRet != null){
                    fireCallback(aplRet);
                    currentExecCommandQueue.remove(exec_command);
                }
                return;
            } else {
                String resp = "";
                try {
                    resp = new String(packet, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.error("受信データ文字列変換失敗 " + e.getMessage());
                }

                analyzer = new CommandAnalyzer(exec_command, resp, packet);
                AplResultBean aplRet = analyzer.analyze();

                if(aplRet != null){
                    fireCallback(aplRet);
                    currentExecCommandQueue.remove(exec_command);
                }


            }

        }

        private void onReceivePacketForContinuousReadModeEx(byte[] packet) {
            //Continuous reading T +

            Log.debug("onReceivePacketForContinuousReadModeEx packet=" + new String(packet, Charset.forName("UTF-8")));
            byte[] tPlusHead = new byte[]{0x54, 0x2B}; //T+
            CommandBean exec_command = currentExecCommandQueue.peek();
            CommandAnalyzer analyzer = null;
            if (Util.startsWith(packet, 0, tPlusHead)) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    Log.debug("Cancel T+ Timeout.");
                }
                timeoutTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Log.debug("T+ Timeout occurred.");
                        if (RfidProperty.isClaimed()) {
                            if (errorEventHandler != null) {
                                Log.error("ErrorEvent callback start [ResultCode=112, ResultCodeExtended=0]");
                                errorEventHandler.onEvent(TecRfidSuite.OPOS_E_TIMEOUT, 0);
                                Log.error("ErrorEvent callback end");
                            }
                        } else {
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                                Log.debug("Cancel T+ Timeout.");
                            }
                        }
                    }
                };

                timeoutTimer.schedule(task, startReadTagsExTimeout, startReadTagsExTimeout);

                if (exec_command != null) {
                    CommandBean.CommandType cmdType = exec_command.getCommandType();
                    if (cmdType == CommandBean.CommandType.CommandTypeStartReadTagEx) {
                        saveCommand = exec_command;
                    }
                }

                try {
                    Log.debug("Start waiting");
                    mPhaseSemaphore.acquire();
                    Log.debug("Stop waiting");

                    synchronized (mLock) {
                        analyzer = new CommandAnalyzer(saveCommand, packet, readKind, offsetOfBlockData, lengthOfBlockData, offsetOfCmd);
                    }
                    AplResultBean aplRet = analyzer.analyze();

                    if (aplRet != null) {
                        if (exec_command != null) {
                            CommandBean.CommandType cmdType = exec_command.getCommandType();
                                if (cmdType == CommandBean.CommandType.CommandTypeStartReadTagEx) {
                                    currentExecCommandQueue.remove(exec_command);
                                    Log.debug("Set ContinuousReadModeEx = true.");
                                    RfidProperty.setContinuousReadModeEx(true);
                                    Log.debug("Set startReadTagsExStartingFlag = false.");
                                    startReadTagsExStartingFlag = false;
                                }
                        }

                        boolean twiceDuplicateEnable = false;
                        if (CenterManager.getOptionValue("TwiceDuplicateEnable") != 0) {
                            twiceDuplicateEnable = true;
                        }

                        HashMap<String, TagPack> workTaglist = null;
                        if (aplRet.getTagList() != null) {
                            workTaglist = new HashMap<String, TagPack>(aplRet.getTagList());
                        }

                        if (twiceDuplicateEnable) {
                            if (workTaglist != null) {
                                HashMap<String, TagPack> deleteList = new HashMap<String, TagPack>();
                                for (Map.Entry<String, TagPack> e: workTaglist.entrySet()) {
                                    if (twiceDuplicateBuffar.containsKey(e.getKey()) == false) {
                                        twiceDuplicateBuffar.put(e.getKey(), new java.util.Date());
                                    } else {
                                        deleteList.put(e.getKey(), workTaglist.get(e.getKey()));
                                        twiceDuplicateBuffar.remove(e.getKey());
                                    }
                                }
                                workTaglist = new HashMap<String, TagPack>(deleteList);
                            }
                            optimizeBuffar();
                        }

                        synchronized (mLock) {
                            // 3000 buffering
                            if(workTaglist != null) {
                                if ((dataEventBuffar.size() + workTaglist.size()) >= Def.MAX_DATAEVENT_BUF_SIZE) {
                                    for (Map.Entry<String, TagPack> e : workTaglist.entrySet()) {
                                        dataEventBuffar.put(e.getKey(), e.getValue());
                                        if (dataEventBuffar.size() > Def.MAX_DATAEVENT_BUF_SIZE) {
                                            Log.info("More than 3000 tags are buffering.");
                                            break;
                                        }
                                    }
                                } else {
                                    Log.debug("Number of Read tags = " + workTaglist.size());
                                    Log.debug("current dataEventBuffer size = " + dataEventBuffar.size());
                                    dataEventBuffar.putAll(workTaglist); //　Add all data in buffer
                                }
                            }

                            if (RfidProperty.isDataEventEnabled() && dataEventHandler != null) {
                                if (dataEventBuffar.size() == 0 && CenterManager.getOptionValue("ZeroFire") == 0) {
                                    Log.debug("The event is not notified because the data event during buffering is 0 and zeroFire is 0.");
                                } else {
                                    RfidProperty.setDataEventEnabled(false);
                                    HashMap<String, TagPack> hash = new HashMap<String, TagPack>(dataEventBuffar);
                                    dataEventBuffar.clear();
                                    Log.info("DataEvent callback start [count=" + hash.size() + "]");
                                    dataEventHandler.onEvent(hash);
                                    Log.info("DataEvent callback end");
                                }
                            }
                        }

                        if (aplRet.getResultCode() != 0) {
                            if (errorEventHandler != null) {
                                Log.error("ErrorEvent callback start [ResultCode=" + aplRet.getResultCode() + ", ResultCodeExtended=" + aplRet.getResultCodeExtended() + "]");
                                errorEventHandler.onEvent(aplRet.getResultCode(), aplRet.getResultCodeExtended());
                                Log.error("ErrorEvent callback end");
                            }

                        }
                    }
                    mPhaseSemaphore.release();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                } catch (RuntimeException e) {
                    // Analysis or a handler failed: the permit is given back, or every later
                    // packet would wait for it forever.
                    mPhaseSemaphore.release();
                    throw e;
                }

            } else {
                if (exec_command != null) {
                    CommandBean.CommandType cmdType = exec_command.getCommandType();

                    String resp = "";
                    try {
                        resp = new String(packet, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.error("Reception data string conversion failure." + e.getMessage());
                    }

                    analyzer = new CommandAnalyzer(exec_command, resp, packet);
                    AplResultBean aplRet = analyzer.analyze();

                    if(aplRet != null){
                        if(cmdType == CommandBean.CommandType.CommandTypeStopReadTagEx && aplRet.getResultCode() == 0) {
                            if(timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                                Log.debug("Cancel T+ Timeout");
                            }
                            dataEventHandler = null;
                            errorEventHandler = null;
                            Log.debug("Set ContinuousReadModeEx = false.");
                            RfidProperty.setContinuousReadModeEx(false);
                        }
                        fireCallback(aplRet);
                        currentExecCommandQueue.remove(exec_command);
                    }

                }
            }

        }

        @Override
        public void onTimeout(boolean isCheckSumError, boolean isFWTimeout) {
            AplResultBean timeOutAppBean = null;

            CommandBean command = null;
            command = currentExecCommandQueue.poll();
            if (command != null) {
                // A TD cut short leaves no partial result for the next read to be merged into.
                masterTDRet = null;
                timeOutAppBean = new AplResultBean(command);
                if(requestBreak) {
                    timeOutAppBean.setResultCode(TecRfidSuite.OPOS_E_BREAK,0);
                } else {
                    if (isCheckSumError) {
                        timeOutAppBean.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
                    } else if (isFWTimeout) {
                        if (command.checkGeneralCommand()) {
                            timeOutAppBean.setResultCode(TecRfidSuite.OPOS_E_NOHARDWARE, 0);
                        } else {
                            // Return a normal command to be timed out
                            timeOutAppBean.setResultCode(TecRfidSuite.OPOS_E_TIMEOUT, 0);
                        }
                    } else {
                        // Return a normal command to be timed out
                        timeOutAppBean.setResultCode(TecRfidSuite.OPOS_E_TIMEOUT, 0);
                    }
                }
                fireCallback(timeOutAppBean);
            }

            if (RfidProperty.isContinuousReadModeEx()) {
                timeOutAppBean = new AplResultBean(saveCommand);
                if (isCheckSumError) {
                    timeOutAppBean.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
                } else {
                    if (!isFWTimeout) {
                        timeOutAppBean.setResultCode(TecRfidSuite.OPOS_E_TIMEOUT, 0);
                    }
                }

                fireCallback(timeOutAppBean);
            }

        }


        @Override
        public void onConnected(String deviceName) {

        }

    };


	/**
	 * Holds the PI register name chosen in the MS1 read callback so that the nested PI write can
	 * target the same register.
	 */
	String mTarget;

    /**
     * Send command
     *
     * @param cb command bean
     * @return result
     */
    private boolean sendCommandEx(CommandBean cb, int timeoutTime) {
        // Generate transmission contents
        String str = "";
        switch (cb.getCommandType()) {
            case CommandTypeStartTecBoot:
            case CommandTypeEraseFirmwareProgram:
            case CommandTypeCompleteDLFirmware:
            case CommandTypeWriteProgramData:
                // Send command as it is
            case CommandTypeRestartFirmWare:
                str = cb.getCommand();
                break;

            case CommandTypeSendText: {
                byte[] convArray = new byte[cb.getCommand().length() / 2];
                Asc_Hex_Byte_Data(cb.getCommand().toCharArray(), convArray, 0);
                return sendData(convArray, timeoutTime);
            }
            default:
                // Other commands: STX + command + checksum + ETX
                str = "\u0002" + cb.getCommand() + checksum("\u0002" + cb.getCommand()) + "\u0003";
                break;
        }

        // send

        return sendMessage(str, timeoutTime);
    }

    /**
     * Send a message. (String)
     *
     * @param message message string
     * @return result
     */
    protected boolean sendMessage(String message, int timeoutTime) {

        if (message.length() > 0) {
            Log.info("送信コマンド = " + message);

            // Convert to byte string for transmission
            byte[] send = message.getBytes(Charset.forName("UTF-8"));

            // send
            return bluetoothConnection.write(send, timeoutTime);
        }

        return false;
    }

    /**
     * Send a message (bytes).
     *
     * @param data sending data
     * @return result
     */
    protected boolean sendData(byte[] data, int timeoutTime) {
        return bluetoothConnection.write(data, timeoutTime);
    }

    public boolean isUSBPermission(){
        return true;
    }

    /**
     * Calculate checksum. (internal processing)
     *
     * @param sData data to be sent
     * @return checksum value
     */
    private String checksum(String sData) {
        int iCS = 0;

        for (int i = 0; i < sData.length(); i++) {
            iCS = iCS + sData.charAt(i);
        }

        String hexCS = Integer.toHexString(iCS % 256);
        if (hexCS.length() == 1) {
            hexCS = "0" + hexCS;
        }

        return hexCS;
    }


    private int readMSSVal;
    private int readMSVal;
    private int readPVal;
    private int readOffsetVal;
    private int readMaskOffsetVal;
    private int readSizeVal;
    private int readFilterSetVal;
    private int condition;
    private int dataOffsetVal;
    private boolean adjustData;
    private boolean bitshift;
    private int putSize;
    private int putByteSize;
    private int offset;
    private String filterAll;
    private boolean filterDisable;
	
	
	/**
	 * Bluetooth接続時のデバイスアドレスを保持するプロパティ
	 */
	protected String connectAddress = "";

	
	
	/**
	 * APLからのコールバックをメソットを発行し、コールバックを発生させます
	 * @param aplResultBean
	 */
	private void fireCallback(AplResultBean aplResultBean){
		
		// Sends one device result to the application callback selected by the callback type. A
		// null callback is skipped silently, and an unknown type does nothing.
		Log.debug("fireCallback コールバック発行");
		
		// デバイスから受け取った結果を更新
		int resultCode = aplResultBean.getResultCode();
		// The code is stored before the break override, so RfidProperty keeps the device's result
		// even when the callback is told 155.
		RfidProperty.setResultCode(resultCode);
		int resultCodeExtended = aplResultBean.getResultCodeExtended();
		RfidProperty.setResultCodeExtended(resultCodeExtended);
		
		// 処理中断要求時の処理
		if(requestBreak){
			// Both the bean and the locals that most cases below pass on report 155.
			aplResultBean.setResultCode(TecRfidSuite.OPOS_E_BREAK, 0);
			resultCode = TecRfidSuite.OPOS_E_BREAK;
			resultCodeExtended = 0;
		}
		
		if(aplResultBean.getResultCode()!=0){
			Log.error("ResultCode = " + aplResultBean.getResultCode() 
					+ ", ResultCodeExtended = " + aplResultBean.getResultCodeExtended());
		}
		
		
		switch (aplResultBean.getCallbackType()) {
		/**
		 * 結果のみ
		 */
		case CallBackTypeResultCallbackHandler:
			ResultCallback resultCallbackHandler = (ResultCallback) aplResultBean.getCallback();
			if (resultCallbackHandler != null) {
				Log.info("コールバック 開始");
				resultCallbackHandler.onCallback(resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * 結果とタグリスト
		 */
		case CallBackTypeResultTagCallbackHandler:
			ResultTagCallback callback = (ResultTagCallback) aplResultBean.getCallback();
			if (callback != null) {
				Log.info("コールバック 開始");
				callback.onCallback(resultCode, resultCodeExtended, aplResultBean.getTagList());
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeStartReadBarcodeCallback:
			Log.debug("CallBackTypeStartReadBarcodeCallback");
			ReadBarcodeCallback barcodeCallback = (ReadBarcodeCallback) aplResultBean.getCallback();
			if (barcodeCallback != null) {
				// 返却データのバーコードとTYPEの変換を行う
				HashMap<String, String> barcodeData = aplResultBean.getBarcodeData();
				if(barcodeData != null){
					String barcodeType = barcodeData.get("Type");
					String barcodeLength = barcodeData.get("Length");
					String barcode = barcodeData.get("Barcode");
					
					if( (barcodeType != null) && (barcodeLength != null) && (barcode != null) ){
						// Integer.parseInt throws NumberFormatException if Length is not a decimal
						// number. If any of Type, Length or Barcode is missing, the map is passed
						// on unchanged. A null map also reaches the callback as null.
						String convertedBarcode = convertUF2200BarcodeData(
								barcodeType, Integer.parseInt(barcodeLength), barcode);
						// The conversion result replaces the fields only when it differs. Length
						// and BarcodeHex are then recomputed from the new text.
						if(! barcode.equals(convertedBarcode)){
							// 変化があったときだけ変更する
							barcode = convertedBarcode;
							// Lengthプロパティを更新
							barcodeData.put("Length", Integer.valueOf(convertedBarcode.length()).toString());
							// Barcodeプロパティを更新
							barcodeData.put("Barcode", convertedBarcode);
							// BarcodeHexプロパティを更新
							barcodeData.put("BarcodeHex", Util.asHex(convertedBarcode.getBytes()));
						}
						// The type is derived from the original Length value, parsed again,
						// together with the possibly converted barcode. The Length entry may have
						// just been updated, but it is not used here.
						barcodeType = convertUF2200BarcodeType(
								barcodeType, Integer.parseInt(barcodeLength), barcode);
						// Typeプロパティを更新
						barcodeData.put("Type", barcodeType);
					}
				}
				Log.info("コールバック 開始");
				barcodeCallback.onCallback(barcodeData, resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeStopReadBarcodeCallback:
			Log.debug("CallBackTypeStopReadBarcodeCallback");
			ReadBarcodeCallback stopBarcodeCallback = (ReadBarcodeCallback) aplResultBean.getCallback();
			if (stopBarcodeCallback != null) {
				// Unlike the start case, stop passes the barcode map through without conversion.
				HashMap<String, String> barcodeData = aplResultBean.getBarcodeData();
				Log.info("コールバック 開始");
				stopBarcodeCallback.onCallback(barcodeData, resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		
		/**
		 * ユーザデータ読込
		 */
		case CallBackTypeReadUserData:
			ReadUserDataListener readUserDataListener = (ReadUserDataListener) aplResultBean.getCallback();
			if (readUserDataListener != null) {
				Log.info("コールバック 開始");
				readUserDataListener.onReadUserData(aplResultBean.getStringData(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * TID付きユーザメモリ読込
		 */
		case CallBackTypeReadTIDData:
			ReadTIDDataListener readTIDDataListener = (ReadTIDDataListener) aplResultBean.getCallback();
			if (readTIDDataListener != null) {
				Log.info("Callback Start.");
				readTIDDataListener.onReadTIDData(aplResultBean.getStringData(), 
						resultCode, resultCodeExtended);
				Log.info("Callback Ended.");
			}
			break;
		/**
		 * コンフィグレーションの読み込み
		 */
		case CallBackTypeConfigurationRead:
			ConfigurationReadListener configurationReadListener = (ConfigurationReadListener) aplResultBean.getCallback();
			if (configurationReadListener != null) {
				Log.info("コールバック 開始");
				configurationReadListener.onReadConfiguration(aplResultBean.getIntData(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * コンフィグレーションの書き込み
		 */
		case CallBackTypeConfigurationWrite:
			ConfigurationWriteListener configurationWriteListener = (ConfigurationWriteListener) aplResultBean.getCallback();
			if (configurationWriteListener != null) {
				Log.info("コールバック 開始");
				configurationWriteListener.onWriteConfiguration(
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * コンフィグレーションの周波数チャネル指定、個別読み込み
		 */
		case CallBackTypeConfigurationReadForFrequency:
			ConfigurationReadFrequencyListener frequencyReadListener = (ConfigurationReadFrequencyListener) aplResultBean.getCallback();
			if (frequencyReadListener != null) {
				Log.info("コールバック 開始");
				frequencyReadListener.onReadConfigurationFrequency(
						aplResultBean.getIndividualIndex(), 
						aplResultBean.getFrequencyChannelList(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * コンフィグレーションの周波数チャネル指定、個別書き込み
		 */
		case CallBackTypeConfigurationWriteForFrequency:
			ConfigurationWriteFrequencyListener frequencyWriteListener = (ConfigurationWriteFrequencyListener) aplResultBean.getCallback();
			if (frequencyWriteListener != null) {
				Log.info("コールバック 開始");
				frequencyWriteListener.onWriteConfigurationFrequency(
						aplResultBean.getIndividualIndex(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		
		/**
		 * RSSIコールバック
		 */
		case CallBackTypeRssiCallback:
			RssiCallback rssiCallback = (RssiCallback) aplResultBean.getCallback();
			if (rssiCallback != null) {
				HashMap<String, Integer> rssiPack = null;
				HashMap<String, Integer> mapData = aplResultBean.getMapData();
				if(mapData != null){
					// The callback gets its own copy, or an empty map when no data came back, so
					// it never receives null.
					rssiPack = new HashMap<String, Integer>(mapData);
				}else{
					rssiPack = new HashMap<String, Integer>();
				}
				Log.info("コールバック 開始");
				rssiCallback.onCallback(rssiPack, resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * ファームウェアバージョンのコールバック
		 */
		case CallBackTypeFirmwareVerCallback:
			FirmwareVerCallback firmwareVerCallback = (FirmwareVerCallback) aplResultBean.getCallback();
			if (firmwareVerCallback != null) {
				Log.info("コールバック 開始");
				firmwareVerCallback.onCallback(aplResultBean.getStringData(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeWriteMemory:
			WriteMemoryListener writeMemoryListener = (WriteMemoryListener) aplResultBean.getCallback();
			if (writeMemoryListener != null) {
				Log.info("コールバック 開始");
				writeMemoryListener.onWriteMemory(resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeReadMemory:
			ReadMemoryListener readMemoryListener = (ReadMemoryListener) aplResultBean.getCallback();
			if (readMemoryListener != null) {
				Log.info("コールバック 開始");
				readMemoryListener.onReadMemory(aplResultBean.getMemoryData(), resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeBatteryLevelCallback:
			BatteryLevelCallback batteryLevelCallback = (BatteryLevelCallback) aplResultBean.getCallback();
			if (batteryLevelCallback != null) {
				Log.info("コールバック 開始");
				batteryLevelCallback.onCallback(aplResultBean.getIntData(), resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeTriggerSwStateCallback:
			// 初回のコール時とトリガ状態が変化した場合のみコールバック実行
			// A reply handled after monitoring stopped (to an IO already sent) is neither reported
			// nor kept as the state. It is handled under mTriggerLock, so a concurrent stop cannot
			// come between the mode check and the state or the report.
			synchronized (mTriggerLock) {
				if (!monitoringTriggerSwStateMode) {
					break;
				}
				TriggerEventResultHandler triggerEventResult = (TriggerEventResultHandler) aplResultBean.getCallback();
				if (triggerEventResult != null) {
					// A failure reports state 0 and leaves triggerSwState unchanged, so the next
					// successful event is compared with the last good state.
					if(resultCode != 0){
						// 失敗の場合は0を返却
						Log.info("コールバック 開始");
						triggerEventResult.onEvent(0,
								resultCode, resultCodeExtended);
						Log.info("コールバック 終了");
						break;
					}
					int triggerSwStateNow =  aplResultBean.getTriggerSwStateNow();
					// 初回のコールバック
					if(triggerSwState == -1){
						// 今回の状態を保持
						Log.debug("初回トリガ状態");
						triggerSwState = triggerSwStateNow;
						Log.info("コールバック 開始");
						triggerEventResult.onEvent(triggerSwStateNow,
								resultCode, resultCodeExtended);
						Log.info("コールバック 終了");
						break;
					}
					// 2回目以降
					int triggerSwStateChange =  aplResultBean.getTriggerSwStateChange();
					// (b)がある前回イベントと(a)を比較し変化がある場合
					if(triggerSwStateChange != -1 &&
							triggerSwState != triggerSwStateChange){
						Log.debug("bがある前回イベントとaを比較し変化がある場合");
						// 今回の状態を保持
						triggerSwState = triggerSwStateChange;
						Log.info("コールバック 開始");
						triggerEventResult.onEvent(triggerSwStateChange,
								resultCode, resultCodeExtended);
						Log.info("コールバック 終了");
					}
					// (b)がない前回イベントと(a)を比較し変化がある場合
					if(triggerSwState != triggerSwStateNow){
						Log.debug("bがない前回イベントとaを比較し変化がある場合");
						// 今回の状態を保持
						triggerSwState = triggerSwStateNow;
						Log.info("コールバック 開始");
						triggerEventResult.onEvent(triggerSwStateNow,
								resultCode, resultCodeExtended);
						Log.info("コールバック 終了");
					}
				}
			}
			break;
		case CallBackTypeBatteryReadCallback:
			BatteryReadCallback batteryReadCallback = (BatteryReadCallback) aplResultBean.getCallback();
			if (batteryReadCallback != null) {
				Log.info("Callback Start.");
				batteryReadCallback.onCallback(aplResultBean.getIntData(), resultCode, resultCodeExtended);
				Log.info("Callback Ended.");
			}
			break;
		case CallBackTypeReadMemoryLong:
			ReadMemoryLongListener readMemoryLongListener = (ReadMemoryLongListener) aplResultBean.getCallback();
			if (readMemoryLongListener != null) {
				Log.info("コールバック 開始");
				readMemoryLongListener.onReadMemory(aplResultBean.getMemoryDataLong(), resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeWriteMemoryLong:
			WriteMemoryLongListener writeMemoryLongListener = (WriteMemoryLongListener) aplResultBean.getCallback();
			if (writeMemoryLongListener != null) {
				Log.info("コールバック 開始");
				writeMemoryLongListener.onWriteMemory(resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeConfigurationMultiRead:
			ConfigurationMultiReadListener configurationMultiReadListener
					= (ConfigurationMultiReadListener) aplResultBean.getCallback();
			if (configurationMultiReadListener != null) {
				Log.info("callback start");
				configurationMultiReadListener.onReadConfiguration(
						aplResultBean.getMapData(),
						aplResultBean.getResultCode(),
						aplResultBean.getResultCodeExtended()
				);
				Log.info("callback end");
			}
			break;
		case CallBackTypeConfigurationMultiWrite:
			ConfigurationMultiWriteListener configurationMultiWriteListener
					= (ConfigurationMultiWriteListener) aplResultBean.getCallback();
			if(configurationMultiWriteListener != null){
				Log.info("callback start");
				configurationMultiWriteListener.onWriteConfiguration(
						aplResultBean.getResultCode(),
						aplResultBean.getResultCodeExtended()
				);
				Log.info("callback end");
			}
			break;
		case CallBackTypeStartReadTagsEx:
			// T+, T※コマンド用
			ErrorEventHandler errorEventHandler = (ErrorEventHandler) aplResultBean.getCallback();
			if (errorEventHandler != null) {
				// タイマ開始
				if(timeoutTimer != null){
					timeoutTimer.cancel();
					timeoutTimer = null;
					Log.debug("Cancel T+ Timeout.");
				}
				timeoutTimer = new Timer();
				// This is a repeating schedule: the first run and every later run come
				// startReadTagsExTimeout ms apart (600000 ms, which is 10 minutes, by default).
				// While the device stays claimed, error 112 is raised every period. The first run
				// that finds it not claimed cancels the timer.
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.debug("T+ Timeout occurred.");
						if(RfidProperty.isClaimed()){
							// すでにclaim済みならタイムアウトのエラーを返す
							if(UF2200Device.this.errorEventHandler != null){
								Log.error("ErrorEvent callback start [ResultCode=112, ResultCodeExtended=0]");
								UF2200Device.this.errorEventHandler.onEvent(TecRfidSuite.OPOS_E_TIMEOUT, 0);
								Log.error("ErrorEvent callback end");
							}
						}else{
							// すでにclaim済み以外は何もせずタイマのみ開放
							if(UF2200Device.this.timeoutTimer != null){
								UF2200Device.this.timeoutTimer.cancel();
								UF2200Device.this.timeoutTimer = null;
								Log.debug("Cancel T+ Timeout.");
							}
						}
						
					}
				}, startReadTagsExTimeout, startReadTagsExTimeout);
				
				// The timer is already running before the application callback is invoked, so the
				// timeout counts from this result.
				Log.error("ErrorEvent callback start [ResultCode="+aplResultBean.getResultCode()+
						", ResultCodeExtended=" + aplResultBean.getResultCodeExtended() + "]");
				// コールバック実行
				errorEventHandler.onEvent(aplResultBean.getResultCode(), aplResultBean.getResultCodeExtended());
				Log.error("ErrorEvent callback end");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Drops duplicate-check entries older than TwiceDuplicateTime ms. For example, with 1000, an
	 * entry stored 1500 ms ago is removed. If more than TwiceDuplicateBufLen entries are still
	 * left, the whole buffer is emptied.
	 */
	private void optimizeBuffar(){
		// Buffarの整理 TwiceDuplicateTimeより古いデータを削除
		int twiceDuplicateTime = CenterManager.getOptionValue("TwiceDuplicateTime");
		Date nowTime = new Date();
		// The loop runs over a copy because removing from the map being iterated would throw
		// ConcurrentModificationException.
		HashMap<String,Date> epcBuffar = new HashMap<String,Date>(twiceDuplicateBuffar);
		for(Map.Entry<String,Date> entry : epcBuffar.entrySet()){
			if(nowTime.getTime() - entry.getValue().getTime() > twiceDuplicateTime){
				twiceDuplicateBuffar.remove(entry.getKey());
			}
		}
		int twiceDuplicateBufLen = CenterManager.getOptionValue("TwiceDuplicateBufLen");
		if(twiceDuplicateBuffar.size() > twiceDuplicateBufLen) {
			// オプションで定義された最大容量を超えたら一度すべて削除
			twiceDuplicateBuffar.clear();
		}
	}
	
	/**
	 * The storage path must be final before setStoragePath is called. From API 30 (Android 11) on,
	 * the app-specific external directory is used. With a null context, the shared external
	 * storage root is kept.
	 */
	public UF2200Device(Context context, DeviceListener listener) {
		// Bluetooth 接続インスタンス生成
		bluetoothConnection = new BluetoothConnection(context, bluetoothConnectionListener);
		// Android 11以降はコンテキストのパスを使用する
		if(context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			mStoragePath = context.getExternalFilesDir(null) +"";
		}
		// BTコネクションにパスを格納
		bluetoothConnection.setStoragePath(mStoragePath);
		// Deviceリスナーを保持
		this.listener = listener;
		inputQueue.clear();
		currentExecCommandQueue.clear();
		// FWダウンロード用のパラメータ設定
		setFWDownLoadParam();
	}

	/* (非 Javadoc)
	 * @see jp.co.talvito.AbstractDevice#connect(java.lang.String)
	 */
	@Override
	public boolean connect(String address) {
		// 接続
		this.connectAddress = address;
		// Clears a flag left over from an earlier session, so each new connection starts outside
		// startReadTagsEx.
		this.startReadTagsExStartingFlag = false;
		return bluetoothConnection.connect(address);
	}

	/* (非 Javadoc)
	 * @see jp.co.talvito.AbstractDevice#dissconnect()
	 */
	@Override
	public void dissconnect() {
		// 切断
		bluetoothConnection.dissconnect();
		// T+, T*のタイマを解除
		if(timeoutTimer != null){
			// タイマが動いていたら止める
			timeoutTimer.cancel();
			// Stops the T+ timer so no timeout error is raised after disconnecting.
			timeoutTimer = null;
			Log.debug("Cancel T+ Timeout.");
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.talvito.AbstractDevice#clearInput()
	 */
	@Override
	public int clearInput() {
		// mLock is static, so this waits on every UF2200Device instance that holds it.
		synchronized (mLock) {
			dataEventBuffar.clear();
		}
		// 成功
		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}
	
	/* (非 Javadoc)
	 * @see jp.co.talvito.AbstractDevice#clearOutput()
	 */
	@Override
	public int clearOutput() {
		// すべての処理全てを中断する
		requestBreak = true;
		// 処理中断コマンド生成
		CommandBean commandBean = new CommandBean("", CommandBean.CommandType.CommandTypeBreakEnd, null, null, 0);
		// コマンドをキューに入れる
		if(! inputQueue.offer(commandBean)){
			// 入れれなければ、requestBreakフラグをもとにもどし失敗を返す
			requestBreak = false;
			// The flag is restored only when queuing fails. After a successful clearOutput,
			// requestBreak stays true here, and fireCallback keeps reporting 155.
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}
		// Bluetoothコネクションの読み込みを中断する
		if(bluetoothConnection != null){
			// The break command is queued before the read is aborted, so the queue already holds
			// it when the blocked read returns.
			bluetoothConnection.abort();
		}
		// 成功
		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

    
    @Override
    public int disableTag(String tagID,int timeOut,String password, ResultCallback resultCallback){
        CommandBean commandBean;
        
        //パラメーターのチェック
        if (tagID==null || tagID.length()<=0){
            Log.error("パラメータ tagIDが無い");
            // The second argument names the failing parameter: 0 tagID, 1 timeOut, 2 password, 3
            // lockFieldType. The check order decides which one is reported when several are bad.
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        if (!Util.isHexString(tagID)){
            Log.error("パラメータ tagIDがHEX文字列でない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        
        // -1 is accepted as a special value; any other value must lie in 6000..600000 inclusive,
        // so 5999 and 600001 are rejected.
        if (timeOut != -1 && (timeOut<Def.COMMUNI_MIN_TIMEOUT || timeOut>Def.COMMUNI_MAX_TIMEOUT) ){
            Log.error("タイムアウトのパラメータ異常 ="+timeOut);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
        }
        
        if (password==null || password.length()<=0){
            Log.error("パラメータ killpasswordが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
        }
        // The password must be exactly 8 hex characters.
        if (password.length()!=8){
            Log.error("パスワードkillPasswordの長さは8バイト固定です。"+password.length() );
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,2);
        }
        if (!Util.isHexString(password)){
            Log.error("パラメータ killPasswordがHEX文字列でない");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);            
        }
        // Rejects a password made only of '0' characters: "00000000" fails, "00000001" passes.
        if (password.replace("0", "").length()==0){
            Log.error("パラメータ killPasswordにALL0は許されません killPassword="+password);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);            
        }
        
        //コマンド生成
        String commandStr=CommandGenerator.genDisableTagCommand(tagID,password);
        commandBean=new CommandBean(commandStr,CommandBean.CommandType.CommandTypeDisableTag, resultCallback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeOut);
        
        //キューに追加
        if(inputQueue.offer(commandBean)==false){
            Log.error("キューへの追加に失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }
    
    @Override
    public int lockTag(String tagID,int timeOut, String password,int lockFieldType, ResultCallback resultCallback ){
        CommandBean commandBean;
        
        // Unlike disableTag, a null or empty tagID is allowed here and passed on to the generator;
        // only a non-empty, non-hex value is rejected.
        if (tagID!=null && tagID.length()>0 && !Util.isHexString(tagID)){
            Log.error("パラメータ tagIDが不正 tagID="+tagID);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        if (timeOut != -1 && (timeOut<Def.COMMUNI_MIN_TIMEOUT ||timeOut>Def.COMMUNI_MAX_TIMEOUT) ){
            Log.error("タイムアウトのパラメータ異常 ="+timeOut);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
        }
        
        if (password==null || password.length()<=0){
            Log.error("パラメータ accessPasswordが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
        }
        if (password.length()!=8){
            Log.error("パスワードaccessPasswordの長さは8バイト固定です。"+password.length() );
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,2);
        }
        if (!Util.isHexString(password)){
            Log.error("パラメータ accessPasswordが不正");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);            
        }
        if (password.replace("0","").length()==0){
            Log.error("パラメータ accessPasswordにALL0は許されません accessPassword="+password);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
        }
        
        // At least one of the low three bits must be set; higher bits are ignored here, so 8 is
        // rejected and 9 passes.
        if ((lockFieldType & 0x07) == 0){
            Log.error("パラメータ lockFieldTypeが異常。一つも該当無し lockFieldType="+lockFieldType);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
        }
        //コマンド生成
        String commandStr=CommandGenerator.genLockTagCommand(tagID,password,lockFieldType);
        commandBean=new CommandBean(commandStr,CommandBean.CommandType.CommandTypeLockTag, resultCallback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeOut);
        
        
        //キューに追加
        if(inputQueue.offer(commandBean)==false){
            Log.error("キューへの追加に失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);            
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    @Override
    public int unlockTag(String tagID,int timeOut, String password,int lockFieldType, ResultCallback resultCallback ){
        CommandBean commandBean;
        
        // A null or empty tagID is passed on, as in lockTag.
        if (tagID!=null && tagID.length()>0 && !Util.isHexString(tagID)){
            Log.error("パラメータ tagIDが不正 tagID="+tagID);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        if (timeOut != -1 && (timeOut<Def.COMMUNI_MIN_TIMEOUT ||timeOut>Def.COMMUNI_MAX_TIMEOUT) ){
            Log.error("タイムアウトのパラメータ異常 ="+timeOut);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
        }
        
        if (password==null || password.length()<=0){
            Log.error("パラメータ accessPasswordが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
        }
        if (password.length()!=8){
            Log.error("パスワードaccessPasswordの長さは8バイト固定です。"+password.length() );
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,2);
        }
        if (!Util.isHexString(password)){
            Log.error("パラメータ accessPasswordが不正");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
        }
        if (password.replace("0","").length()==0){
            Log.error("パラメータ accessPasswordにALL0は許されません accessPassword="+password);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
        }
        
        if ((lockFieldType & 0x07) == 0){
            Log.error("パラメータ lockFieldTypeが異常。一つも該当無し lockFieldType="+lockFieldType);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
        }
        //コマンド生成
        String commandStr=CommandGenerator.genUnlockTagCommand(tagID,password,lockFieldType);
        commandBean=new CommandBean(commandStr,CommandBean.CommandType.CommandTypeUnlockTag, resultCallback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeOut);
        
        //キューに追加
        if(inputQueue.offer(commandBean)==false){
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    @Override
    public int readTags(int cmd, String tagID, int start, int length, String filterID, String filterMask, int timeout, ResultTagCallback callback) {
        //callbackがnullの場合はエラー
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            // The second value of resultCodeSetter(TecRfidSuite.OPOS_E_ARG, n) identifies the bad parameter: 1
            // callback, 2 filterID, 3 filterMask, 4 tagID, 5 cmd, 6 offset, 7 size or length, 8
            // timeout.
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
        }

        //cmdの値をチェック
        if (cmd != 1 &&
                cmd != 2 &&
                cmd != 3 &&
                cmd != 4 &&
                cmd != 5 &&
                cmd != 6) {
            Log.error("パラメータ 読み取り種別が範囲外");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 5);
        }

        // タイムアウトの値をチェック
        if (timeout != -1) {
            // -1 skips the check. Any other value must lie within 6000..600000 inclusive.
            if (timeout < Def.COMMUNI_MIN_TIMEOUT ||
                    timeout > Def.COMMUNI_MAX_TIMEOUT) {
                Log.error("パラメータ タイムアウトが範囲外");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 8);
            }
        }

        //指定されたtagIDのフォーマットをチェック
        if (tagID != null && tagID.length() > 0) {
            if (!Util.isHexString(tagID)) {
                Log.error("パラメータ tagIDにHEXアスキー以外が指定されています");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 4);
            }
        }

        //filterIDのフォーマットをチェック
        byte[] filterIDbyte =  null;
        if (filterID != null && filterID.length() > 0) {
            if (!Util.isHexString(filterID)) {
                Log.error("パラメータ filterIDにHEXアスキー以外が指定されています");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
            }
            // Each byte needs two hex characters, so an odd length cannot be converted and is
            // rejected.
            if (filterID.length() % 2 != 0) {
                Log.error("filterIDにHEXアスキー意外の文字列が含まれています " + filterID);
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
            }
            // A null or empty filter leaves the byte array null, which is what the command bean
            // receives.
            filterIDbyte = Util.asByteArray(filterID);
        } else{
            filterIDbyte = null;
        }

        //filterMaskのフォーマットをチェック
        byte[] filterMaskbyte    =  null;
        if (filterMask != null && filterMask.length() > 0) {
            if (!Util.isHexString(filterMask)) {
                Log.error("パラメータ filterMaskにHEXアスキー以外が指定されています");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
            }
            if (filterMask.length() % 2 != 0) {
                Log.error("filterMaskにHEXアスキー意外の文字列が含まれています " + filterMask);
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
            }
            filterMaskbyte = Util.asByteArray(filterMask);
        } else{
            filterMaskbyte = null;
        }

        int regularStart = 0;
        int regularLength = 0;
        // cmd 6 uses start and length as given, so a length of 0 or less is rejected.
        if (cmd == 6) {
            // length check
            if (length <= 0) {
                Log.error("The length parameter must be specyfiled for RFID_RT_TID command.");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 7);
            }
        }

        if (cmd == 2 || cmd == 3) {
            regularStart = 0;
            // cmd 2 and 3 always read the full user area from byte 0. start and length are
            // ignored, and the size comes from the FullUserDataSize option.
            regularLength = CenterManager.getOptionValue("FullUserDataSize");
        } else if (cmd == 4 || cmd == 5 || cmd == 1 || cmd == 6) {
            regularStart = start;
            regularLength = length;
        }

        // ユーザデータ位置から位置情報を計算
        int[] objDevPos = new int[]{0};
        int[] objDevBlocks = new int[]{0};
        int[] objRemStart = new int[]{0};
        int[] objRemEnd = new int[]{0};
        if (cmd == 2 ||
                cmd == 3 ||
                cmd == 4 ||
                cmd == 5 ||
                cmd == 1 ||
                cmd == 6) {
            // Block size 2 converts byte positions to 16-bit words, with no block offset added.
            userScaleToDeviceScale(regularStart, regularLength, Def.RW_BLOCKSIZE, 0, objDevPos, objDevBlocks, objRemStart, objRemEnd);
            Log.debug("ユーザデータ読み込み開始ポイントWord=" + objDevPos[0] + " サイズWord=" + objDevBlocks[0]);
            // The word position and word count are each limited to 0xFF after conversion. A byte
            // start of 511 gives word 255 and passes, while 512 gives word 256 and fails.
            if (objDevPos[0] > 0xFF) {
                Log.error("オフセットがワードで0xFFを超えている");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 6);
            }

            if (objDevBlocks[0] > 0xFF) {
                Log.error("サイズがワードで0xFFを超えている");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 7);
            }
        }
        int devPos = objDevPos[0];
        int devBlocks = objDevBlocks[0];
        int remStart = objRemStart[0];
        // readLength is in bytes, like regularLength, and is the amount cut from each answer.
        int readLength = regularLength;

        int mode = 0;
        // mode 1 requests continuous reading when the property is set, and mode 0 is used
        // otherwise.
        if (RfidProperty.isContinuousReadMode()) {
            mode = 1;
        }

        if (cmd == 1){
            // cmd 1 always runs an inventory, even when tagID is given. tagID selects a single-tag
            // read only for the other commands.
            return readTagIDs(false, mode, filterIDbyte, filterMaskbyte, timeout, new ResultTagCallback() {
                @Override
                public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
                    if (resultCode != 0) {
                        Log.info("コールバック 開始");
                        // On failure this path hands the caller an empty map, whereas the
                        // inventory path for cmd 2 to 6 passes tagList through as received.
                        callback.onCallback(resultCode, resultCodeExtended, new HashMap<String, TagPack>(0));
                        Log.info("コールバック 終了");
                        return;
                    }
                    //取得したタグがある場合
                    if (tagList != null && tagList.size() > 0) {

                        // poststockを上回る位置を指定されているか？
                        final int totalTagCount = tagList.size();
                        if (totalTagCount > 0) {
                            TagPack tp = new TagPack();
                            for(Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                                tp = entry.getValue();
                                if (tp != null) {
                                    break;
                                }
                            }
                            //EPCの長さを取得（TAGPC+TAGID+TAGCRCの長さ)
                            int epclength =tp.getTagCRC().length() + tp.getTagPC().length() + tp.getTagID().length();
                            // The lengths are hex character counts, so halving gives bytes. The
                            // first non-null TagPack stands for every tag in the list.
                            epclength = epclength /2;
                            int offset = start + length ;
                            // A per-tag extra read is queued only when start+length reaches beyond
                            // the EPC bytes. Otherwise the inventory result goes to the caller
                            // unchanged.
                            if ( offset > epclength) {
                                // EPC長を超える範囲はタグ毎に追加で読み取る
                                int i = 0;
                                for(final Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                                    i += 1;
                                    // tagCount is this entry's 1-based enqueue order. The final
                                    // callback fires when the listener of the last-enqueued entry
                                    // runs, without counting the other completions, and a failed
                                    // read still triggers it.
                                    final int tagCount = i;
                                    int ret = readTagDataEx(true, 1, entry.getKey(), devPos, devBlocks, timeout, new ReadUserDataListener() {
                                        @Override
                                        public void onReadUserData(String userData, int resultCode, int resultCodeExtended) {
                                            if (resultCode == 0) {
                                                if (userData != null) {
                                                    // The answer is a hex string with two characters per
                                                    // byte. remStart skips the unrequested leading byte
                                                    // of the first word, and readLength bytes are kept.
                                                    // A shorter answer leaves the field unset but still
                                                    // reports the tag.
                                                    if (userData.length() >= remStart * 2 + readLength * 2) {
                                                        String epcExData = userData.substring(remStart * 2, remStart * 2 + readLength * 2);
                                                        entry.getValue().setTagEpcEx(epcExData);
                                                    }
                                                }
                                            }
                                            if (tagCount >= totalTagCount) {
                                                //callback呼び出し
                                                Log.info("コールバック 開始");
                                                callback.onCallback(0, 0, tagList);
                                                Log.info("コールバック 終了");
                                            }
                                        }
                                    });
                                    if (ret != 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback(ret, 0, tagList);
                                        Log.info("コールバック 終了");
                                        // An enqueue failure ends the loop. The caller gets the
                                        // error with the list as it stands, and the per-tag reads
                                        // already queued in currentExecCommandQueue are discarded.
                                        currentExecCommandQueue.clear();
                                        return;
                                    }
                                }
                            } else {
                                //callback呼び出し
                                Log.info("コールバック 開始");
                                callback.onCallback(resultCode, resultCodeExtended, tagList);
                                Log.info("コールバック 終了");
                            }
                        } else {
                            //callback呼び出し
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended, tagList);
                            Log.info("コールバック 終了");
                        }
                    } else {
                        //callback呼び出し
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended, tagList);
                        Log.info("コールバック 終了");
                    }
                }
            });
        } else if (tagID != null && tagID.length() > 0) {
            if (cmd == 6) {
                return readTagTIDData(false, tagID, devPos, devBlocks, timeout, new ReadTIDDataListener() {
                    @Override
                    public void onReadTIDData(String tagTIDData, int resultCode, int resultCodeExtended) {
                        if (resultCode != 0) {
                            Log.info("Callback Start.");
                            callback.onCallback(resultCode, resultCodeExtended, new HashMap<String, TagPack>(0));
                            Log.info("Callback Ended.");
                            return;
                        }
                        // The result map always holds exactly this tag, keyed by the given tagID,
                        // even when the answer was too short to cut.
                        HashMap<String, TagPack> taglist = new HashMap<String, TagPack>(1);
                        TagPack tagPack = new TagPack();
                        tagPack.setTagID(tagID);
                        if (tagTIDData != null && tagTIDData.length() >= remStart * 2 + readLength * 2) {
                            String tidData = tagTIDData.substring(remStart * 2, remStart * 2 + readLength * 2);
                            tagPack.setTagTIDData(tidData);
                        }
                        taglist.put(tagID, tagPack);
                        //callback呼び出し
                        Log.info("Callback Start.");
                        callback.onCallback(resultCode, resultCodeExtended, taglist);
                        Log.info("Callback Ended.");
                    }
                });
            } else {
                return readTagUserData(false, tagID, devPos, devBlocks, timeout, new ReadUserDataListener() {
                    @Override
                    public void onReadUserData(String userData, int resultCode, int resultCodeExtended) {
                        if (resultCode != 0) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended, new HashMap<String, TagPack>(0));
                            Log.info("コールバック 終了");
                            return;
                        }
                        HashMap<String, TagPack> taglist = new HashMap<String, TagPack>(1);
                        TagPack tagPack = new TagPack();
                        tagPack.setTagID(tagID);
                        if (userData != null && userData.length() >= remStart * 2 + readLength * 2) {
                            String tagUserData = userData.substring(remStart * 2, remStart * 2 + readLength * 2);
                            tagPack.setTagUserData(tagUserData);
                        }

                        taglist.put(tagID, tagPack);
                        //callback呼び出し
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended, taglist);
                        Log.info("コールバック 終了");
                    }
                });
            }
        } else {
            return readTagIDs(false, mode, filterIDbyte, filterMaskbyte, timeout, new ResultTagCallback() {
                private int readUserDataTagCount;
                @Override
                public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
                    Log.debug("readTags onCallback tagList = " + tagList);
                    if (resultCode != 0) {
                        Log.info("コールバック 開始");
                        // Unlike the cmd 1 path, the map is passed on as received, so it may be
                        // null.
                        callback.onCallback(resultCode, resultCodeExtended, tagList);
                        Log.info("コールバック 終了");
                        return;
                    }
                    if (tagList != null && tagList.size() > 0) {
                        readUserDataTagCount = tagList.size();
                        if (cmd == 6) {
                            for(final Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                                // Follow-up reads issued from inside the inventory callback are
                                // queued with priority onto currentExecCommandQueue rather than
                                // inputQueue.
                                int ret = readTagTIDData(true, entry.getKey(), devPos, devBlocks, timeout, new ReadTIDDataListener() {
                                    @Override
                                    public void onReadTIDData(String tagTIDData, int resultCode, int resultCodeExtended) {
                                        // The decrement comes before the result check, so failed
                                        // reads count toward completion. The caller is called
                                        // once, when the counter reaches 0, with code 0 even if
                                        // some tags got no TID data.
                                        readUserDataTagCount -= 1;
                                        if (resultCode == 0) {
                                            if (tagTIDData != null) {
                                                if (tagTIDData.length() >= remStart * 2 + readLength * 2) {
                                                    String tidData = tagTIDData.substring(remStart * 2, remStart * 2 + readLength * 2);
                                                    entry.getValue().setTagTIDData(tidData);
                                                }
                                            }
                                        }
                                        if (readUserDataTagCount == 0) {
                                            Log.info("Callback Start.");
                                            callback.onCallback(0, 0, tagList);
                                            Log.info("Callback Ended.");
                                        }
                                    }
                                });
                                if (ret != 0) {
                                    Log.info("Callback Start.");
                                    callback.onCallback(ret, 0, tagList);
                                    Log.info("Callback Ended.");
                                    currentExecCommandQueue.clear();
                                    return;
                                }
                            }
                        } else {
                            for(final Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                                int ret = readTagUserData(true, entry.getKey(), devPos, devBlocks, timeout, new ReadUserDataListener() {
                                    @Override
                                    public void onReadUserData(String userData, int resultCode, int resultCodeExtended) {
                                        // As above, failed reads still count down, and the caller
                                        // gets code 0 once every queued read has answered.
                                        readUserDataTagCount -= 1;
                                        if (resultCode == 0) {
                                            if (userData != null) {
                                                if (userData.length() >= remStart * 2 + readLength * 2) {
                                                    String tagUserData = userData.substring(remStart * 2, remStart * 2 + readLength * 2);
                                                    entry.getValue().setTagUserData(tagUserData);
                                                }
                                            }
                                        }
                                        if (readUserDataTagCount == 0) {
                                            //callback呼び出し
                                            Log.info("コールバック 開始");
                                            callback.onCallback(0, 0, tagList);
                                            Log.info("コールバック 終了");
                                        }
                                    }
                                });
                                if (ret != 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(ret, 0, tagList);
                                    Log.info("コールバック 終了");
                                    currentExecCommandQueue.clear();
                                    return;
                                }
                            }
                        }
                    } else {
                        //callback呼び出し
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended, tagList);
                        Log.info("コールバック 終了");
                    }
                }
            });
        }
    }

    /**
     * Queues an inventory command. filterID and filterMask are already bytes, or null for no
     * filter.
     */
    private int readTagIDs(boolean isPriority, int mode, byte[] filterID, byte[] filterMask, int timeout, ResultTagCallback callback) {
        // コマンドの準備
        String com = CommandGenerator.genReadTagCommand(mode);
        // コマンドBean設定
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeReadTagID, callback, CommandBean.CallBackType.CallBackTypeResultTagCallbackHandler, filterID, filterMask, timeout);
        // isPriority selects currentExecCommandQueue, which the follow-up reads use. Top-level
        // requests go to inputQueue.
        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }else {
            if (!inputQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }

        // 0 only means the command was queued. The read outcome arrives later through the
        // callback.
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * ユーザデータ位置を位置情報に変換する
     *
     * @param	dwUserPos		ユーザからのデータ読み込み位置
     * @param	dwUserBytes		ユーザがしたデータの大きさbyte
     * @param	uiBlockSize		ブロックサイズ(byte)
     * @param	uiBlockOffset	デバイス上の位置に加算するブロックオフセット
     * @param	lpdwDevPos 		実際のデータ読み込み位置(外部パラメータ)
     * @param	lpdwDevBlocks	実際のデータ読み込み大きさ（外部パラメータ）
     * @param	lpdwStartRem	開始位置より手前の余っているデータ位置（外部パラメータ）
     * @param	lpdwEndRem		終了位置より後ろで使用していないデータ位置（外部パラメータ）
     **/
    protected static void userScaleToDeviceScale(int dwUserPos, int dwUserBytes, int uiBlockSize, int uiBlockOffset, int[] lpdwDevPos, int[] lpdwDevBlocks, int[] lpdwStartRem, int[] lpdwEndRem)
    {
        Log.debug("ユーザ指定のposition=" + dwUserPos + ", バイト数=" + dwUserBytes);
        int startFix = 0;
        int blocks = 0;
        // Worked example with 2-byte words: start 3 and 4 bytes give remStart 1 and startFix
        // 4-(2-1)=3. That makes remEnd 1 and blocks 3/2=1, plus 1 for remEnd and 1 for remStart,
        // so 3 blocks. pos is 1, and words 1..3 hold bytes 2..7, which cover the requested bytes
        // 3..6.
        int remStart = dwUserPos % uiBlockSize;
        int remEnd = 0;
        // 開始位置がブロック境界にない場合、先頭ブロックの残り分を差し引く
        if (remStart != 0){
            // This is the number of bytes left after the tail of the first block. uiBlockSize must
            // be nonzero, or the modulo above throws ArithmeticException.
            startFix = dwUserBytes - (uiBlockSize - remStart);
        }else {
            startFix = dwUserBytes;
        }

        // A zero-byte request yields zero blocks, but pos is still derived from dwUserPos.
        if (dwUserBytes == 0) {
            remEnd = 0;
            blocks = 0;
        } else {
/*ブロックサイズ計算 16ビット単位でブロックサイズを計算*/
            if (startFix <= 0) {
                blocks = 1;
            } else {
                remEnd = startFix % uiBlockSize;
                blocks = startFix / uiBlockSize;
                if (remEnd != 0) {
                    blocks += 1;
                }
                //全データが存在するので開始ずれで１ブロック
                if (remStart != 0){
                        blocks += 1;
                }
            }
        }
        int pos = dwUserPos / uiBlockSize + uiBlockOffset;
        lpdwDevPos[0] = pos;
        lpdwDevBlocks[0] = blocks;
        lpdwStartRem[0] = remStart;
        lpdwEndRem[0] = remEnd ;
        Log.debug("デバイス上のposition=" + pos +", ブロック数=" + blocks);
        Log.debug("startRem=" + remStart + ", lpdwEndRem=" + remEnd);
    }

    // ユーザデータ読み取り
    private int readTagUserData(boolean isPriority, String tagID, int offsetWord, int lengthWord, int timeout, ReadUserDataListener userReadCallback) {
        // Queues a user-data read of lengthWord words starting at word offsetWord of the given
        // tag. The return value reports queuing only.
        Log.debug("readTagUserData start.");

        // コマンドの準備
        String cmdString = CommandGenerator.genReadUserDataTagCommand(tagID, offsetWord, lengthWord);
        // コマンドBean設定
        CommandBean bean = new CommandBean(cmdString, CommandBean.CommandType.CommandTypeReadUserDataTag, userReadCallback, CommandBean.CallBackType.CallBackTypeReadUserData, timeout);

        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }else {
            if (!inputQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }


        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    //TID取得読み取り
    private int readTagTIDData(boolean isPriority, String tagID, int offsetWord, int lengthWord, int timeout, ReadTIDDataListener TIDReadCallback) {
        // Queues a TID read of lengthWord words starting at word offsetWord of the given tag. The
        // return value reports queuing only.
        Log.debug("readTagTIDData start.");

        // Command Preparation
        String cmdString = CommandGenerator.getReadTIDDataTagCommand(tagID, offsetWord, lengthWord);
        // Command Bean Setting
        CommandBean bean = new CommandBean(cmdString, CommandBean.CommandType.CommandTypeReadTIDDataTag, TIDReadCallback, CommandBean.CallBackType.CallBackTypeReadTIDData, timeout);

        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("Failed to add queue");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("Failed to add queue");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }


        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }
	
	
	@Override
	public int startReadTags(String filterID, String filterMask, int timeout, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
		synchronized(mLock) {
			Log.info("startReadTags start");
			
			// m_isStopReadBarcode is false while a continuous barcode read is running.
			if(m_isStopReadBarcode != true) {
				Log.error("既にバーコード継続リード実行中");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 1);
			}
			
			//電波出力自動調整連続読取モード時は実行しない。
			if(RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() || modeChangingFlag) {
				Log.error("電波出力自動調整連続読取モード中");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
			}
			
			//パラメータチェック
			// filterID : 省略可、1文字以上で、奇数文字数ならエラー
			byte[] filterIDbyte = null;
			
			if(filterID != null && filterID.length() > 0 ) {

				if(!Util.isHexString(filterID)) {
					Log.error("filterIDにHEXアスキー意外の文字列が含まれています " + filterID);
					return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
				}
				
				if(filterID.length() % 2 != 0) {
					Log.error("filterIDの長さが2の倍数ではありません。 " + filterID);
					return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
				}
				
				filterIDbyte = Util.asByteArray(filterID);
			}
			else {
				filterIDbyte = null;
			}
			
			// filtermask : 省略可、1文字以上で、奇数文字数ならエラー
			
			byte[] filterMaskbyte = null;
			if(filterMask != null && filterMask.length() > 0 ) {
				if(!Util.isHexString(filterMask)) {
					Log.error("filtermaskにHEXアスキー意外の文字列が含まれています " + filterMask);
					return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
				}
				
				if(filterMask.length() % 2 != 0) {
					Log.error("filtermaskの長さが2の倍数ではありません。 " + filterMask);
					return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
				}
				
				filterMaskbyte = Util.asByteArray(filterMask);
			}
			else {
				filterMaskbyte = null;
			}
			
			// timeout : -1 または 6000～600000
			if((timeout != -1 && timeout < Def.COMMUNI_MIN_TIMEOUT) || timeout > Def.COMMUNI_MAX_TIMEOUT) {
				Log.error("タイムアウトのパラメータ異常 = " + timeout);
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
			}

			// パラメータチェックOK //
			// Only an accepted call clears a pending stop request and the duplicate history.
			stopReqFlg = false;
			twiceDuplicateBuffar.clear();
			dataEventHandler = dataEvent;
			ContinuousReadTask task = new ContinuousReadTask(timeout,filterIDbyte,filterMaskbyte,errorEvent);
			// The task reads the mode flags under mLock, so it cannot run ahead of
			// setContinuousReadMode(true) below.
			task.timer.schedule(task, 1);
			
			RfidProperty.setContinuousReadMode(true);
			
			Log.info("startReadTags end");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
		}
	}
	
	
	/**
	 * 連続読取を1回分実行し、終了後に次回の読取を予約するタスク。
	 * 停止要求中の場合は停止用の読取を行い、停止コールバックを通知する。
	 */
	private class ContinuousReadTask extends TimerTask {

		private ErrorEventHandler errorEventHandler = null;
		private int timeout = -1;
		// filterIDがnullなら有効にならない。それ以外は有効にする //
		private byte[] filterID = null;
		// filterMaskがnullなら有効にならない。それ以外は有効にする //
		private byte[] filterMask = null;
		// The task's own timer: the run cancels it, so its thread ends with the run.
		private final Timer timer = new Timer();

		public ContinuousReadTask(int timeout, final byte[] filterID, final byte[] filterMask,
				ErrorEventHandler errorEventHandler) {
			super();
			if (timeout == -1)
				this.timeout = 600000;
			else
				this.timeout = timeout;

			this.filterID = filterID;
			this.filterMask = filterMask;
			this.errorEventHandler = errorEventHandler;
		}

		@Override
		public void run() {
			timer.cancel();
			
			Log.debug("ContinuousReadTask run!");
			
			boolean isPowerAutomaticAdjustmentContinuousReadMode = false;
			boolean isContinuousReadMode = false;
			boolean isStopReq = false;
			synchronized(mLock) { //現在の状態をロック内で取得する
				isPowerAutomaticAdjustmentContinuousReadMode=RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode();
				isContinuousReadMode = RfidProperty.isContinuousReadMode();
				isStopReq = stopReqFlg;
			}
			
			// If no continuous mode is active and no stop was requested, the task does nothing and
			// no further read is scheduled.
			if(isStopReq || isContinuousReadMode || isPowerAutomaticAdjustmentContinuousReadMode) {
				
				if(isStopReq == false) {
					
					int mode = 1;
					if(isPowerAutomaticAdjustmentContinuousReadMode) {
						mode = 5;
					}
					int ret = readTagIDs(false, mode, filterID, filterMask, timeout, new ResultTagCallback() {
						
						@Override
						public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
							// ２重読み防止を有効にするかどうかのFlag //
							boolean twiceDuplicateEnable = false;

							// 取得したタグリストのコピー（ワーク変数）//
							HashMap<String, TagPack> workTaglist = null;
							
							if (tagList != null) {
								// The tag list is copied, so filtering below never changes the
								// caller's map.
								workTaglist = new HashMap<String, TagPack>(tagList);
							}

							// 処理開始 //

							// GeneralOption 2重読み防止をチェック //
							if(CenterManager.getOptionValue("TwiceDuplicateEnable") == 0){
								twiceDuplicateEnable = false;
							}else{
								twiceDuplicateEnable = true;
							}
							

							// The duplicate history is kept under mLock, as startReadTags clears it there.
							if (twiceDuplicateEnable == true) synchronized (mLock) {
								
								// リードした件数のみループ //
								// 2重読込をチェック //
								// データアベイラブルイベントのパラメータを作成する //
								HashMap<String, TagPack> deleteList = new HashMap<String, TagPack>();

								if (workTaglist != null) {
									// A tag is only passed on the second time it is seen. On the
									// first sighting it is recorded in twiceDuplicateBuffar and
									// dropped. On the next it is reported and removed, so a third
									// sighting starts the pair again.
									for (Map.Entry<String, TagPack> entry : workTaglist.entrySet()) {
										if (twiceDuplicateBuffar.containsKey(entry.getKey()) == false) {
											// バッファに無いので追加する //
											twiceDuplicateBuffar.put(entry.getKey(), new Date());
										}
										else{
											deleteList.put(entry.getKey(), workTaglist.get(entry.getKey()));
											twiceDuplicateBuffar.remove(entry.getKey());
										}
									}
									
									//カットしたリストをセット
									workTaglist = new HashMap<String,TagPack>(deleteList);
								}

								// バッファを最適化する //
								optimizeBuffar();
								
								// 処理終了 //
							}

							// タグ読み取りごとにブロック（同期オブジェクトで作る）となる //
							synchronized (mLock) {
								//dataEventBufferに溜める
								if(workTaglist != null){
									// Once the total would reach 3000, tags are added one by one
									// until the buffer exceeds 3000, and the rest of this read is
									// dropped. For example, with 2990 buffered and 20 new keys, 11
									// are added (size 3001) and 9 are lost.
									if(dataEventBuffar.size() + workTaglist.size() >= Def.MAX_DATAEVENT_BUF_SIZE ){
										for(Map.Entry<String, TagPack> e: workTaglist.entrySet() ) {
											dataEventBuffar.put(e.getKey(), e.getValue());
											//3000を超えたらループを抜ける
											if(dataEventBuffar.size() > Def.MAX_DATAEVENT_BUF_SIZE) {
												Log.info("バッファリング中のタグ数が3000を超えています。");
												break;
											}
										}
									}
									else{
										Log.debug("取得したタグの数 = " + workTaglist.size() );
										Log.debug("現在のdataEventBuffar = " + dataEventBuffar.size() );
										dataEventBuffar.putAll(workTaglist);
									}
								}
								//DataAvailableイベントを通知する
								if(RfidProperty.isDataEventEnabled()){
									if(dataEventHandler != null){
										// With an empty buffer the event is skipped only when
										// ZeroFire is 0. Otherwise the handler is called with an
										// empty map.
										if(dataEventBuffar.size() == 0 && CenterManager.getOptionValue("ZeroFire") == 0) {
											// dataEventが無い、ZeroFireが0で何もしない。
											Log.debug("バッファリング中のデータイベントが0でzeroFireが0なのでイベント通知しない");
										}
										else {
											// The data event is switched off before the handler
											// runs, so nothing more is delivered until it is
											// enabled again. The handler gets a copy, and the
											// buffer is cleared afterwards.
											RfidProperty.setDataEventEnabled(false);
											HashMap<String,TagPack> hash = new HashMap<String, TagPack>(dataEventBuffar);
											//dataEventをあげる
											Log.info("コールバック 開始");
											dataEventHandler.onEvent(hash);
											Log.info("コールバック 終了");
											dataEventBuffar.clear();
										}
									}
								}
							}

							// エラー時はエラーイベントを通知する
							if (resultCode != 0){
								// Errors are reported every cycle, but reading continues unless
								// the code is 107.
								if (errorEventHandler != null)
									errorEventHandler.onEvent(resultCode, resultCodeExtended);
							}
							
							// Each cycle schedules the next one on a new Timer. The chain ends on
							// result 107, on abort, or when the next run finds no mode or stop
							// flag set.
							if(resultCode == TecRfidSuite.OPOS_E_NOHARDWARE || sendCommandRunnableAbortFlag == true) {
								//107の時、または中断時は次回の読取を予約しない
							}
							else {
								long period = RfidProperty.getReadTimerInterval();
								// A zero or negative interval becomes 1 ms, so the delay passed to
								// Timer.schedule is never negative.
								if(period <= 0) period = 1;
								Log.debug("インターバル = " + period);
								ContinuousReadTask task = new ContinuousReadTask(timeout,filterID,filterMask,errorEventHandler);
								task.timer.schedule(task, period);
							}
						}
					});
					// A nonzero return means the read did not start. Reading stops and the error
					// goes out with extended code 0.
					if (ret != 0) {
						stopContinuousTask();
						if (errorEventHandler != null) {
							Log.info("コールバック 開始");
							errorEventHandler.onEvent(ret, 0);
							Log.info("コールバック 終了");
						} 
					}
				} else {
					// A pending stop runs one last read in mode 2. Its tags are buffered but no
					// data event is raised here, and stopCallback is called at most once before
					// being cleared.
					int ret = readTagIDs(false, 2, filterID, filterMask, timeout, new ResultTagCallback() {
						
						@Override
						public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
							if(resultCode != 0){
								synchronized(mLock) {
									if(stopCallback != null){
										Log.info("コールバック 開始");
										stopCallback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
										stopCallback = null;
									}
								}
							} else {
								synchronized(mLock) {
									if(tagList != null) {
										if(dataEventBuffar.size() + tagList.size() >= Def.MAX_DATAEVENT_BUF_SIZE) {
											for(Map.Entry<String, TagPack> e: tagList.entrySet()) {
												dataEventBuffar.put(e.getKey(), e.getValue());
												if(dataEventBuffar.size() > Def.MAX_DATAEVENT_BUF_SIZE) {
													Log.info("バッファリング中のタグ数が3000を超えています。");
													break;
												}
											}
										}
										else {
											Log.debug("取得したタグの数 = " + tagList.size());
											Log.debug("現在のdataEventBuffar = " + dataEventBuffar.size());
											dataEventBuffar.putAll(tagList);
										}
									}
								}
								synchronized(mLock) {
									if(stopCallback != null) {
										Log.info("コールバック 開始");
										stopCallback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
										stopCallback = null;
									}
								}
							}
						}
					});
					

					if(ret != 0) {
						stopContinuousTask();
						synchronized(mLock) {
							if(stopCallback != null) {
								Log.info("コールバック 開始");
								stopCallback.onCallback(ret, 0);
								Log.info("コールバック 終了");
								stopCallback = null;
							}
						}
					}
					else {
						// The continuous state is torn down after the stop read whether it
						// succeeded or not.
						stopContinuousTask();
					}
				}
			}
		}

	}

	@Override
	public int stopReadTags(ResultCallback callback){
		synchronized(mLock){
			Log.info("stopReadTags start");
			// Only one stop may be pending. A second request is refused with 106.
			if(stopReqFlg == true) {
				Log.error("今継続リードを止めている途中");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0x0000);
			}
			
			// 停止要求を設定する
			stopReqFlg = true;
			stopCallback = callback;
			Log.info("stopReadTags end");
			// 0 only records the request. The stop takes effect in the next ContinuousReadTask
			// run, which then calls stopCallback.
			return 0;
		}
	}

	/**
	 * Clears the handler and every continuous-read flag, so the next task run ends the chain.
	 */
	private void stopContinuousTask()
	{
		synchronized(mLock){
			dataEventHandler = null;
			RfidProperty.setContinuousReadMode(false);
			stopReqFlg = false;
			
			RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(false);
			
			modeChangingFlag = false;
		}
	}

	@Override
	public int writeTagData(String tagID, String userData, int start, int timeout, String password, ResultCallback callback) {
	
		
		if(tagID != null && tagID.length() > 0 && !Util.isHexString(tagID)) {
			Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + tagID);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,0);
		}

		if(userData != null && userData.length() > 0 ) {
			if(userData.length() % 2 != 0) {
				Log.error("パラメータ userDataはHEXアスキーなので、長さが2の倍数でないとおかしい " + userData);
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,1);
			}
			
			if(!Util.isHexString(userData)) {
				Log.error("パラメータ userDataにHEXアスキー以外の文字が含まれています " + userData);
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,1);
			}
		}
		else {
			Log.error("パラメータ userDataが無い");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,1);
		}

		if((timeout != -1 && timeout < Def.COMMUNI_MIN_TIMEOUT) || timeout > Def.COMMUNI_MAX_TIMEOUT) {
			Log.error("タイムアウトのパラメータ異常 = " + timeout);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,3);
		}

		if(password != null && password.length() > 0 ) {
			if(!Util.isHexString(password)) {
				Log.error("パラメータ passwordにHEXアスキー以外の文字が含まれています");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,4);
			}
		}

		// start is limited to 0 to 254.
		if(start < 0 || start >= 0xFF) {
			Log.error("パラメータ start不正 " + start);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,2);
		}

		int[] objDevPos = {0};
		int[] objDevBlocks = {0};
		int[] objRemStart = {0};
		int[] objRemEnd = {0};

		// The results are limited below to position 0x7F and size 0xFF. Nonzero remainders mean
		// the range needs the surrounding data read first.
		userScaleToDeviceScale(start, userData.length()/2,Def.RW_BLOCKSIZE , 0, objDevPos, objDevBlocks, objRemStart, objRemEnd);

		Log.debug("ユーザデータ読み込み開始ポイントWord=" + objDevPos[0] + " サイズWord=" + objDevBlocks[0]);

		// ポジションの範囲を指定 //
		if(objDevPos[0] > 0x7F){
			Log.error("オフセットが最大を超えています");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,2);
		}
		if(objDevBlocks[0] > 0xFF){
			Log.error("書き込みサイズが最大を超えています");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG,1);
		}

		final int devPos = objDevPos[0];
		final int devBlocks = objDevBlocks[0];
		final int remStart = objRemStart[0];

		// When there are no remainders, the data is written directly without a prior read.
		if(remStart <= 0 && objRemEnd[0] <= 0){
			
			//前後にパディングが無いので読み取りが無い
			String com = CommandGenerator.genWriteTagCommand(tagID, devPos, devBlocks, userData, password);
			CommandBean bean = new CommandBean(com,CommandBean.CommandType.CommandTypeWriteTagData,callback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeout);

			if (inputQueue.offer(bean) == false) {
				Log.error("キュー追加に失敗");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0x0000);
			}
			return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS,0);
		}
		else{
			
			// 先に前後分のデータを読み取る
			return readTagUserData(false, tagID, devPos, devBlocks, timeout, 
					new ReadUserDataListener() {
				
					@Override
					public void onReadUserData(String userReadData, int resultCode, int resultCodeExtended) {
						
						if(resultCode != 0) {
							if (callback != null) {
								Log.info("コールバック 開始");
								callback.onCallback(resultCode, resultCodeExtended);
								Log.info("コールバック 終了");
							}
							return;
						}
						
						// dataを入れ替える
						StringBuilder sb = new StringBuilder(userReadData);
						// remStart is doubled to give a hex-character index. With remStart 1 and
						// userData "ABCD", characters 2 to 5 of the read block are replaced.
						sb.replace(remStart*2, remStart*2+userData.length(),userData);
						String devWriteData = sb.toString();
						
						// このデータで書き込みを行う
						String com = CommandGenerator.genWriteTagCommand(tagID, devPos, devBlocks, devWriteData, password);
						CommandBean bean = new CommandBean(com,CommandBean.CommandType.CommandTypeWriteTagData,
								callback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeout);

						// The merged write goes to currentExecCommandQueue. A rejected offer is
						// reported through the callback as 106.
						if (currentExecCommandQueue.offer(bean) == false) {
							if (callback != null) {
								Log.info("コールバック 開始");
								callback.onCallback(TecRfidSuite.OPOS_E_ILLEGAL, 0);
								Log.info("コールバック 終了");
							}
						}
					}
			});
		}
	}

	@Override
	public int writeTagID(String sourceID, String destID, int start, int timeout, String password, ResultCallback callback) {
		// ①パラメータチェック
		if ((sourceID != null) && (sourceID.length() > 0)) {
			if (!Util.isHexString(sourceID)) {
				Log.error("パラメータ sourceIDにHEXアスキー以外の文字が含まれています " + sourceID);
				// The second result code value identifies the rejected parameter: 0 sourceID, 1
				// destID, 2 start, 3 timeout, 4 password.
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
			}
		}
		if ((destID == null) || (destID.length() <= 0)) {
			Log.error("パラメータ destIDが無い");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
		}
		// destID must be whole 16-bit words, i.e. a multiple of 4 hex characters. E.g. 8
		// characters is two words.
		if (destID.length() % 4 != 0) {
			Log.error("パラメータ destIDがワード境界でない " + destID);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
		}
		if (!Util.isHexString(destID)) {
			Log.error("パラメータ destIDにHEXアスキー以外の文字が含まれています " + destID);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
		}
		// start must be even.
		if (start % 2 != 0) {
			Log.error("パラメータ startがワード境界でない " + start);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
		}

		// ②タイムアウトチェック -1でない場合は、6000以上600000以下にする。
		if ((timeout != -1) && ((timeout < Def.COMMUNI_MIN_TIMEOUT) || (timeout > Def.COMMUNI_MAX_TIMEOUT))) {
			Log.error("タイムアウトのパラメータ異常 = " + timeout);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
		}

		// ③アクセスパスワードチェック
		if ((password != null) && (password.length() > 0)) {
			if (!Util.isHexString(password)) {
				Log.error("パラメータ passwordにHEXアスキー以外の文字が含まれています");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 4);
			}
		}

		String com = CommandGenerator.genWriteTagIDCommand(sourceID, start, destID, password);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteTagID, callback, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
		if (!inputQueue.offer(bean)) {
			Log.error("キュー追加に失敗");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}

		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	@Override
	public int writeTagAccessPassword(String tagID, String accessPassword, int timeout, String oldPassword, ResultCallback callback) {
		// ①パラメータチェック
		if ((tagID != null) && (tagID.length() > 0)) {
			if (!Util.isHexString(tagID)) {
				Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + tagID);
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
			}
		}
		if ((accessPassword != null) && (accessPassword.length() > 0)) {
			if (accessPassword.length() != 8) {
				Log.error("パラメータ accessPasswordの長さは8固定です " + accessPassword.length());
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
			}
			// An all-zero new access password is rejected, but an all-zero oldPassword is allowed.
			if (accessPassword.replace("0", "").length() == 0) {
				Log.error("パラメータ accessPasswordに全部0は指定できません");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
			}
			if (!Util.isHexString(accessPassword)) {
				Log.error("パラメータ accessPasswordにHEXアスキー以外が指定されています");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
			}
		}

		// ②タイムアウトチェック -1でない場合は、6000以上600000以下にする。
		if ((timeout != -1) && ((timeout < Def.COMMUNI_MIN_TIMEOUT) || (timeout > Def.COMMUNI_MAX_TIMEOUT))) {
			Log.error("タイムアウトのパラメータ異常 = " + timeout);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
		}

		// ③アクセスパスワードチェック
		if ((oldPassword != null) && (oldPassword.length() > 0)) {
			if (oldPassword.length() != 8) {
				Log.error("パラメータ oldPasswordの長さは8固定です " + oldPassword.length());
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
			}
			if (!Util.isHexString(oldPassword)) {
				Log.error("パラメータ oldPasswordにHEXアスキー以外が指定されています");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
			}
		}

		// ④accessPasswordとoldPasswordのチェック
		if ((accessPassword != null) && (accessPassword.length() > 0) && ((oldPassword == null) || (oldPassword.length() == 0))) {
			Log.debug("パスワードを新しくSETする");
		} else if ((accessPassword != null) && (accessPassword.length() > 0) && ((oldPassword != null) && (oldPassword.length() > 0))) {
			Log.debug("パスワードの変更");
		} else if (((accessPassword == null) || (accessPassword.length() == 0)) && ((oldPassword != null) && (oldPassword.length() > 0))) {
			Log.debug("パスワードの削除");
		} else {
			Log.error("accessPasswordまたはoldPasswordのどちらかは設定されている必要があります");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 11);
		}

		String com = CommandGenerator.genWriteTagAccessPasswordCommand(tagID, accessPassword, oldPassword);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteTagAccessPassword, callback, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
		if (!inputQueue.offer(bean)) {
			Log.error("キュー追加に失敗");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}

		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	@Override
	public int writeTagKillPassword(String tagID, String killPassword, int timeout, String accessPassword, ResultCallback callback) {
		// ①パラメータチェック
		if ((tagID != null) && (tagID.length() > 0)) {
			if (!Util.isHexString(tagID)) {
				Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + tagID);
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
			}
		}
		if ((killPassword != null) && (killPassword.length() > 0)) {
			if (killPassword.length() != 8) {
				Log.error("パラメータ killPasswordの長さは8固定です " + killPassword.length());
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
			}
			// An all-zero kill password is rejected, just as for the access password.
			if (killPassword.replace("0", "").length() == 0) {
				Log.error("パラメータ killPasswordに全部0は指定できません");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
			}
			if (!Util.isHexString(killPassword)) {
				Log.error("パラメータ killPasswordにHEXアスキー以外が指定されています");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
			}
		}

		// ②タイムアウトチェック -1でない場合は、6000以上600000以下にする。
		if ((timeout != -1) && ((timeout < Def.COMMUNI_MIN_TIMEOUT) || (timeout > Def.COMMUNI_MAX_TIMEOUT))) {
			Log.error("タイムアウトのパラメータ異常 = " + timeout);
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
		}

		// ③アクセスパスワードチェック
		if ((accessPassword != null) && (accessPassword.length() > 0)) {
			if (accessPassword.length() != 8) {
				Log.error("パラメータ accessPasswordの長さは8固定です " + accessPassword.length());
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
			}
			if (!Util.isHexString(accessPassword)) {
				Log.error("パラメータ accessPasswordにHEXアスキー以外が指定されています");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
			}
		}

		// ④killPasswordとaccessPasswordのチェック
		if ((killPassword != null) && (killPassword.length() > 0)) {
			Log.debug("Killパスワードを新しくSETする");
		} else {
			Log.debug("Killパスワードの削除");
		}

		if ((accessPassword != null) && (accessPassword.length() > 0)) {
			Log.debug("アクセスパスワードは存在します");
		}

		String com = CommandGenerator.genWriteTagKillPasswordCommand(tagID, killPassword, accessPassword);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteTagKillPassword, callback, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
		if (!inputQueue.offer(bean)) {
			Log.error("キュー追加に失敗");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}

		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	@Override
	public int takeContinuousTag(Map<String, TagPack> tagList) {
		// ①パラメータチェック
		if (tagList == null) {
			Log.error("パラメータ tagListがnull");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}

		// ②タグデータのサイズチェック0だったら、タグ無しで復帰
		if (dataEventBuffar.size() == 0) {
			Log.debug("タグ無しとして応答");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_NOTAG, 0);
		}

		// ③取得したデータをコピー
		tagList.clear();
		// Copying and clearing happen together under mLock, so every buffered tag is handed out
		// exactly once. mLock is static and therefore shared by all instances.
		synchronized (UF2200Device.mLock) {
			tagList.putAll(dataEventBuffar);
			dataEventBuffar.clear();
		}

		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	/**
	 * callback is required here, unlike the write methods, because the level is returned only
	 * through it.
	 */
	@Override
	public int getBatteryLevel(BatteryLevelCallback callback) {
		// ①パラメータチェック
		if (callback == null) {
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}

		String com = CommandGenerator.genGetBatteryLevelCommand();
		// The timeout comes from the "Timeout" option, not from the caller.
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeGetBatteryLevel, callback, CommandBean.CallBackType.CallBackTypeBatteryLevelCallback, CenterManager.getOptionValue("Timeout"));

		if (!inputQueue.offer(bean)) {
			Log.error("inputQueueへのofferに失敗");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}
		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	@Override
	public int getTriggerSwMode(final TriggerSwModeCallback callback) {
		// ①パラメータチェック
		if (callback == null) {
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}

		return configurationRead(false, "GCW", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				// GCWのビット16-17がトリガモード、0の場合は3として扱う
				int maskVal = readValue & 0x30000;
				int moveVal = maskVal >> 16;
				int trigVal = ((moveVal == 0) ? TecRfidSuite.TrigModeTypeNone : moveVal);
				Log.info("コールバック 開始");

				callback.onCallback(trigVal, resultCode, resultCodeExtended);

				Log.info("コールバック 終了");
			}
		});
	}

	/**
	 * isPriority selects currentExecCommandQueue instead of inputQueue. Both public callers here
	 * pass false, and only the nested GCW write passes true.
	 */
	private int configurationRead(boolean isPriority, String register, ConfigurationReadListener listener) {

		String com = CommandGenerator.genConfigurationReadCommand(register);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeReadConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationRead, CenterManager.getOptionValue("Timeout"));

		if (isPriority) {
			if (!currentExecCommandQueue.offer(bean)) {
				Log.error("currentExecCommandQueueへのofferに失敗");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
			}
		} else {
			if (!inputQueue.offer(bean)) {
				Log.error("inputQueueへのofferに失敗");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
			}
		}

		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	@Override
	public int setTriggerSwMode(int trigMode, final ResultCallback callback) {
		// ①パラメータチェック
		if ((trigMode != TecRfidSuite.TrigModeTypeRealtime) && (trigMode != TecRfidSuite.TrigModeTypeHold) && (trigMode != TecRfidSuite.TrigModeTypeNone)) {
			Log.error("パラメータ trigModeが範囲外");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}

		// ②GCW読み出してから値変更してライトする
		return configurationRead(false, "GCW", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				// A failed read is passed straight to the callback, and no write is queued.
				if (resultCode != 0) {
					if (callback != null) {
						Log.info("コールバック 開始");

						callback.onCallback(resultCode, resultCodeExtended);

						Log.info("コールバック 終了");
					}
					return;
				}

				// Read-modify-write: only bits 16-17 of GCW are replaced and all other bits are
				// kept. E.g. readValue 0x12345 with trigMode 2 gives 0x02345 | 0x20000 = 0x22345.
				// trigMode is limited to 1-3, so it always fits the two bits.
				final int maskVal = readValue & ~0x30000;
				final int moveVal = trigMode << 16;
				final int valMode = maskVal | (0x30000 & moveVal);
				// The write is queued on currentExecCommandQueue, not inputQueue. The caller's
				// callback fires only with the write's result.
				configurationWrite(true, "GCW", valMode, new ConfigurationWriteListener() {

					@Override
					public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
						if (callback != null) {
							Log.info("コールバック 開始");

							callback.onCallback(resultCode, resultCodeExtended);

							Log.info("コールバック 終了");
						}
					}
				});

			}
		});

	}

	/**
	 * Queue selection follows the same rule as configurationRead. A return of 0 means only that
	 * the command was queued; the device result arrives through the listener.
	 */
	private int configurationWrite(boolean isPriority, String register, int writeVal, ConfigurationWriteListener listener) {

		String com = CommandGenerator.genConfigurationWriteCommand(register, writeVal);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationWrite, CenterManager.getOptionValue("Timeout"));

		if (isPriority) {
			if (!currentExecCommandQueue.offer(bean)) {
				Log.error("currentExecCommandQueueへのofferに失敗");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
			}
		} else {
			if (!inputQueue.offer(bean)) {
				Log.error("inputQueueへのofferに失敗");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
			}

		}

		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	@SuppressWarnings("unused")
	private int configurationMultiRead(boolean isPriority, List<String> registers, ConfigurationMultiReadListener listener) {

		Log.debug("configurationMultiRead start");

		String com = CommandGenerator.genConfigurationMultiReadCommand(registers);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeMultiReadConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationMultiRead, CenterManager.getOptionValue("Timeout"));

		if (isPriority) {
			if (!currentExecCommandQueue.offer(bean)) {
				Log.error("currentExecCommandQueue offer failed");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
			}
		} else {
			if (!inputQueue.offer(bean)) {
				Log.error("inputQueue offer failed");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
			}
		}

		Log.debug("configurationMultiRead end");

		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	@SuppressWarnings("unused")
	private int configurationMultiWrite(boolean isPriority, HashMap<String, Integer> registers, ConfigurationMultiWriteListener listener) {

		Log.debug("configurationMultiWrite start");

		String com = CommandGenerator.genConfigurationMultiWriteCommand(registers);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeMultiWriteConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationMultiWrite, CenterManager.getOptionValue("Timeout"));

		if (isPriority) {
			if (!currentExecCommandQueue.offer(bean)) {
				Log.error("currentExecCommandQueue offer failed");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
			}
		} else {
			if (!inputQueue.offer(bean)) {
				Log.error("inputQueue offer failed");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
			}
		}

		Log.debug("configurationMultiWrite end");

		return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
	}

	@Override
	public int getPower(final PowerCallback callback) {
		// ①パラメータチェック
		if (callback == null) {
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}

		return configurationRead(false, "PWR", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				// 128を超える値は負の出力レベルを表す
				if (readValue > 128) {
					if (readValue == 131) { // 返却値補正
						readValue = 130;
					}
					readValue = -1 * (readValue - 128);
				}
				Log.info("コールバック 開始");

				callback.onCallback(readValue, resultCode, resultCodeExtended);

				Log.info("コールバック 終了");

			}
		});
	}

	@Override
	public int setPower(int powerLevel, final ResultCallback callback) {
		// ①パラメータチェック
		if (!checkPowerRange(powerLevel)) {
			Log.error("パラメータ powerLevelが範囲外");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}

		// 負の出力レベルは128に絶対値を加えた値で書き込む
		if (powerLevel < 0) {
			// Negative levels are written as 128 plus their magnitude, e.g. -5 becomes 133.
			// getPower reverses this mapping.
			powerLevel = 128 - powerLevel;
		}

		return configurationWrite(false, "PWR", powerLevel, new ConfigurationWriteListener() {
			@Override
			public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
				if (callback != null) {
					Log.info("コールバック 開始");

					callback.onCallback(resultCode, resultCodeExtended);

					Log.info("コールバック 終了");
				}
			}
		});
	}


    //////////////////////////////////////
    ///  設定変更系コマンド　　　　　　　　　　///
    //////////////////////////////////////

    /**
     * Q値取得
     * <p>
     * 	Q値の取得を行う。
     * </p>
     * @param callback Q値受信通知メソッド
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    @Override
    public int getQValue(final QValueCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // The Q value is held in bits 4-7 of the PI1 setting. For example, a read value of 0x5A
        // reports Q value 5.
        return configurationRead(false,
                "PI1",
                new ConfigurationReadListener() {
                    @Override
                    public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                        Log.info("コールバック 開始");
                        callback.onCallback(((readValue & 0xf0) >> 4), resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                }
        );
    }

    /**
     * Q値設定
     * <p>
     * 	Q値の設定を行う。
     * </p>
     * @param qValue 設定するQ値 0-15
     * @param callback 設定完了通知メソッド
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    @Override
    public int setQValue(final int qValue, final ResultCallback callback) {

        // The range check keeps the value within the four bits it is stored in. callback may be
        // null here; it is then simply not called.
        if (qValue < Def.Q_MIN || Def.Q_MAX < qValue) {
            Log.error("パラメータ qValueが範囲外");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // Read-modify-write: PI1 is read first so that the bits outside the Q field are written
        // back unchanged.
        return configurationRead(false,
                "PI1",
                new ConfigurationReadListener() {
                    @Override
                    public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                        // On a read failure no write is issued, and the read error codes are
                        // passed on.
                        if (resultCode != 0) {
                            // 読み出しエラー時は読み出しエラーを返す
                            if (callback != null) {
                                Log.info("コールバック 開始");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("コールバック 終了");
                            }
                            return;
                        }
                        // 読み出し値のQ値部分（ビット4-7）だけを置き換える
                        int writeVal = (readValue & ~0xf0) | (0xf0 & (qValue << 4));
                        // Example: readValue 0x2A and qValue 5 give writeVal 0x0A | 0x50 = 0x5A.
                        // The write is queued as a priority command so it follows its own read.
                        configurationWrite(true,
                                "PI1", writeVal,
                                new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                        if (callback != null) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback(resultCode, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * 周波数取得
     * <p>
     * 全周波数による自動選択か、個別選択かを取得する。
     * </p>
     * @param callback 取得完了通知メソッド
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    @Override
    public int getFrequency(final FrequencyCallback callback) {

        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // Collects channels across all three reads. It is created per call, so separate calls do
        // not share it.
        final ArrayList<Integer> frequencyList = new ArrayList<Integer>();

        // Reads frequency blocks 1, 2 and 3 in turn. The same listener (this) is passed to each
        // next read, so it handles every block.
        return getIndividualFrequency(false, 1,
                new ConfigurationReadFrequencyListener() {
                    @Override
                    public void onReadConfigurationFrequency(int individualIndex, ArrayList<Integer> frequencyChannelList, int resultCode, int resultCodeExtended) {

                        // 読み出しエラー時はエラーを返す
                        if (resultCode != 0) {
                            Log.info("コールバック 開始");
                            // On a read error the channel argument is 0 and the list is null.
                            // Channels already collected from earlier blocks are dropped.
                            callback.onCallback(0, null, resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                            return;
                        }
                        // データを追加
                        if (frequencyChannelList != null) {
                            frequencyList.addAll(frequencyChannelList);
                        }

                        // Stops after block 3, matching the three blocks of four that setFrequency
                        // writes.
                        individualIndex++;
                        if (individualIndex < 4) {
                            // 次の読み出しコマンド実行
                            int ret = getIndividualFrequency(true, individualIndex, this);
                            // If the next read cannot be queued, the chain ends here and the
                            // caller gets that code with extended code 0.
                            if (ret != 0) {
                                Log.info("コールバック 開始");
                                callback.onCallback(0, null, ret, 0);
                                Log.info("コールバック 終了");
                            }
                        } else {
                            // 全ての読み出しが完了した。
                            if (frequencyList.size() == 0) {
                                // No channel set in any block is reported as code 109.
                                Log.error("選択が一つもありません。");
                                Log.info("コールバック 開始");
                                callback.onCallback(0, null, TecRfidSuite.OPOS_E_NOEXIST, 0);
                                Log.info("コールバック 終了");
                            } else if (frequencyList.size() == 1) {
                                // Exactly one channel is reported as an individual channel with a
                                // null list. More than one is reported as automatic selection
                                // (1001) with the full list.
                                Log.info("コールバック 開始");
                                callback.onCallback(frequencyList.get(0), null, 0, 0);
                                Log.info("コールバック 終了");
                            } else {
                                Log.info("コールバック 開始");
                                callback.onCallback(TecRfidSuite.FrequencyChannelTypeAuto, frequencyList, 0, 0);
                                Log.info("コールバック 終了");
                            }
                        }
                    }
                }
        );
    }

    /**
     * 個別周波数取得 必要なIndexだけ周波数と設定値を読み出す。
     *
     * @param isPriority                                            パラメータ優先フラグ　true:優先　false:普通
     * @param individualIndex                                       読み出し個体番号
     * @param readConfListener                                      完了通知コールバックリスナ
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    private int getIndividualFrequency(boolean isPriority, int individualIndex, ConfigurationReadFrequencyListener readConfListener) {

        // 読み出しコマンドを発行して、周波数を読み出す
        String com = CommandGenerator.genConfigurationReadFrequencyCommand(individualIndex);
        // individualIndex is kept in the bean. The listener increments the index it receives to
        // choose the next block.
        CommandBean bean = new CommandBean(com, individualIndex,
                CommandBean.CommandType.CommandTypeReadConfigurationForFrequency,
                readConfListener,
                CommandBean.CallBackType.CallBackTypeConfigurationReadForFrequency,
                CenterManager.getOptionValue("Timeout"));
        // isPriority picks the queue: true for continuation steps of a running sequence, false for
        // the first step.
        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            // 入力コマンドキューに送る。
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * 周波数設定
     * <p>
     * 全周波数による自動選択か、個別選択かを設定する。
     * </p>
     * @param frequencyChannel 1-18（個別周波数）/1001（全周波数による自動選択）
     * @param autoFrequencyList 利用する個別周波数リスト　最大12
     * @param callback 設定完了通知メソッド
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    @Override
    public int setFrequency(int frequencyChannel,
            ArrayList<Integer> autoFrequencyList,
            final ResultCallback callback) {

        /////////////////////////////////
        //    パラメータチェック
        /////////////////////////////////
        if (frequencyChannel != TecRfidSuite.FrequencyChannelTypeAuto &&
                (1 > frequencyChannel || frequencyChannel > 6) &&
                (1 > frequencyChannel || frequencyChannel > 18)) {
            Log.error("パラメタfrequencyChannelが範囲外");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // Accepted channels are 1001 (automatic) or 1-18. A bad channel reports extended code 0;
        // list problems report extended code 1.
        if (frequencyChannel == TecRfidSuite.FrequencyChannelTypeAuto) {
            if (autoFrequencyList == null || autoFrequencyList.size() == 0) {
                // 自動選択の時にはautoFrequencyListは必須。
                Log.error("FrequencyChannelTypeAutoの時はautoFrequencyListが必須");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
            }
            // At most 12 channels, matching the 12 slots written as three blocks of four.
            if (autoFrequencyList.size() > Def.FREQUENCY_CMD_CH_TOTAL) {
                Log.error("autoFrequencyListのサイズは12以下でなければならない");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
            }
            for (Integer oneCh : autoFrequencyList) {
                Log.debug("ch = " + oneCh);
                // Each listed channel must be within 1-18.
                if ((1 <= oneCh && oneCh <= 4) ||
                        (1 <= oneCh && oneCh <= 6) ||
                        (1 <= oneCh && oneCh <= 18)) {
                    // ok
                } else {
                    Log.error("autoFrequencyList内の値が範囲外");
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
                }
            }
        }

        //////////////////////////////////////////
        //   設定値リストを作成
        //////////////////////////////////////////
        // 使わないところは-1を埋めておく。
        ArrayList<Integer> fixChannelList = new ArrayList<Integer>(Def.FREQUENCY_CMD_CH_TOTAL);
        // Twelve slots, with unused ones set to -1, so every block written carries exactly four
        // values.
        for (int i = 0; i < Def.FREQUENCY_CMD_CH_TOTAL; i++) {
            fixChannelList.add(-1);
        }

        // リスト作成
        if (frequencyChannel == TecRfidSuite.FrequencyChannelTypeAuto) {
            // Channels keep their list order: the nth listed channel goes to slot n-1.
            for (int i = 0; i < autoFrequencyList.size(); i++) {
                fixChannelList.set(i, autoFrequencyList.get(i));
            }
        } else {
            // 個別周波数の場合にはそのフラグだけ。
            fixChannelList.set(0, frequencyChannel);
        }

        ///////////////////////
        // 設定処理を実行する。
        ///////////////////////
        ArrayList<Integer> firstList = new ArrayList<Integer>(fixChannelList.subList(0, Def.FREQUENCY_CMD_CH_NUM));
        // Block 1 (slots 0-3) goes through inputQueue. Blocks 2 and 3 are sent from the listener
        // as priority commands.
        return setIndividualFrequency(false, 1, firstList,
                new ConfigurationWriteFrequencyListener() {
                    @Override
                    public void onWriteConfigurationFrequency(int individualIndex, int resultCode, int resultCodeExtended) {
                        // A failed block stops the sequence; later blocks are not sent.
                        if (resultCode != 0) {
                            Log.info("コールバック 開始");
                            if (callback != null)
                                callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                            return;
                        }
                        individualIndex++;
                        if (individualIndex < 4) {
                            // Block n covers slots (n-1)*4 to n*4-1, so block 2 is slots 4-7 and
                            // block 3 is slots 8-11.
                            ArrayList<Integer> nextList = new ArrayList<Integer>(fixChannelList.subList((individualIndex - 1) * Def.FREQUENCY_CMD_CH_NUM, individualIndex * Def.FREQUENCY_CMD_CH_NUM));
                            int ret = setIndividualFrequency(true, individualIndex, nextList, this);
                            if (ret != 0) {
                                Log.info("コールバック 開始");
                                if (callback != null)
                                    callback.onCallback(ret, 0);
                                Log.info("コールバック 終了");
                            }
                        } else {
                            // Success is reported only after block 3 has been written.
                            Log.info("コールバック 開始");
                            if (callback != null)
                                callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                        }
                    }
                });
    }

    /**
     * 個別周波数設定
     *
     * @param isPriority                                             優先設定
     * @param individualIndex                                        個別Index
     * @param writeFrequencyList                                     周波数リスト
     * @param writeConfListener                                      完了通知コールバック
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    private int setIndividualFrequency(boolean isPriority, int individualIndex, ArrayList<Integer> writeFrequencyList, ConfigurationWriteFrequencyListener writeConfListener) {

        String com = CommandGenerator.genConfigurationWriteFrequencyCommand(individualIndex, writeFrequencyList);
        CommandBean bean = new CommandBean(com, individualIndex,
                CommandBean.CommandType.CommandTypeWriteConfigurationForFrequency,
                writeConfListener,
                CommandBean.CallBackType.CallBackTypeConfigurationWriteForFrequency,
                CenterManager.getOptionValue("Timeout"));

        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            // 入力コマンドキューに送る。
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    //////////////////////////////////////
    ///  機器状態取得系コマンド　　　　　　　　　///
    //////////////////////////////////////

    /**
     * RSSI取得
     * <p>
     * RSSIの取得を行う。
     * </p>
     * @param callback RSSI受信通知メソッド
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    @Override
    public int getRssi(final RssiCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // コマンドを送る。銘柄は気にせず,UF2200のコマンドとして発行。
        String com = CommandGenerator.genGetRssiCommand();
        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeGetRssi,
                callback,
                CommandBean.CallBackType.CallBackTypeRssiCallback,
                CenterManager.getOptionValue("Timeout"));

        // 入力コマンドキューに送る。
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        } else {
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }
    }

    /**
     * RSSI拡張取得
     * <p>
     * Get RSSI.
     * </p>
     * @param callback Callback for getting RSSI.
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    @Override
    public int getRssiEx(final RssiCallback callback) {
        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // When UF3000 is available, the CS2 form of the RSSI command is used. Both forms report
        // through the same RSSI callback type.
        if (isAvailableUF3000()) {
            // UF3000が利用可能な場合はCS2のコマンドとして発行。
            String com = CommandGenerator.genGetRssiCommandCS2();
            CommandBean bean = new CommandBean(com,
                    CommandBean.CommandType.CommandTypeGetRssiCS2,
                    callback,
                    CommandBean.CallBackType.CallBackTypeRssiCallback,
                    CenterManager.getOptionValue("Timeout"));

            // 入力コマンドキューに送る。
            if (!inputQueue.offer(bean)) {
                Log.error("Failed to offer to inputQueue");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            // コマンドを送る。銘柄は気にせず,UF2200のコマンドとして発行。
            String com = CommandGenerator.genGetRssiCommand();
            CommandBean bean = new CommandBean(com,
                    CommandBean.CommandType.CommandTypeGetRssi,
                    callback,
                    CommandBean.CallBackType.CallBackTypeRssiCallback,
                    CenterManager.getOptionValue("Timeout"));

            // 入力コマンドキューに送る。
            if (!inputQueue.offer(bean)) {
                Log.error("Failed to offer to inputQueue");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * ファームウェアバージョン取得
     * <p>
     * ファームウェアバージョンの取得を行う。
     * </p>
     * @param callback ファームウェアバージョン受信通知メソッド
     * @return 結果コード（Util.resultCodeSetter(err,exErr) const）
     */
    @Override
    public int getFirmwareVer(final FirmwareVerCallback callback) {

        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // コマンドを送る。銘柄は気にせず,UF2200のコマンドとして発行。
        String com = CommandGenerator.genGetFirmwareVerCommand();
        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeGetFirmwareVer,
                callback,
                CommandBean.CallBackType.CallBackTypeFirmwareVerCallback,
                CenterManager.getOptionValue("Timeout"));

        // 入力コマンドキューに送る。
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        } else {
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }
    }



	@Override
	public int selectTagEnable(final String filter, final int offset, final int size, final ResultCallback callback) {
		Log.debug("selectTagEnable start");

		if(filter == null || filter.length() == 0) {
			Log.error("パラメタfilterは必須");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}
		if ((filter.length() % 2) != 0) {
			Log.error("パラメタfilterが不正。値はバイト単位で指定。");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}
		if (!Util.isHexString(filter)) {
			Log.error("パラメタfilterはHEXアスキー意外の文字列が含まれています");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}
		if (offset > 0xFFFF) {
			Log.error("パラメタoffsetは大きすぎる");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
		}
		if (size > 255) {
			Log.error("パラメタsizeは大きすぎる");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
		}
		// This rounds bits up to whole bytes. For example, size 12 needs 2 bytes, so filter must
		// hold at least 4 hex characters.
		int needSize = (size/8) + ((size%8 != 0) ? 1 : 0);
		if ((filter.length()/2) < needSize) {
			Log.error("パラメタfilter長はsizeで指定した長さより小さいです");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 11);
		}

		int ret = 0;
		if(mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}
		try {
			mSingleExecutorService.submit(new Runnable() {
				public void run () {
					Log.debug("[async]selectTagEnable start");
					int confWriteVal;
					int ret;
					boolean waitRet = false;

					int timeout = CenterManager.getOptionValue("Timeout");
					if (timeout < 0) {
						timeout = 6000;
					}
					// One second is added to the device timeout so the device can report its own
					// timeout before this wait gives up. When the option is negative, 6000 ms is
					// used.
					timeout += 1000;
					// The flag is reset at the start of every task so that an earlier task's
					// result does not end this one.
					mCallbackOccurred = false;

					//Configuration Write S11
					int putOffset = offset;
					int putSize = size;
					// The register packs a flag at bit 26, the bit offset at bits 8-23 and the bit
					// length at bits 0-7. The earlier limits (offset at most 0xFFFF, size at most
					// 255) keep the fields from overlapping. For example, offset 32 and size 96
					// give 0x04000000 | 0x2000 | 0x60 = 0x04002060.
					confWriteVal = 1 << 26 | putOffset << 8 | putSize;
					CountDownLatch s11WriteLatch = new CountDownLatch(1);
					ret = configurationWrite(false, "S11", confWriteVal, new ConfigurationWriteListener() {
						public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
							// The count is read before countDown so that only the first signal on
							// this latch delivers the callback. A listener firing after a timeout
							// sees 0 and stays silent.
							long latchCnt = s11WriteLatch.getCount();
							if (resultCode != 0) {
								if (callback != null && latchCnt > 0) {
									// Setting this tells the waiting thread the error has already
									// been reported, so it must not call back a second time.
									mCallbackOccurred = true;
								}
								s11WriteLatch.countDown();
								currentExecCommandQueue.clear();
								if (callback != null && latchCnt > 0) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
							} else {
								s11WriteLatch.countDown();
							}
						}
					});
					if (ret != 0) {
						Log.error("configurationWriteに失敗");
						// Releasing the latch here lets the wait return at once with the
						// synchronous error code.
						s11WriteLatch.countDown();
					}
					try {
						Log.debug("countDownLatch wait start.");
						waitRet = s11WriteLatch.await(timeout, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					// An interrupt also leaves waitRet false, so it is reported as timeout 112.
					// The latch is released so that a late listener will not call back.
					if (!waitRet) {
						Log.error("countDownLatch timeout");
						ret = TecRfidSuite.OPOS_E_TIMEOUT;
						s11WriteLatch.countDown();
					}
					if (mCallbackOccurred) {
						return;
					}
					// The intermediate stages never report success. Only a failure ends the task
					// here.
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
						return;
					}

					//Configuration Write T11
					confWriteVal = 0;
					CountDownLatch t11WriteLatch = new CountDownLatch(1);
					ret = configurationWrite(false, "T11", confWriteVal, new ConfigurationWriteListener() {
						public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
							long latchCnt = t11WriteLatch.getCount();
							if (resultCode != 0) {
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								t11WriteLatch.countDown();
								currentExecCommandQueue.clear();
								if (callback != null && latchCnt > 0) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
							} else {
								t11WriteLatch.countDown();
							}
						}
					});
					if (ret != 0) {
						t11WriteLatch.countDown();
					}
					try {
						Log.debug("countDownLatch wait start.");
						waitRet = t11WriteLatch.await(timeout, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						Log.error("countDownLatch timeout");
						ret = TecRfidSuite.OPOS_E_TIMEOUT;
						t11WriteLatch.countDown();
					}
					if (mCallbackOccurred) {
						return;
					}
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
						return;
					}

					//Configuration Write P20-27
					final int P_START = 20;
					int putRestSize = size;
					int peeNo = P_START;
					int putByteSize = 0;
					int gettingPointer = 0;

					do {
						// The filter is written 32 bits per register, starting at P20, so the
						// largest size of 255 bits uses P20-P27. For example, size 40 writes 4
						// bytes to P20 and then 1 byte to P21. A size of 0 still runs the loop
						// once and writes 0 to P20.
						putSize = (putRestSize > 32) ? 32 : putRestSize;
						putByteSize = (putSize / 8) + (((putSize % 8) == 0) ? 0 : 1);
						String targetRegName = "P" + peeNo;
						StringBuilder hexStr = new StringBuilder("00000000");
						// gettingPointer counts bits, and /4 turns it into a hex-character index.
						// For size 40, the second pass takes characters 8-10. Filter characters
						// beyond the needed bytes are never read.
						String rep = filter.substring(gettingPointer / 4, (gettingPointer / 4) + (putByteSize * 2));

						// A partial chunk is left-aligned and padded with zeros on the right. For
						// example, one byte "AB" becomes "AB000000".
						hexStr.replace(0, putByteSize * 2, rep);
						// The value is parsed as a long and then narrowed, because chunks at or
						// above 0x80000000 do not fit a signed int parse. The cast keeps the same
						// 32 bits.
						confWriteVal = (int) Long.parseLong(hexStr.toString(), 16);
						final CountDownLatch pRegisterWriteLatch = new CountDownLatch(1);
						ret = configurationWrite(false, targetRegName, confWriteVal, new ConfigurationWriteListener() {
							public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
								long latchCnt = pRegisterWriteLatch.getCount();
								if (resultCode != 0) {
									if (callback != null && latchCnt > 0) {
										mCallbackOccurred = true;
									}
									pRegisterWriteLatch.countDown();
									currentExecCommandQueue.clear();
									if (callback != null && latchCnt > 0) {
										Log.info("コールバック 開始");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
									}
								} else {
									pRegisterWriteLatch.countDown();
								}
							}
						});
						if (ret != 0) {
							Log.error("configurationWriteに失敗");
							pRegisterWriteLatch.countDown();
						}
						try {
							Log.debug("countDownLatch wait start.");
							waitRet = pRegisterWriteLatch.await(timeout, TimeUnit.MILLISECONDS);
							Log.debug("countDownLatch wait end.");
						} catch (InterruptedException e) {
							Log.error("Exception caught while countDownLatch waiting.");
						}
						if (!waitRet) {
							Log.error("countDownLatch timeout");
							ret = TecRfidSuite.OPOS_E_TIMEOUT;
							pRegisterWriteLatch.countDown();
						}
						if (mCallbackOccurred) {
							return;
						}
						if (ret != 0) {
							if (callback != null) {
								Log.info("callback start");
								callback.onCallback(ret, 0);
								Log.info("callback end");
							}
							return;
						}

						putRestSize -= putSize;
						gettingPointer += putSize;
						peeNo++;
					} while (putRestSize > 0);

					//Configuration Read: PI1 -> set 30bit:1 -> Configuration Write: PI1
					final CountDownLatch pi1UpdateLatch = new CountDownLatch(1);
					ret = configurationRead(false, "PI1", new ConfigurationReadListener() {
						public void onReadConfiguration (int readValue, int resultCode, int resultCodeExtended) {
							if (resultCode != 0) {
								long latchCnt = pi1UpdateLatch.getCount();
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								pi1UpdateLatch.countDown();
								currentExecCommandQueue.clear();
								if (callback != null && latchCnt > 0) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}

								return;
							}
							// Only bit 30 is set; every other bit of the value read back is
							// written unchanged.
							int confWriteVal = readValue | (1 << 30);
							int ret = configurationWrite(true, "PI1", confWriteVal, new ConfigurationWriteListener() {
								public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
									long latchCnt = pi1UpdateLatch.getCount();
									// This listener is the only place a successful select is
									// reported, passing result code 0. The flag stops the waiting
									// thread from reporting again.
									if (callback != null && latchCnt > 0) {
										mCallbackOccurred = true;
									}
									pi1UpdateLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.info("コールバック 開始");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
									}
								}
							});
							if (ret != 0) {
								long latchCnt = pi1UpdateLatch.getCount();
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								pi1UpdateLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.info("callback start");
									callback.onCallback(ret, 0);
									Log.info("callback end");
								}
							}
						}
					});
					if (ret != 0) {
						pi1UpdateLatch.countDown();
					}
					try {
						Log.debug("countDownLatch wait start.");
						// Twice the timeout is used because the read and the following write both
						// finish before this latch is released.
						waitRet = pi1UpdateLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						Log.error("countDownLatch timeout");
						ret = TecRfidSuite.OPOS_E_TIMEOUT;
						pi1UpdateLatch.countDown();
					}
					if (mCallbackOccurred) {
						return;
					}
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
					}

					Log.debug("[async]selectTagEnable end");
				}
			});
		} catch(RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			ret = TecRfidSuite.OPOS_E_ILLEGAL;
		}
		Log.debug("selectTagEnable end");
		// The return value only tells whether the task was queued. A queued request reports its
		// outcome through callback, and a rejected one returns 106 with no callback.
		return Util.resultCodeSetter(ret, 0);
	}


	@Override
	public int selectTagDisable(final ResultCallback callback) {
		Log.debug("selectTagDisable start");

		int ret = 0;
		if(mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}
		try {
			mSingleExecutorService.submit(new Runnable() {
				public void run () {
					Log.debug("[async]selectTagDisable start");
					int ret;
					boolean waitRet = false;

					int timeout = CenterManager.getOptionValue("Timeout");
					if (timeout < 0) {
						timeout = 6000;
					}
					timeout += 1000;
					mCallbackOccurred = false;

					//Configuration Read: PI1 -> set 30bit:0 -> Configuration Write: PI1
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					ret = configurationRead(false, "PI1", new ConfigurationReadListener() {
						public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
							if (resultCode != 0) {
								long latchCnt = countDownLatch.getCount();
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								countDownLatch.countDown();

								if (callback != null && latchCnt > 0) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
								return;
							}

							// This clears only bit 30 and keeps the rest of the value read,
							// undoing the bit set by selectTagEnable.
							int confWriteVal = readValue & 0xBFFFFFFF;
							int ret = configurationWrite(true, "PI1", confWriteVal, new ConfigurationWriteListener() {
								public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
									long latchCnt = countDownLatch.getCount();
									if (callback != null && latchCnt > 0) {
										mCallbackOccurred = true;
									}
									countDownLatch.countDown();

									if (callback != null && latchCnt > 0) {
										Log.info("コールバック 開始");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
									}
								}
							});
							if (ret != 0) {
								Log.error("PI1 write failed");
								long latchCnt = countDownLatch.getCount();
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.info("callback start");
									callback.onCallback(ret, 0);
									Log.info("callback end");
								}
							}
						}
					});
					if (ret != 0) {
						Log.error("PI1 read failed");
						countDownLatch.countDown();
					}
					try {
						Log.debug("countDownLatch wait start.");
						waitRet = countDownLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						Log.error("countDownLatch timeout");
						ret = TecRfidSuite.OPOS_E_TIMEOUT;
						countDownLatch.countDown();
					}
					if (mCallbackOccurred) {
						return;
					}
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
					}
					Log.debug("[async]selectTagDisable end");
				}
			});
		} catch(RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			ret = TecRfidSuite.OPOS_E_ILLEGAL;
		}
		Log.debug("selectTagDisable end");
		return Util.resultCodeSetter(ret, 0);
	}



	// タグデータフィルタの複数同時設定
	@Override
	public int selectMultipleTagEnable(final int indexer, final String filter, final int offset, final int size, final int condition, final ResultCallback callback) {
		int multiFilterEnsure = CenterManager.getOptionValue("MultiFilterEnsure"); // 複数フィルタの最大数保証値を取得

		// パラメタ確認
		int maxIndexer = calcMaxIndexer(multiFilterEnsure);
		// indexer is accepted from 0 up to and including the value derived from MultiFilterEnsure.
		if (indexer < 0 || indexer > maxIndexer) {
			Log.error("パラメタindexerが不正");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
		}
		if (offset < 0) {
			Log.error("パラメタoffsetが不正");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
		}
		// size must be at least 1 here. It is bounded both by MultiFilterEnsure and, further down,
		// by 255.
		if (size < 1 || size > multiFilterEnsure) {
			Log.error("パラメタsizeが不正");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
		}
		// Only condition values 0 and 2 are accepted.
		if (condition != 0 && condition != 2) {
			Log.error("パラメタconditionが不正");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}
		if (filter == null || filter.length() == 0) {
			Log.error("パラメタfilterは必須");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}
		if ((filter.length() % 2) != 0) {
			Log.error("パラメタfilterが不正。値はバイト単位で指定。");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}
		if (!Util.isHexString(filter)) {
			Log.error("パラメタfilterはHEXアスキー以外の文字列が含まれています");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}
		if (offset > 0xffff) {
			Log.error("パラメタoffsetは大きすぎる");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
		}
		if (size > 255) {
			Log.error("パラメタsizeは大きすぎる");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
		}
		// This uses the same bit-to-byte rounding as selectTagEnable. For example, size 9 requires
		// at least 2 bytes, which is 4 hex characters.
		int needSize = (size / 8) + ((size % 8 != 0) ? 1 : 0); // size(ビット)から必要バイト数取得
		if ((filter.length() / 2) < needSize) {
			Log.error("パラメタfilter長はsizeで指定した長さより小さいです");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 11);
		}

		int ret;
		// compareToIgnoreCase compares the version strings character by character without regard
		// to case, so "#00d" passes and "#00C" does not.
		if (isAvailableUF3000() && (mFirmwareVer != null && mFirmwareVer.compareToIgnoreCase("#00D") >= 0)) {
			// UF3000でファームウェアが#00D以上であれば、複数フィルタ対応の処理を使用
			ret = selectTagMultiProc(indexer, filter, offset, size, condition, callback, multiFilterEnsure);
			if (ret != 0) {
				Log.error("selectTagMultiProc failed");
			}
		}
		else {
			// それ以外は単一処理で設定
			ret = selectTagSingleProc(indexer, filter, offset, size, condition, callback, multiFilterEnsure);
			if (ret != 0) {
				Log.error("selectTagSingleProc failed");
			}
		}
		return Util.resultCodeSetter(ret, 0);
	}

    /*
     * Runs the chain of configuration reads and writes for one select filter on the
     * single background thread and reports the outcome through the result callback.
     */
    private int selectTagSingleProc(final int indexer, final String filter, final int offset, final int size, final int condition, final ResultCallback callback, final int multiFilterEnsure) {
        Log.debug("selectTagSingleProc start");
        // A return of 0 only means the work was queued. The real outcome always arrives later
        // through the callback.
        int result = 0x00000000;

        if (mSingleExecutorService == null) {
            Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
            // No task is queued in this case, so the callback is never invoked and the caller only
            // sees this return code.
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }

        try {
            mSingleExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    Log.debug("[async]selectTagSingleProc start");
                    int targetResultCode = 0;
                    boolean waitRet = false;
                    // A negative option value falls back to 6000 ms. One second is then added to
                    // every wait, so the default per-operation wait is 7000 ms.
                    int timeout = CenterManager.getOptionValue("Timeout");
                    if (timeout < 0) {
                        timeout = 6000;
                    }
                    timeout += 1000;

                    // The flag is shared by every run, so it is cleared at the start of each one.
                    // Because the executor has one thread, runs never overlap.
                    mCallbackOccurred = false;

                    Log.debug("S11～S81 write");
                    // The fields are ORed without masking. Size sits in the low bits, offset from
                    // bit 8, and condition from bit 24 alongside the fixed 0x04000000. For
                    // example, offset 32, size 16 and condition 1 give 0x05002010. A size above
                    // 0xFF or an offset above 0xFFFF would overlap the next field.
                    int writeVal = 0x04000000 | (offset << 8) | size | (condition << 24);
                    // The register name comes from the indexer. Indexer 0 gives "S11", indexer 2
                    // gives "S31", and indexer 7 gives "S81".
                    String sTarget = "S" + ((indexer + 1) * 10 + 1);

                    final CountDownLatch sWriteLatch = new CountDownLatch(1);
                    targetResultCode = configurationWrite(false, sTarget, writeVal, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                            Log.debug("S11～S81 write callback");
                            // The count is read before countDown, so only the first report for
                            // this step can call back. A report that arrives after a timeout or an
                            // immediate failure sees 0 here and stays silent.
                            long latchCnt = sWriteLatch.getCount();
                            if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                // The flag is set before countDown. Actions before countDown
                                // happen-before await returns, so the waiting thread is sure to
                                // see it and skip its own callback.
                                mCallbackOccurred = true;
                            }
                            sWriteLatch.countDown();
                            if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("callback end");
                            }
                        }
                    });
                    if (targetResultCode != 0) {
                        Log.error("S11～S81 write failed");
                        sWriteLatch.countDown();
                    }
                    try {
                        Log.debug("countDownLatch wait start.");
                        waitRet = sWriteLatch.await(timeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!waitRet) {
                        Log.error("countDownLatch timeout");
                        // 112 is the code reported when a step gets no answer within the timeout.
                        // Counting down afterwards makes any late listener see a zero count and
                        // stay silent.
                        targetResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
                        sWriteLatch.countDown();
                    }

                    // A listener has already reported the failure to the caller, so returning here
                    // keeps the caller from getting a second callback for the same run.
                    if (mCallbackOccurred) {
                        return;
                    }

                    if (targetResultCode != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(targetResultCode, 0);
                            Log.info("callback end");
                        }
                        return;
                    }

                    Log.debug("T11～T81 write");
                    // For example, indexer 2 with multiFilterEnsure 64 writes 128.
                    writeVal = indexer * multiFilterEnsure;
                    String tTarget = "T" + ((indexer + 1) * 10 + 1);

                    final CountDownLatch tWriteLatch = new CountDownLatch(1);
                    targetResultCode = configurationWrite(false, tTarget, writeVal, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                            Log.debug("T11～T81 write callback");
                            long latchCnt = tWriteLatch.getCount();
                            if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                mCallbackOccurred = true;
                            }
                            tWriteLatch.countDown();
                            if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("callback end");
                            }
                        }
                    });
                    if (targetResultCode != 0) {
                        Log.error("T11～T81 write failed");
                        tWriteLatch.countDown();
                    }
                    try {
                        Log.debug("countDownLatch wait start.");
                        waitRet = tWriteLatch.await(timeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!waitRet) {
                        Log.error("countDownLatch timeout");
                        targetResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
                        tWriteLatch.countDown();
                    }

                    if (mCallbackOccurred) {
                        return;
                    }

                    if (targetResultCode != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(targetResultCode, 0);
                            Log.info("callback end");
                        }
                        return;
                    }

                    if (indexer != 0) {
                        Log.debug("MSS read");
                        final CountDownLatch mssUpdateLatch = new CountDownLatch(1);
                        targetResultCode = configurationRead(false, "MSS", new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                                Log.debug("MSS read callback");
                                if (resultCode != 0) {
                                    final long latchCnt = mssUpdateLatch.getCount();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    mssUpdateLatch.countDown();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("callback end");
                                    }
                                    return;
                                }
                                int confWriteVal = readValue;
                                // This is a read-modify-write that keeps the bits of other filters
                                // and sets only this filter's bit. For example, indexer 3 ORs in
                                // 0x8. The step is skipped for indexer 0.
                                confWriteVal |= (1 << indexer);
                                Log.debug("MSS write");
                                int ret = configurationWrite(true, "MSS", confWriteVal, new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                        Log.debug("MSS write callback");
                                        long latchCnt = mssUpdateLatch.getCount();
                                        if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                            mCallbackOccurred = true;
                                        }
                                        mssUpdateLatch.countDown();
                                        if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                            Log.info("callback start");
                                            callback.onCallback(resultCode, resultCodeExtended);
                                            Log.info("callback end");
                                        }
                                    }
                                });
                                if (ret != 0) {
                                    Log.error("MSS write failed");
                                    final long latchCnt = mssUpdateLatch.getCount();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    mssUpdateLatch.countDown();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(ret, 0);
                                        Log.info("callback end");
                                    }
                                }
                            }
                        });
                        if (targetResultCode != 0) {
                            Log.error("MSS setting failed");
                            mssUpdateLatch.countDown();
                        }
                        try {
                            Log.debug("countDownLatch wait start.");
                            // This step is a read followed by a write, with one latch for both, so
                            // it is given twice the per-operation timeout.
                            waitRet = mssUpdateLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException e) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }
                        if (!waitRet) {
                            Log.error("countDownLatch timeout");
                            targetResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
                            mssUpdateLatch.countDown();
                        }

                        if (mCallbackOccurred) {
                            return;
                        }

                        if (targetResultCode != 0) {
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(targetResultCode, 0);
                                Log.info("callback end");
                            }
                            return;
                        }
                    }

                    if (indexer != 0) {
                        final String msTarget = "MS" + (indexer + 1);

                        Log.debug("MS1\u301cMS8 read");
                        final CountDownLatch msUpdateLatch = new CountDownLatch(1);
                        targetResultCode = configurationRead(false, msTarget, new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                                Log.debug("MS1\u301cMS8 read callback");
                                if (resultCode != 0) {
                                    long latchCnt = msUpdateLatch.getCount();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    msUpdateLatch.countDown();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("callback end");
                                    }
                                    return;
                                }
                                // Bits 12 to 15 are replaced with indexer + 1, and every other bit
                                // read back is kept. For example, indexer 2 writes 0x3000 into
                                // that field of "MS3". An indexer + 1 above 15 would spill into
                                // bit 16.
                                int confWriteVal = (indexer + 1) << 12;
                                confWriteVal |= readValue & 0xFFFF0FFF;
                                Log.debug("MS1\u301cMS8 write");
                                int ret = configurationWrite(true, msTarget, confWriteVal, new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                        Log.debug("MS1\u301cMS8 write callback");
                                        long latchCnt = msUpdateLatch.getCount();
                                        if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                            mCallbackOccurred = true;
                                        }
                                        msUpdateLatch.countDown();
                                        if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                            Log.info("callback start");
                                            callback.onCallback(resultCode, resultCodeExtended);
                                            Log.info("callback end");
                                        }
                                    }
                                });
                                if (ret != 0) {
                                    Log.error("MS1\u301cMS8 write failed");
                                    long latchCnt = msUpdateLatch.getCount();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    msUpdateLatch.countDown();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(ret, 0);
                                        Log.info("callback end");
                                    }
                                }
                            }
                        });
                        if (targetResultCode != 0) {
                            Log.error("MS1\u301cMS8 setting failed");
                            msUpdateLatch.countDown();
                        }
                        try {
                            Log.debug("countDownLatch wait start.");
                            waitRet = msUpdateLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException e) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }
                        if (!waitRet) {
                            Log.error("countDownLatch timeout");
                            targetResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
                            msUpdateLatch.countDown();
                        }

                        if (mCallbackOccurred) {
                            return;
                        }

                        if (targetResultCode != 0) {
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(targetResultCode, 0);
                                Log.info("callback end");
                            }
                            return;
                        }
                    }

                    final String piTarget = "PI" + (indexer + 1);

                    Log.debug("PI read start");
                    final CountDownLatch piUpdateLatch = new CountDownLatch(1);
                    targetResultCode = configurationRead(false, piTarget, new ConfigurationReadListener() {
                        @Override
                        public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                            Log.debug("PI read callback");
                            if (resultCode != 0) {
                                long latchCnt = piUpdateLatch.getCount();
                                if ((callback != null) && (latchCnt > 0)) {
                                    mCallbackOccurred = true;
                                }
                                piUpdateLatch.countDown();
                                if ((callback != null) && (latchCnt > 0)) {
                                    Log.info("callback start");
                                    callback.onCallback(resultCode, resultCodeExtended);
                                    Log.info("callback end");
                                }
                                return;
                            }

                            // Only bit 30 is forced on, and every other bit of the value read back
                            // is kept.
                            int confWriteVal = (readValue | 0x40000000);
                            Log.debug("PI write");
                            int ret = configurationWrite(true, piTarget, confWriteVal, new ConfigurationWriteListener() {
                                @Override
                                public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                    Log.debug("PI write callback");
                                    long latchCnt = piUpdateLatch.getCount();
                                    if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    piUpdateLatch.countDown();
                                    if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("callback end");
                                    }
                                }
                            });
                            if (ret != 0) {
                                Log.error("PI write failed");
                                long latchCnt = piUpdateLatch.getCount();
                                if ((callback != null) && (latchCnt > 0)) {
                                    mCallbackOccurred = true;
                                }
                                piUpdateLatch.countDown();
                                if ((callback != null) && (latchCnt > 0)) {
                                    Log.info("callback start");
                                    callback.onCallback(ret, 0);
                                    Log.info("callback end");
                                }
                            }
                        }
                    });
                    if (targetResultCode != 0) {
                        Log.error("PI setting failed");
                        piUpdateLatch.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        waitRet = piUpdateLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!waitRet) {
                        Log.error("countDownLatch timeout");
                        targetResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
                        piUpdateLatch.countDown();
                    }

                    if (mCallbackOccurred) {
                        return;
                    }

                    if (targetResultCode != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(targetResultCode, 0);
                            Log.info("callback end");
                        }
                        return;
                    }


                    // Each filter owns multiFilterEnsure / 32 consecutive P registers, numbered
                    // from 0x20. For example, indexer 1 with multiFilterEnsure 64 starts at 0x22,
                    // which is register "P22".
                    int peeNo = indexer * (multiFilterEnsure / 32) + 0x20;
                    int gettingPointer = 0;
                    int remSize = size;
                    int putSize = 0;
                    int putByteSize = 0;

                    // Write the filter pattern 32 bits at a time into consecutive P registers
                    do {
                        if (remSize > 32) {
                            putSize = 32;
                        } else {
                            putSize = remSize;
                        }

                        // The bit count is rounded up to whole bytes. For example, putSize 12
                        // gives 2 bytes, which is 4 hex characters.
                        putByteSize = (putSize / 8) + ((putSize % 8 != 0) ? 1 : 0);

                        String pTarget;
                        // String.format("%X") would turn 0x30 into "P30", but that register is
                        // addressed as "P2G", so 0x30 is mapped by hand. Numbers above 0x30 are
                        // still formatted as plain hex.
                        if (peeNo != 0x30) {
                            pTarget = "P" + String.format("%X", peeNo);
                        } else {
                            pTarget = "P2G";
                        }

                        StringBuilder hexStr = new StringBuilder("00000000");
                        // The filter is read as hex, four bits per character, and gettingPointer
                        // counts bits. Every chunk except the last is exactly 32 bits, so
                        // gettingPointer / 4 is always a whole character index. The filter must
                        // hold at least ceil(size / 8) * 2 characters. A shorter string makes
                        // substring throw inside the task, which then ends without any callback.
                        String rep = filter.substring(gettingPointer / 4, (gettingPointer / 4) + (putByteSize * 2));
                        // A short last chunk is left-aligned and padded with zeros on the right.
                        // For size 40, the second chunk is 8 bits, so 2 characters, and "AB"
                        // becomes "AB000000".
                        hexStr.replace(0, putByteSize * 2, rep);
                        // Eight hex digits can exceed Integer.MAX_VALUE, so the text is parsed as
                        // a long and then narrowed, which keeps the 32-bit pattern. For example,
                        // "FFFFFFFF" becomes -1.
                        long longVal = Long.parseLong(hexStr.toString(), 16);
                        int confWriteVal = (int) longVal;

                        Log.debug("P20～P2G write ");
                        final CountDownLatch pRegisterWriteLatch = new CountDownLatch(1);
                        targetResultCode = configurationWrite(false, pTarget, confWriteVal, new ConfigurationWriteListener() {
                            @Override
                            public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                Log.debug("P20～P2G write callback");
                                long latchCnt = pRegisterWriteLatch.getCount();
                                if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                    mCallbackOccurred = true;
                                }
                                pRegisterWriteLatch.countDown();
                                if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                    Log.info("callback start");
                                    callback.onCallback(resultCode, resultCodeExtended);
                                    Log.info("callback end");
                                }
                            }
                        });
                        if (targetResultCode != 0) {
                            Log.error("P20～P2G write failed");
                            pRegisterWriteLatch.countDown();
                        }
                        try {
                            Log.debug("countDownLatch wait start.");
                            waitRet = pRegisterWriteLatch.await(timeout, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException e) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }
                        if (!waitRet) {
                            Log.error("countDownLatch timeout");
                            targetResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
                            pRegisterWriteLatch.countDown();
                        }

                        if (mCallbackOccurred) {
                            return;
                        }

                        if (targetResultCode != 0) {
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(targetResultCode, 0);
                                Log.info("callback end");
                            }
                            return;
                        }

                        // The register number and the bit pointer advance together, so chunk n of
                        // the filter always goes to register start + n.
                        remSize -= putSize;
                        gettingPointer += putSize;
                        peeNo++;

                    } while (remSize > 0);

                    // Success is reported only after every step and every P register write has
                    // completed.
                    if (callback != null) {
                        Log.info("callback start");
                        callback.onCallback(0, 0);
                        Log.info("callback end");
                    }
                    Log.debug("[async]selectTagSingleProc end");
                }
            });
        } catch (RejectedExecutionException ex) {
            Log.error("mSingleExecutorService.submit(reject) failed:" + ex.getMessage());
            // A rejected submit also runs nothing, so no callback follows this return code.
            result = TecRfidSuite.OPOS_E_ILLEGAL;
        }

        Log.debug("selectTagSingleProc end");
        return result;
    }

	/**
	 * マルチフィルタの設定処理を別スレッドで実行します。
	 *
	 */
	private int selectTagMultiProc(final int indexer, final String filter, final int offset, final int size, final int condition, final ResultCallback callback, final int multiFilterEnsure) {
		Log.debug("selectTagMultiProc start");
		int result = 0;
		if (mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}

		try {
			mSingleExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					Log.debug("[async]selectTagMultiProc start");

					// Every completion path counts this latch down, and the caller's callback runs
					// only when the count was still 1. So at most one path reports through the
					// listeners, and any later listener stays silent.
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					// With indexer 0 only PI1 is read, and MSS and MS1 are left alone. With
					// indexer 2 the keys are MSS, MS3 and PI3.
					final List<String> readList = new ArrayList<String>();
					// indexerが0(無効)の場合は無視
					if (indexer != 0) {
						// MSSを読込
						readList.add("MSS");
						// MS1-8を読込
						readList.add("MS" + (indexer+1));
					}
					// PI1-8
					readList.add("PI" + (indexer+1));

					// 一括指定読込
					int ret = configurationMultiRead(false,readList, new ConfigurationMultiReadListener() {

						@Override
						public void onReadConfiguration(final HashMap<String, Integer> readValue, final int resultCode, final int resultCodeExtended) {
							Log.debug("read callback");

							String confWriteKey = "";

							// 読取結果取得異常
							if (resultCode != 0) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.info("callback start");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("callback end");
								}
								return;
							}
							// 読取データ異常
							if (readValue == null) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.error("configurationMultiRead readValue null");
									callback.onCallback(TecRfidSuite.OPOS_E_NEGO, 0);
								}
								return;
							}

							HashMap<String, Integer> writeList = new HashMap<String, Integer>();

							// MS1-8
							// indexerが0(無効)の場合は無視
							if (indexer != 0) {
								// MSSを変更し一括指定書込
								//ビット操作で対象フィルタを有効にする
								confWriteKey = "MSS";
								if (!readValue.containsKey(confWriteKey)) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.error(confWriteKey + " no data");
										callback.onCallback(TecRfidSuite.OPOS_E_NEGO, 0);
									}
									return;
								}
								// Sets the bit for this filter and keeps the other filters' bits.
								// For indexer 3 this ORs in 0x8.
								int confWriteVal = (1 << indexer) | readValue.get(confWriteKey);
								writeList.put(confWriteKey, confWriteVal);

								Log.debug("MS1〜MS8 write data");

								// MS1-8を変更
								//0xf000を対象フィルタが対象とするインデクサに設定
								confWriteKey = "MS" + (indexer + 1);
								if (!readValue.containsKey(confWriteKey)) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.error(confWriteKey + " no data");
										callback.onCallback(TecRfidSuite.OPOS_E_NEGO, 0);
									}
									return;
								}
								// Replaces bits 12-15 with indexer+1 and keeps the rest. For
								// indexer 2, MS3 gets 0x3000 in that field.
								int msWriteVal = ((indexer + 1) << 12) | (readValue.get(confWriteKey) & ~(0xf << 12));
								writeList.put(confWriteKey, msWriteVal);
							}

							Log.debug("PI1〜PI8 write data");

							// PI1-8を変更
							//bit30(フィルタ有効)を設定
							confWriteKey = "PI" + (indexer + 1);
							if (!readValue.containsKey(confWriteKey)) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.error(confWriteKey + " no data");
									callback.onCallback(TecRfidSuite.OPOS_E_NEGO, 0);
								}
								return;
							}
							// Bit 30 is set and every other bit of the PI register is kept.
							int confWriteVal = readValue.get(confWriteKey) | (0x40000000);
							writeList.put(confWriteKey, confWriteVal);


							Log.debug("S11〜S18 write data");

							// S11-S18をセット
							//bit26を設定
							//bit24以降に条件を設定
							//bit8以降にオフセットを設定
							//bit0以降にデータ長を設定
							confWriteKey = "S" + ((indexer + 1) * 10 + 1);
							// Shift binds tighter than OR, so each field is shifted before the
							// merge. A size over 255 spills into the offset field, and a condition
							// of 4 or more lands on bit 26. For offset 2, size 32 and condition 1
							// the value is 0x05000220.
							int writeVal = (0x4000000) | offset << 8 | size | condition << 24;
							writeList.put(confWriteKey, writeVal);

							Log.debug("T11〜T18 write data");

							// T11-T18をセット
							confWriteKey = "T" + ((indexer + 1) * 10 + 1);
							// For indexer 1 the key is "T21", and the value is indexer times
							// multiFilterEnsure.
							writeVal = indexer * multiFilterEnsure;
							writeList.put(confWriteKey, writeVal);

							Log.debug("P20〜P2G write data");

							// P20-P2G
							//filterを32ビットごとに分割
							int peeNo = indexer * (multiFilterEnsure / 32) + 32;

							int remSize = size;
							int putSize = 0;
							int putByteSize = 0;
							int gettingPointer = 0;
							do {
								//最大32ビットずつ取り出す
								putSize = (remSize > 32) ? 32 : remSize;
								// Bits are rounded up to whole bytes. 12 bits take 2 bytes, which
								// is 4 hex characters.
								putByteSize = (putSize / 8) + ((putSize % 8 != 0) ? 1 : 0);

								String pTarget;
								// Numbers are formatted as hex, so 32 becomes "P20". 48 is written
								// as "P2G" rather than "P30".
								if (peeNo != 48) {
									pTarget = "P" + String.format("%X", peeNo);
								} else {
									pTarget = "P2G";
								}

								StringBuilder hexStr = new StringBuilder("00000000");
								// filterを指定サイズで切り取り、4バイトを超える部分は切り捨て
								final String rep = filter.substring(gettingPointer / 4, (gettingPointer / 4) + (putByteSize * 2));
								//8桁に満たない部分は0パディング
								hexStr.replace(0, putByteSize * 2, rep);

								//16進数として書き込む
								writeVal = (int)Long.parseLong(hexStr.toString(), 16);
								writeList.put(pTarget, writeVal);

								remSize -= putSize;
								gettingPointer += putSize;
								peeNo ++;
							} while (remSize > 0);

							// 一括指定書込
							int ret = configurationMultiWrite(true, writeList, new ConfigurationMultiWriteListener() {

								@Override
								public void onWriteConfiguration(final int resultCode, final int resultCodeExtended) {
									Log.debug("write callback");
									// 終了
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.info("callback start");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("callback end");
									}
								}
							});

							// 書込み結果確認
							if (ret != 0) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.info("callback start");
									callback.onCallback(ret, 0);
									Log.info("callback end");
								}
							}
						}
					});
					// 読込み結果確認
					if (ret != 0) {
						// The read was never started, so the listener will not fire. Counting down
						// here lets await return at once, and the error is reported below.
						countDownLatch.countDown();
					}

					//ConfigurationMultiWriteListenerの処理が完了するのを待つ
					int addTimeOut = 2000;
					// The wait covers a read plus a write. A Timeout of 3000 gives 8000 ms, and a
					// negative option gives 12000+2000 = 14000 ms.
					int timeOutValue = (CenterManager.getOptionValue("Timeout") * 2);
					if (timeOutValue < 0) timeOutValue = 12000;
					timeOutValue += addTimeOut;
					boolean waitRet = false;
					try {
						Log.debug("countDownLatch wait start.");
						waitRet = countDownLatch.await(timeOutValue, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						// 時間内に呼ばれなかったらタイムアウト扱いにして先に処理
						Log.error("countDownLatch timeout");
						// A listener that arrives after this point finds the count at 0 and skips
						// its callback, so only the 112 is reported.
						ret = TecRfidSuite.OPOS_E_TIMEOUT;
						countDownLatch.countDown();
					}
					// This path reports read-submit failures and timeouts. Listener outcomes were
					// already reported inside the listeners.
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
					}
					Log.debug("[async]selectTagMultiProc end");
				}

			});
		} catch (RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			result = TecRfidSuite.OPOS_E_ILLEGAL;
		}

		Log.debug("selectTagMultiProc end");

		// A return of 0 only means the task was queued. The register result arrives later through
		// callback.
		return result;
	}

	@Override
	public int selectMultipleTagDisable(final int indexer, final ResultCallback callback) {
		Log.debug("selectMultipleTagDisable start");
		//マルチフィルタ選択フラグ(SelectのMultiTag_On(選択フラグ)を0にする
		//indexerの指定範囲が0〜7以外の場合エラー
		if (indexer < 0 || indexer > 7) {
			Log.error("パラメタindexerが不正");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		}

		int result = 0;
		if (mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}

		try {
			mSingleExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					Log.debug("[async]selectMultipleTagDisable start");

					// The base wait is Timeout+1000 ms, or 7000 ms when the option is negative.
					int timeOutValue = CenterManager.getOptionValue("Timeout");
					if (timeOutValue < 0) timeOutValue = 6000;
					int addTimeout = 1000;

					timeOutValue += addTimeout;
					boolean waitRet = false;

					final CountDownLatch countDownLatch = new CountDownLatch(1);
					int ret = 0;

					// A nonzero indexer clears its MSS bit. Indexer 0 instead clears bit 30 of the
					// PI register that MS1 points to.
					if (indexer != 0) {
						Log.debug("MSS読込");
						ret = configurationRead(false, "MSS", new ConfigurationReadListener() {

							@Override
							public void onReadConfiguration(int readValue, final int resultCode, final int resultCodeExtended) {
								Log.debug("MSS読込コールバック");
								int confWriteVal = 0;
								// 読取結果取得異常
								if (resultCode != 0) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										callback.onCallback(resultCode,resultCodeExtended);
									}
									return;
								} else {
									//対象のマルチフィルタを無効化(AND)したものに入れ替え
									confWriteVal = readValue & ~(1 << indexer);
									Log.debug("MSS書込み");

									int ret = configurationWrite(true, "MSS", confWriteVal, new ConfigurationWriteListener() {

										@Override
										public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
											Log.debug("MSS書込みコールバック");
											//書き込み完了通知処理
											long latchCnt = countDownLatch.getCount();
											countDownLatch.countDown();
											if (callback != null && latchCnt > 0) {
												callback.onCallback(resultCode,resultCodeExtended);
											}
										}
									});
									//MSS書込み結果確認
									if (ret != 0) {
										long latchCnt = countDownLatch.getCount();
										countDownLatch.countDown();
										if (callback != null && latchCnt > 0) {
											callback.onCallback(ret, 0);
										}
									}
									return;
								}
							}
						});
						// MSS読込み結果確認
						if (ret != 0) {
							countDownLatch.countDown();
						}

						//ConfigurationWriteListenerの処理が完了するのを待つ
						try {
							Log.debug("countDownLatch wait start.");
							// The doubled wait covers one read and one write, which is 14000 ms
							// with the default.
							waitRet = countDownLatch.await(timeOutValue * 2, TimeUnit.MILLISECONDS);
							Log.debug("countDownLatch wait end.");
						} catch (InterruptedException e) {
							Log.error("Exception caught while countDownLatch waiting.");
						}
						if (!waitRet) {
							// 時間内に呼ばれなかったらタイムアウト扱いにして先に処理
							Log.error("countDownLatch timeout");
							ret = TecRfidSuite.OPOS_E_TIMEOUT;
							countDownLatch.countDown();
						}
						if (ret != 0) {
							if (callback != null) {
								Log.info("callback start");
								callback.onCallback(ret, 0);
								Log.info("callback end");
							}
							return;
						}
					} else {
						Log.debug("MS1読込");
						ret = configurationRead(false, "MS1", new ConfigurationReadListener() {

							@Override
							public void onReadConfiguration(int readMS1Value, final int resultCode, final int resultCodeExtended) {
								Log.debug("MS1読込コールバック");
								int piNumber;
								// 読取結果取得異常
								if (resultCode != 0) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.info("コールバック 開始");
										callback.onCallback(resultCode,resultCodeExtended);
										Log.info("コールバック 終了");
									}
									return;
								} else {
									// PI選択
									//0xf000から対象フィルタが有効とするインデクサを読み出す
									if (readMS1Value != 0x0) {
										// Bits 12-15 of MS1 name the PI register. 0x3000 selects
										// PI3, and a zero field falls back to PI1.
										piNumber = (readMS1Value&0xf000) >> 12;
										if (piNumber == 0) piNumber = 1;
										mTarget = "PI" + piNumber;
									} else {
										//MS1の値が0ならPI1を読み出し対象にする
										mTarget = "PI1";
									}

									Log.debug("PI読込");
									int ret = configurationRead(false, mTarget, new ConfigurationReadListener() {

										@Override
										public void onReadConfiguration(int readValue, final int resultCode, final int resultCodeExtended) {
											Log.debug("PI読込コールバック ");
											// 読取結果取得異常
											if (resultCode != 0) {
												long latchCnt = countDownLatch.getCount();
												countDownLatch.countDown();
												if (callback != null && latchCnt > 0) {
													Log.info("コールバック 開始");
													callback.onCallback(resultCode,resultCodeExtended);
													Log.info("コールバック 終了");
												}
												return;
											} else {
												//bit30を変更(AND)
												final int confWriteVal = readValue & 0xbfffffff;

												Log.debug("PI書込");

												int ret = configurationWrite(true, mTarget, confWriteVal, new ConfigurationWriteListener() {

													@Override
													public void onWriteConfiguration(final int resultCode, final int resultCodeExtended) {
														Log.debug("PI書込コールバック ");
														//書き込み完了通知処理
														long latchCnt = countDownLatch.getCount();
														countDownLatch.countDown();
														if (callback != null && latchCnt > 0) {
															Log.info("コールバック 開始");
															callback.onCallback(resultCode,resultCodeExtended);
															Log.info("コールバック 終了");
														}
													}
												});
												//PI書込み結果確認
												if (ret != 0) {
													long latchCnt = countDownLatch.getCount();
													countDownLatch.countDown();
													if (callback != null && latchCnt > 0) {
														callback.onCallback(ret, 0);
													}
												}
											}
										}
									});
									//PI読込み結果確認
									if (ret != 0) {
										long latchCnt = countDownLatch.getCount();
										countDownLatch.countDown();
										if (callback != null && latchCnt > 0) {
											callback.onCallback(ret,0);
										}
									}
								}
							}
						});

						// MS1読込み結果確認
						if (ret != 0) {
							//読込み処理でエラーがあった場合これ以降の処理を行わない
							countDownLatch.countDown();
						}

						try {
							Log.debug("countDownLatch wait start.");
							// The tripled wait covers two reads and one write, which is 21000 ms
							// with the default.
							waitRet = countDownLatch.await(timeOutValue * 3, TimeUnit.MILLISECONDS);
							Log.debug("countDownLatch wait end.");
						} catch (InterruptedException e) {
							Log.error("Exception caught while countDownLatch waiting.");
						}
						if (!waitRet) {
							// 時間内に呼ばれなかったらタイムアウト扱いにして先に処理
							Log.error("countDownLatch timeout");
							ret = TecRfidSuite.OPOS_E_TIMEOUT;
							countDownLatch.countDown();
						}
						if (ret != 0) {
							if (callback != null) {
								Log.info("callback start");
								callback.onCallback(ret, 0);
								Log.info("callback end");
							}
							return;
						}
					}

					Log.debug("[async]selectMultipleTagDisable end");
				}

			});
		} catch (RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			result = TecRfidSuite.OPOS_E_ILLEGAL;
		}

		Log.debug("selectMultipleTagDisable end");

		return Util.resultCodeSetter(result, 0);
	}

	@Override
	public int selectMultipleTagAllDisable(final ResultCallback callback) {
		Log.debug("selectMultipleTagAllDisable start");

		//マルチフィルタ選択フラグ(SelectのMultiTag_On(選択フラグ))を0にする
		//マルチフィルタをすべて無効にするため、無効/有効のみを現す条件を無視する
		//bit30=0にする

		int result = 0;
		if (mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
		}

		try {
			mSingleExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					Log.debug("[async]selectMultipleTagAllDisable start");

					int timeOutValue = CenterManager.getOptionValue("Timeout");
					if (timeOutValue < 0) timeOutValue = 6000;
					int addTimeout = 1000;

					timeOutValue += addTimeout;
					boolean waitRet = false;

					Log.debug("MS1レジスタ読込");
					final CountDownLatch countDownLatch = new CountDownLatch(1);

					int ret = configurationRead(false, "MS1", new ConfigurationReadListener() {

						@Override
						public void onReadConfiguration(int readMS1Value, final int resultCode, final int resultCodeExtended) {
							Log.debug("MS1レジスタ読込コールバック");
							int piNumber;
							// 読取結果取得異常
							if (resultCode != 0) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									callback.onCallback(resultCode,resultCodeExtended);
								}
								return;
							} else {
								// PI選択
								if (readMS1Value != 0x0) {
									piNumber = (readMS1Value&0xf000) >> 12;
									//0xf000の値が0ならば1にする
									if (piNumber == 0) piNumber = 1;
									mTarget = "PI" + piNumber;
								} else {
									mTarget = "PI1";
								}

								Log.debug("PIレジスタ読込");

								int ret = configurationRead(false, mTarget, new ConfigurationReadListener() {

									@Override
									public void onReadConfiguration(int readValue, final int resultCode, final int resultCodeExtended) {
										Log.debug("PIレジスタ読込コールバック");
										// 読取結果取得異常
										if (resultCode != 0) {
											long latchCnt = countDownLatch.getCount();
											countDownLatch.countDown();
											if (callback != null && latchCnt > 0) {
												callback.onCallback(resultCode,resultCodeExtended);
											}
											return;
										} else {
											//選択フラグをoffにする
											final int confWriteVal = readValue & 0xbfffffff;

											Log.debug("PIレジスタ書込み");

											int ret = configurationWrite(true, mTarget, confWriteVal, new ConfigurationWriteListener() {

												@Override
												public void onWriteConfiguration(final int resultCode, final int resultCodeExtended) {
													// A successful PI write does not count down.
													// Completion is left to the MSS write listener, so a
													// failed PI write is the only report from here.
													if (resultCode != 0) {
														long latchCnt = countDownLatch.getCount();
														countDownLatch.countDown();
														if (callback != null && latchCnt > 0) {
															callback.onCallback(resultCode,resultCodeExtended);
														}
													}
												}
											});

											if (ret != 0) {
												//PI書込み結果確認
												long latchCnt = countDownLatch.getCount();
												countDownLatch.countDown();
												if (callback != null && latchCnt > 0) {
													callback.onCallback(ret, 0);
												}
												return;
											}

											Log.debug("MSSレジスタ書込み");

											//MSSに1を書込む
											ret = configurationWrite(true, "MSS", 1, new ConfigurationWriteListener() {

												@Override
												public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
													Log.debug("MSSレジスタ書込みコールバック");
													//書き込み完了通知処理
													long latchCnt = countDownLatch.getCount();
													countDownLatch.countDown();
													if (callback != null && latchCnt > 0) {
														callback.onCallback(resultCode,resultCodeExtended);
													}
												}
											});

											//MSS書込み結果確認
											if (ret != 0) {
												long latchCnt = countDownLatch.getCount();
												countDownLatch.countDown();
												if (callback != null && latchCnt > 0) {
													callback.onCallback(ret, 0);
												}
											}
										}
									}
								});

								//PI読込み結果確認
								if (ret != 0) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										callback.onCallback(ret,0);
									}
									return;
								}
							}
						}
					});

					// MS1読込み結果確認
					if (ret != 0) {
						// MS1 read submission failed and no listener will run, so the wait is
						// released at once.
						countDownLatch.countDown();
					}

					try {
						Log.debug("countDownLatch wait start.");
						waitRet = countDownLatch.await(timeOutValue * 3, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						// 時間内に呼ばれなかったらタイムアウト扱いにして先に処理
						Log.error("countDownLatch timeout");
						ret = TecRfidSuite.OPOS_E_TIMEOUT;
						countDownLatch.countDown();
					}
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
						return;
					}
					Log.debug("[async]selectMultipleTagAllDisable end");
				}
			});
		} catch (RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			result = TecRfidSuite.OPOS_E_ILLEGAL;
		}

		Log.debug("selectMultipleTagAllDisable end");

		return Util.resultCodeSetter(result, 0);
	}

    /**
     * Status of the latest configurationRead, written both by the task and by the listeners.
     */
    private int iRtn = -1;

    /**
     * getFilterInfo指定のindexのフィルタ設定を取り出す
     * @param  indexer      フィルター情報のインデックス(0～7)
     * @param  callback     結果を渡すCallback
     * @return              結果コード
     *                      パラメタ異常（範囲外）：153
     */
    @Override
    public int getFilterInfo(int indexer, final FilterInfoCallback callback) {

        Log.debug("getFilterInfo start");

        // callbackの判定
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // Indexes outside 0–7 are rejected with 153 before any task is queued.
        if (indexer >= 0 && indexer <= 7) {
            int result = 0;

            if (mSingleExecutorService == null) {
                Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }

            try {
                mSingleExecutorService.submit(new Runnable() {

                    @Override
                    public void run() {

                        // MS1,MS2…のMS機能の設定確認
                        // MSS設定を取得
                        final int timeout = CenterManager.getOptionValue("Timeout") + 3000;
                        String target;

                        Log.debug("[async]getFilterInfo start");

                        // Per-call state lives in fields and is cleared at the start of every
                        // task. This relies on the single-thread executor running one task at a
                        // time.
                        readMSSVal = 0;
                        readMSVal = 0;
                        readPVal = 0;
                        readOffsetVal = 0;
                        readMaskOffsetVal = 0;
                        readSizeVal = 0;
                        readFilterSetVal = 0;
                        dataOffsetVal = 0;

                        String filterVal = "";
                        adjustData = false;
                        bitshift = false;
                        putSize = 0;
                        putByteSize = 0;
                        offset = 0;
                        filterAll = "";
                        filterDisable = false;

                        // Index 0 skips the MSS enable check and goes straight to its MS register.
                        if (indexer != 0) {
                            // A fresh zero-permit semaphore per read. The listener releases it
                            // once on each of its paths, and the task waits for that permit before
                            // using the read's fields.
                            mSemaphore = new Semaphore(0);

                            iRtn = configurationRead(false, "MSS", new ConfigurationReadListener() {

                                @Override
                                public void onReadConfiguration(int value, int result, int resultExtend) {
                                    // Read failures are reported through the callback here, and
                                    // iRtn is set so the task stops once the wait returns.
                                    if (result != 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultExtend);
                                        Log.info("コールバック 終了");
                                        iRtn = result;
                                        mSemaphore.release();

                                        return;
                                    }

                                    // Bit n of MSS enables MS(n+1); e.g. indexer 2 with MSS 0b101
                                    // gives 1.
                                    readMSSVal = (value & (1 << indexer)) >> indexer;

                                    if (readMSSVal != 1) {
                                        Log.info("MS" + (indexer + 1) + "無効");

                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultExtend);
                                        Log.info("コールバック 終了");

                                        // A disabled filter is reported as result 0 with an empty
                                        // filter; filterDisable then stops the task after the
                                        // wait.
                                        filterDisable = true;
                                        mSemaphore.release();

                                        return;
                                    }
                                    mSemaphore.release();
                                }
                            });

                            // Releasing on a nonzero immediate return keeps the wait below from
                            // blocking for the full timeout; the check after it then ends the
                            // task.
                            if (iRtn != 0) {
                                mSemaphore.release();
                            }

                            try {
                                // A timeout is only logged; the steps after it use whatever the
                                // fields hold.
                                if (!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                    Log.debug("mSemaphore.tryAcquire returns false");
                                }
                            } catch (InterruptedException e) {
                                Log.error(e.getMessage());
                            }

                            if (iRtn != 0 || filterDisable) {
                                Util.resultCodeSetter(iRtn, 0);
                                return;
                            }
                        }

                        target = "MS" + (indexer + 1);

                        mSemaphore = new Semaphore(0);

                        iRtn = configurationRead(false, target, new ConfigurationReadListener() {

                            @Override
                            public void onReadConfiguration(int value, int result, int resultExtend) {
                                if (result != 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback("", 0, 0, 0, result, resultExtend);
                                    Log.info("コールバック 終了");
                                    iRtn = result;
                                    mSemaphore.release();
                                    return;
                                }

                                // Bits 12 and up of the MS register select which PI/S/T registers
                                // describe this filter; 0 falls back to set 1.
                                readMSVal = value >> 12;

                                mSemaphore.release();
                            }
                        });

                        // For this read a nonzero immediate return is reported through the
                        // callback directly and the task ends.
                        if (iRtn != 0) {
                            mSemaphore.release();

                            Log.info("callback start");
                            callback.onCallback("", 0, 0, 0,
                                    iRtn, 0);
                            Log.info("callback end");

                            return;
                        }

                        try {
                            if (!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                Log.debug("mSemaphore.tryAcquire returns false");
                            }
                        } catch (InterruptedException e) {
                            Log.error(e.getMessage());
                        }

                        if (iRtn != 0) {
                            Util.resultCodeSetter(iRtn, 0);
                            return;
                        }

                        // e.g. readMSVal 3 reads PI3, then S31 and T31.
                        if (readMSVal != 0) {
                            target = "PI" + readMSVal;
                        } else {
                            target = "PI1";
                        }

                        mSemaphore = new Semaphore(0);

                        final String piTarget = target;
                        iRtn = configurationRead(false, target, new ConfigurationReadListener() {

                            @Override
                            public void onReadConfiguration(int value, int result, int resultExtend) {
                                if (result != 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback("", 0, 0, 0, result, resultExtend);
                                    Log.info("コールバック 終了");
                                    iRtn = result;
                                    mSemaphore.release();
                                    return;
                                }

                                // Bit 30 of the PI register enables filtering for this set.
                                readPVal = (value & 0x40000000) >> 30;

                                if (readPVal != 1) {
                                    Log.info(piTarget + "フィルタ機能無効");

                                    Log.info("コールバック 開始");
                                    callback.onCallback("", 0, 0, 0, result, resultExtend);
                                    Log.info("コールバック 終了");

                                    filterDisable = true;
                                    mSemaphore.release();

                                    return;
                                }

                                mSemaphore.release();
                            }
                        });

                        if (iRtn != 0) {
                            mSemaphore.release();
                        }

                        try {
                            if (!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                Log.debug("mSemaphore.tryAcquire returns false");
                            }
                        } catch (InterruptedException e) {
                            Log.error(e.getMessage());
                        }

                        if (iRtn != 0 || filterDisable) {
                            Util.resultCodeSetter(iRtn, 0);
                            return;
                        }

                        if (readMSVal != 0) {
                            target = "S" + ((readMSVal * 10) + 1);
                        } else {
                            target = "S11";
                        }

                        mSemaphore = new Semaphore(0);

                        final String sTarget = target;
                        iRtn = configurationRead(false, target, new ConfigurationReadListener() {

                            @Override
                            public void onReadConfiguration(int value, int result, int resultExtend) {
                                if (result != 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback("", 0, 0, 0, result, resultExtend);
                                    Log.info("コールバック 終了");
                                    iRtn = result;
                                    mSemaphore.release();
                                    return;
                                }

                                // Bit 31 is extracted with an arithmetic shift, so a set bit gives
                                // -1 rather than 1. That is why the check below is != 0 and not ==
                                // 1.
                                readFilterSetVal = (value & 0x80000000) >> 31;
                                // S register layout used here: bit 26 selects the T register
                                // offset, bits 8–23 hold the mask offset, bits 0–7 the filter size
                                // in bits.
                                readOffsetVal = (value & 0x4000000) >> 26;
                                readMaskOffsetVal = (value & 0xffff00) >> 8;
                                readSizeVal = value & 0xff;
                                condition = (value & 0x2000000) >> 24;

                                if (readFilterSetVal != 0) {
                                    Log.info(sTarget + "選択無効");

                                    Log.info("コールバック 開始");
                                    callback.onCallback("", 0, 0, 0, result, resultExtend);
                                    Log.info("コールバック 終了");

                                    filterDisable = true;
                                    mSemaphore.release();

                                    return;
                                }

                                mSemaphore.release();
                            }
                        });

                        if (iRtn != 0) {
                            mSemaphore.release();
                        }

                        try {
                            if (!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                Log.debug("mSemaphore.tryAcquire returns false");
                            }
                        } catch (InterruptedException e) {
                            Log.error(e.getMessage());
                        }

                        if (iRtn != 0 || filterDisable) {
                            Util.resultCodeSetter(iRtn, 0);
                            return;
                        }

                        if (readOffsetVal != 0) {
                            if (readMSVal != 0) {
                                target = "T" + ((readMSVal * 10) + 1);
                            } else {
                                target = "T11";
                            }

                            mSemaphore = new Semaphore(0);

                            iRtn = configurationRead(false, target, new ConfigurationReadListener() {

                                @Override
                                public void onReadConfiguration(int value, int result, int resultExtend) {
                                    if (result != 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultExtend);
                                        Log.info("コールバック 終了");
                                        iRtn = result;
                                        mSemaphore.release();
                                        return;
                                    }
                                    // The low 24 bits of T are the data bit offset, used instead
                                    // of the mask offset.
                                    dataOffsetVal = value & 0xffffff;

                                    mSemaphore.release();
                                }
                            });

                            if (iRtn != 0) {
                                mSemaphore.release();

                                Log.info("callback start");
                                callback.onCallback("", 0, 0, 0,
                                        iRtn, 0);
                                Log.info("callback end");

                                return;
                            }

                            try {
                                if (!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                    Log.debug("mSemaphore.tryAcquire returns false");
                                }
                            } catch (InterruptedException e) {
                                Log.error(e.getMessage());
                            }

                            if (iRtn != 0) {
                                Util.resultCodeSetter(iRtn, 0);
                                return;
                            }
                        }

                        int peeNo;
                        int remSize = 0;

                        if (readOffsetVal == 0) {
                            // Each P register holds 32 filter bits and the first is P20 (0x20 =
                            // 32), so a bit offset maps to register offset/32 + 32. For example,
                            // offset 40 gives P21 with the data starting 8 bits in, and remSize
                            // grows by those 8 bits.
                            peeNo = (readMaskOffsetVal / 32) + 32;

                            if ((readMaskOffsetVal % 32) != 0) {
                                offset = (readMaskOffsetVal % 32);
                                remSize = readSizeVal + offset;

                                adjustData = true;
                                bitshift = true;
                            } else {
                                remSize = readSizeVal;
                                adjustData = false;
                            }

                        } else {
                            peeNo = (dataOffsetVal / 32) + 32;

                            if ((dataOffsetVal % 32) != 0) {
                                offset = (dataOffsetVal % 32);
                                remSize = readSizeVal + offset;

                                adjustData = true;
                                bitshift = true;
                            } else {
                                remSize = readSizeVal;
                                adjustData = false;
                            }
                        }

                        while (true) {

                            // At most one 32-bit register per pass; remSize counts the bits still
                            // to read.
                            putSize = remSize > 32 ? 32 : remSize;

                            // Bytes needed for putSize bits, rounded up; e.g. 12 bits take 2 bytes
                            // (4 hex digits).
                            putByteSize = (putSize / 8) + ((putSize % 8) != 0 ? 1 : 0);

                            target = null;

                            // Only P20 through P30 are read. Passing P30 before remSize reaches
                            // zero ends the loop and reports 153 below.
                            if (peeNo > 0x30) {
                                break;
                            }

                            target = "P" + String.format("%X", peeNo);

                            mSemaphore = new Semaphore(0);

                            iRtn = configurationRead(false, target, new ConfigurationReadListener() {

                                @Override
                                public void onReadConfiguration(int value, int result, int resultExtend) {
                                    if (result != 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultExtend);
                                        Log.info("コールバック 終了");
                                        iRtn = result;
                                        mSemaphore.release();
                                        return;
                                    }

                                    String hexStr = "";

                                    StringBuffer stringBuffer = new StringBuffer();

                                    // adjustData is true only for the first register when the data
                                    // starts mid-word; clearing it here sends every later register
                                    // to the else branch.
                                    if (adjustData) {
                                        // 一度乗せ
                                        adjustData = false;

                                        int size = ((32 - offset) / 8) + ((32 - offset) % 8 != 0 ? 1 : 0);

                                        for (int i = 0; i < size; i++) {
                                            stringBuffer.append("00");
                                        }

                                        hexStr = stringBuffer.toString();

                                        int bitAnd = 1;
                                        // Keeps the low 32-offset bits, dropping those before the
                                        // data start; e.g. offset 16 gives 0x0000FFFF.
                                        bitAnd = (bitAnd << (32 - offset)) - 1;

                                        value = value & bitAnd;

                                        String filter = String.format("%08X", value);

                                        String rep = filter.substring(8 - hexStr.length());

                                        StringBuilder workHexStr = new StringBuilder(hexStr);

                                        workHexStr = workHexStr.replace(0, hexStr.length(), rep);
                                        hexStr = workHexStr.toString();

                                    } else {

                                        for (int i = 0; i < putByteSize; i++) {
                                            stringBuffer.append("00");
                                        }

                                        hexStr = stringBuffer.toString();

                                        // Keeps the top putSize bits; the leading hex digits are
                                        // taken below.
                                        int bitAnd = GetBitAnd(putSize);

                                        value = value & bitAnd;

                                        String filter = String.format("%08X", value);

                                        // Takes the leading putByteSize bytes of the 8-digit hex;
                                        // e.g. putSize 12 keeps the first 4 digits.
                                        String rep = filter.substring(0, hexStr.length());

                                        StringBuilder workHexStr = new StringBuilder(hexStr);

                                        workHexStr = workHexStr.replace(0, hexStr.length(), rep);

                                        hexStr = workHexStr.toString();
                                    }

                                    if (bitshift) {
                                        // ex.01 -> 10
                                        int ifilterValue = (int) Long.parseLong(hexStr, 16);

                                        ifilterValue = ifilterValue << offset;

                                        hexStr = String.format("%X", ifilterValue);

                                        if (!filterAll.equals("")) {
                                            // With a previous chunk present, its last hex digit is
                                            // dropped from filterAll and added at the top digit of
                                            // this shifted chunk, so the two chunks share that
                                            // digit.
                                            String endWord = filterAll.substring(filterAll.length() - 1);

                                            StringBuffer endWordBuffer = new StringBuffer();
                                            endWordBuffer.append(endWord);
                                            for (int i = 0; i < hexStr.length() - 1; i++) {
                                                endWordBuffer.append("0");
                                            }

                                            endWord = endWordBuffer.toString();

                                            int ifilterEndValue = (int) Long.parseLong(endWord, 16);

                                            ifilterValue += ifilterEndValue;

                                            filterAll = filterAll.substring(0, filterAll.length() - 1);
                                        }

                                        hexStr = String.format("%X", ifilterValue);

                                    }

                                    filterAll = filterAll + hexStr;

                                    mSemaphore.release();
                                }
                            });

                            if (iRtn != 0) {
                                mSemaphore.release();

                                Log.info("callback start");
                                callback.onCallback("", 0, 0, 0,
                                        iRtn, 0);
                                Log.info("callback end");

                                return;
                            }

                            try {
                                if (!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                    Log.debug("mSemaphore.tryAcquire returns false");
                                }
                            } catch (InterruptedException e) {
                                Log.error(e.getMessage());
                            }

                            if (iRtn != 0) {
                                Util.resultCodeSetter(iRtn, 0);
                                return;
                            }

                            // Advances to the next register; the loop ends once every size bit has
                            // been read.
                            remSize -= putSize;

                            peeNo++;

                            if (remSize <= 0) {
                                // With a shifted start, an odd digit count is padded with a
                                // trailing 0 so the filter is whole bytes.
                                if (((filterAll.length() % 2) != 0) && bitshift) {
                                    filterAll = filterAll + "0";
                                }
                                filterVal = filterAll;

                                Log.info("コールバック 開始");

                                Log.debug("filterVal=" + filterVal + "readMaskOffsetVal=" + readMaskOffsetVal
                                        + "readSizeVal=" + readSizeVal + "condition=" + condition);

                                // Success passes the assembled hex filter with the mask offset,
                                // size and condition read from the S register.
                                callback.onCallback(filterVal, readMaskOffsetVal, readSizeVal, condition, 0, 0);
                                Log.info("コールバック 終了");

                                Log.debug("[async]getFilterInfo end");
                                return;
                            }
                        }

                        // 読み出し範囲がレジスタの上限を超えた
                        Log.info("callback start");
                        // Reached only when the loop passes P30 before all size bits are read.
                        callback.onCallback("", 0, 0, 0, TecRfidSuite.OPOS_E_ARG, 0);
                        Log.info("callback end");
                    }

                });
            } catch (RejectedExecutionException e) {
                Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
                // submit throws this when the executor no longer accepts tasks.
                result = TecRfidSuite.OPOS_E_ILLEGAL;
            }

            Log.debug("getFilterInfo end");
            // Reports only whether the task was queued (0) or rejected (106); the filter and read
            // status arrive through the callback.
            return Util.resultCodeSetter(result, 0);
        } else {
            Log.error("パラメタindexerが不正");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

    }

    /**
     * Returns a mask with the top filterSize bits of a 32-bit word set, e.g. 8 gives 0xFF000000
     * and 32 gives 0xFFFFFFFF. It is computed in long because an int shift by 32 is a no-op and
     * would turn filterSize 0 into all ones instead of 0.
     */
    private int GetBitAnd(int filterSize) {
        long lBitAnd = 1;
        long lBitAllAnd = 1;
        int iBitAll = 32;

        lBitAllAnd = (lBitAllAnd << iBitAll) - 1;

        lBitAnd = (lBitAnd << (iBitAll - filterSize)) - 1;

        lBitAnd = ~lBitAnd;

        lBitAnd = lBitAnd & lBitAllAnd;

        return (int) lBitAnd;
    }

    private int calcMaxIndexer(int inFilterLen) {
        // インデクサーの上限は7
        int outMaxIndexer = (544 / inFilterLen) - 1;

        if (outMaxIndexer > 7) {
            outMaxIndexer = 7;
        }

        return outMaxIndexer;
    }

    /**
     * 省電力設定（GCW）読み取り
     */
    @Override
    public int getSavingEnergy(final SavingEnergyCallback callback) {
        // The value is delivered only through the callback, so a read without one is rejected.
        // Setters accept a null callback and just skip notification.
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        return configurationRead(false, "GCW", new ConfigurationReadListener() {

            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                // On a failed read the callback receives 0 as the value together with the error
                // codes.
                if (resultCode != 0) {
                    Log.info("コールバック 開始");
                    callback.onCallback(0, resultCode, resultCodeExtended);
                    Log.info("コールバック 終了");
                    return;
                }

                Log.info("コールバック 開始");
                // Only bit 0 of GCW is reported, so the value is always 0 or 1.
                callback.onCallback((readValue & 1), resultCode,
                        resultCodeExtended);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * 省電力設定（GCW）
     */
    @Override
    public int setSavingEnergy(final int energy, final ResultCallback callback) {
        if (energy != 0 && energy != 1) {
            Log.error("パラメータ energyが範囲外");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        return configurationRead(false, "GCW", new ConfigurationReadListener() {

            @Override
            public void onReadConfiguration(int readValue, int resultCode,
                                            int resultCodeExtended) {
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // Read-modify-write of GCW, so only bit 0 changes and the other bits read back are
                // written unchanged. Example: readValue 0x06 with energy 1 gives (0x06 & ~1) | 1 =
                // 0x07.
                int confWriteVal = (readValue & ~1) | (1 & energy);

                // The read went through with isPriority false and the write passes true. This
                // differs from readMemory and writeMemory, where true selects
                // currentExecCommandQueue instead of inputQueue.
                configurationWrite(true, "GCW", confWriteVal,
                        new ConfigurationWriteListener() {

                            @Override
                            public void onWriteConfiguration(int resultCode,
                                                             int resultCodeExtended) {
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(resultCode,
                                            resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                            }
                        });
            }
        });
    }

    /**
     * 不揮発メモリ保存
     */
    @Override
    public int saveMemory(final ResultCallback callback) {
        String com = CommandGenerator.genSaveMemoryCommand();

        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeSaveMemory, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler, CenterManager.getOptionValue("Timeout"));

        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * SW0のbit1とFRCを設定する。
     *
     * @param reportSuppleType 0 または 1
     */
    @Override
    public int setReportSuppliment(final int reportSuppleType,
                                   final ResultCallback callback) {
        if (reportSuppleType != 0 && reportSuppleType != 1) {
            Log.error("パラメータ reportSuppleTypeの設定異常");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // The whole SW0 register is written, not read and merged. Value 2 sets bit 1, and every
        // other bit of SW0 becomes 0.
        String writeStringVal = (reportSuppleType == 1) ? "00000002" : "00000000";

        writeMemory(false, "SW0", writeStringVal, new WriteMemoryListener() {

            @Override
            public void onWriteMemory(int resultCode, int resultCodeExtended) {
                // FRC is written only after SW0 succeeds. On an SW0 failure the callback gets the
                // SW0 result and FRC is left as it was.
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }
                // reportSuppleType is already limited to 0 or 1, so FRC receives the same value.
                int writeNumVal = (reportSuppleType == 1) ? 1 : 0;
                configurationWrite(true, "FRC", writeNumVal,
                        new ConfigurationWriteListener() {

                            @Override
                            public void onWriteConfiguration(int resultCode,
                                                             int resultCodeExtended) {
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(resultCode,
                                            resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                                return;
                            }
                        });
            }
        });
        return 0;
    }

    /**
     * メモリ書き込み
     *
     * @param register        レジスタ
     * @param writeVal        書き込む値
     * @param writememorylistener 書き込み結果の通知先
     */
    private int writeMemory(boolean isPriority, final String register,
                            final String writeVal, final WriteMemoryListener writememorylistener) {
        String com = CommandGenerator.genWriteMemoryCommand(register, writeVal);

        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeWriteMemory, writememorylistener,
                CommandBean.CallBackType.CallBackTypeWriteMemory, CenterManager.getOptionValue("Timeout"));

        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * メモリ読み出しコマンドをキューに入れる
     */
    private int readMemory(boolean isPriority, final String register, final ReadMemoryListener readmemorylistener) {
        String com = CommandGenerator.genReadMemoryCommand(register);

        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeReadMemory, readmemorylistener,
                CommandBean.CallBackType.CallBackTypeReadMemory, CenterManager.getOptionValue("Timeout"));

        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * セッション設定（PI1）
     *
     * @param sessionID セッションID
     * @param callback  callback
     */
    @Override
    public int setSessionID(final int sessionID, final ResultCallback callback) {

        // Sessions 0 to 3 fit the two bits masked into PI1.
        if (sessionID > 3 || sessionID < 0) {
            Log.error("パラメータ sessionIDは0以上3以下");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {

            @Override
            public void onReadConfiguration(int readValue, int resultCode,
                                            int resultCodeExtended) {
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // Only the low two bits of PI1 hold the session, so the other bits are kept.
                // Example: readValue 0x0D with sessionID 2 gives (0x0D & ~3) | 2 = 0x0E.
                int confWriteVal = (readValue & ~3) | (3 & sessionID);

                // As in setSavingEnergy, the write is issued with isPriority true from inside the
                // read callback.
                configurationWrite(true, "PI1", confWriteVal,
                        new ConfigurationWriteListener() {

                            @Override
                            public void onWriteConfiguration(int resultCode,
                                                             int resultCodeExtended) {
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(resultCode,
                                            resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                            }
                        });
            }
        });
    }

    /**
     * セッション情報取得
     *
     * @param callback callback
     */
    @Override
    public int getSessionID(final SessionIDCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {

            @Override
            public void onReadConfiguration(int readValue, int resultCode,
                                            int resultCodeExtended) {
                Log.info("コールバック 開始");
                // Only the low two bits of PI1 are reported, giving 0 to 3.
                callback.onCallback((readValue & 3), resultCode,
                        resultCodeExtended);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * CSレベル取得
     *
     * @param callback callback
     */
    @Override
    public int getCarrierSenseLevel(final RssiCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        String com = CommandGenerator.genGetCarrierSenseLevelCommand();

        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeGetCarrierSenseLevel,
                callback, CommandBean.CallBackType.CallBackTypeRssiCallback, CenterManager.getOptionValue("Timeout"));

        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * DataEventの発火
     */
    @Override
    public void fireDataEvntIfNeed() {
        // Each call starts a new thread, so the caller returns at once. Concurrent calls run one
        // at a time because the core method locks mLock.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                fireDataEvntIfNeedCore();
            }
        });
        t.start();
    }

    public void fireDataEvntIfNeedCore() {
        //　イベントハンドラがセットされていて、バッファが1つ以上あるなら、イベント発行。
        synchronized (mLock) {
            if (dataEventBuffar.size() > 0) {
                if (dataEventHandler != null) {
                    // This is set to false before the handler runs and is not set back to true in
                    // this method.
                    RfidProperty.setDataEventEnabled(false);// イベント発生中はFalseとする。
                    // The handler gets a shallow copy, so the clear below does not empty the map
                    // it was given. The TagPack objects themselves are shared.
                    HashMap<String, TagPack> hash = new HashMap<String, TagPack>(dataEventBuffar);
                    Log.info("コールバック 開始");

                    // The handler runs while mLock is held. Anything else synchronizing on mLock,
                    // in any instance since the lock is static, waits until onEvent returns.
                    dataEventHandler.onEvent(hash);

                    Log.info("コールバック 終了");
                    hash = null;
                }
                // The buffer is cleared even when no handler is set, so buffered tags are dropped
                // rather than kept for a later handler.
                dataEventBuffar.clear();
            }
        }
    }

    @Override
    public int startMonitoringTriggerSwState(int monitoringInterval,
                                             TriggerEventHandler triggerEvent,
                                             ErrorEventHandler errorEvent) {
        synchronized (mTriggerLock)
        {
            Log.info("startMonitoringTriggerSwState start");
            // The flag is checked and set under mTriggerLock, so two concurrent starts cannot
            // create two timers.
            if (monitoringTriggerSwStateMode) {
                Log.error("既にトリガ状態の監視中");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_BUSY, 0);
            }

            // java.util.Timer refuses a period of 0 or less, so such an interval is refused here.
            if (monitoringInterval <= 0) {
                Log.error("監視間隔が不正 = " + monitoringInterval);
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            monitoringTriggerSwStateMode = true;
            monitoringTriggerSwStateTimer = new Timer();
            monitoringTriggerSwStateTask = new MonitoringTriggerSwStateTask(triggerEvent, errorEvent);
            // Delay 0 runs the first check immediately, then repeats every monitoringInterval
            // milliseconds.
            monitoringTriggerSwStateTimer.schedule(monitoringTriggerSwStateTask, 0, monitoringInterval);
            Log.debug("監視間隔設定" + monitoringInterval);
            Log.info("startMonitoringTriggerSwState end");

                return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }
    }

    @Override
    public void stopMonitoringTriggerSwState(EndCallback callback) {
        synchronized (mTriggerLock)
        {
            Log.info("stopMonitoringTriggerSwState start");
            if (monitoringTriggerSwStateMode) {
                monitoringTriggerSwTaskCancel();
                // Every queued StartMonitoringTriggerSwState command is removed, wherever it
                // stands in the queue. Commands of other types stay in their order.
                for (CommandBean command : inputQueue) {
                    if (command.getCommandType() == CommandBean.CommandType.CommandTypeStartMonitoringTriggerSwState) {
                        inputQueue.remove(command);
                    }
                }
            }
            Log.info("コールバック 開始");
            // The callback is invoked even when no monitoring was active, and it must be non-null.
            // It runs while mTriggerLock is held.
            callback.onCallback();
            Log.info("コールバック 終了");

            Log.info("stopMonitoringTriggerSwState end");
        }
    }

    /**
     * The timeout is taken from the caller rather than from the Timeout option used by the other
     * commands.
     */
    private int readTagDataEx(boolean isPriority, int cmd, String tagID,
                              int offsetWord, int lengthWord, int timeout,
                              final ReadUserDataListener userReadCallback) {
        Log.debug("readTagUserData start.");
        String cmdString = CommandGenerator.genReadDataTagExCommand(cmd, tagID, offsetWord, lengthWord);
        CommandBean bean = new CommandBean(cmdString,
                CommandBean.CommandType.CommandTypeReadDataTagEx, userReadCallback,
                CommandBean.CallBackType.CallBackTypeReadUserData, timeout);

        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * ReadBarcodeコールバック
     */
    private ReadBarcodeCallback m_ReadBarcodeCallback = null;

    /**
     * [フィールド]読取成功時、新規/違うバーコードの場合のサウンドファイル名
     */
    private String m_soundfile1;

    /**
     * [フィールド]読取成功時、同じバーコードの場合のサウンドファイル名
     */
    private String m_soundfile2;

    /**
     * [フィールド]サウンドモード
     */
    private int m_soundmode;

    private static final String KEY_SDK_SOUNDFILE1 = "SoundFile1";
    private static final String KEY_SDK_SOUNDFILE2 = "SoundFile2"; //音ファイル2のSDKオプションキー
    private static final String KEY_SDK_SOUNDMODE = "SoundMode"; //音ファイル種類のSDKオプションキー
    private static final String KEY_DEFAULT_SOUNDFILE1 = "default1.mp3";
    private static final String KEY_DEFAULT_SOUNDFILE2 = "default2.mp3";
    private static final String KEY_DEFAULT_SOUNDFILE1_NAME = "default1";
    private static final String KEY_DEFAULT_SOUNDFILE2_NAME = "default2";
    private static final String KEY_DEFAULT_SOUNDFILE_DIRECTORY = "raw";
    private static final String KEY_DEFAULT_SOUNDMODE = "0";
    /**
     * バーコード読み取り設定ファイルから、正常読取、異常読取のファイル名、種類を取得する。
     */
    private void getReadBarcodeConfig(Context context) {
        HashMap<String, String> hm = new HashMap<>();
        if (0 != getSdkOptions(hm))
        {
            m_soundfile1 = KEY_DEFAULT_SOUNDFILE1;
            m_soundfile2 = KEY_DEFAULT_SOUNDFILE2;
            m_soundmode = Integer.parseInt(KEY_DEFAULT_SOUNDMODE);
        } else {
            // A key missing from the options yields null. A null file name makes a path ending in
            // "null", which fails the existence check below and falls back to the defaults.
            m_soundfile1 = hm.get(KEY_SDK_SOUNDFILE1);
            m_soundfile2 = hm.get(KEY_SDK_SOUNDFILE2);
            // parseInt of a missing or non-numeric SoundMode throws, and mode 0 is used instead.
            try {
                m_soundmode = Integer.parseInt(hm.get(KEY_SDK_SOUNDMODE));
            } catch (Exception e) {
                m_soundmode = Integer.parseInt(KEY_DEFAULT_SOUNDMODE);
            }

            // Only modes 0, 1 and 2 are accepted; anything else becomes 0.
            if (m_soundmode != 0 && m_soundmode != 1 && m_soundmode != 2) {
                m_soundmode = 0;
            }
        }

        setBarcodeReadSoundFile(context);
    }
    /**
     * バーコード読み取りの音ファイル存在するかチェックする。
     */
    private void setBarcodeReadSoundFile(Context context) {
        //バーコード音設定ファイル
        String settingfilePath = mStoragePath + "/TEC/SDK/" + "settings.txt";
        File settingFile = new File(settingfilePath);

        String settingDirPath = mStoragePath + "/TEC/SDK/";
        File dir = new File(settingDirPath);
        if (!dir.exists()) {
            boolean isCreate = dir.mkdirs();
            // mkdirs can return false when the directory appeared in the meantime, so existence is
            // checked again before giving up.
            if (!isCreate && !dir.exists()) {
                Log.error("バーコード読取音設定情報ファイル格納場所のディレクトリがない");
                // Returning here skips the sound-file check, so the names taken from the options
                // stay as they are.
                return;
            }
        }
        //バーコード音設定ファイルがない場合は作成する
        if (!settingFile.exists()) {
            Log.error("バーコード読取音設定ファイルが無い");
            createBarcodeSoundSettingFile(settingfilePath);
        }
        //設定したバーコード読取音ファイルの存在有無
        String soundfilePath1 = mStoragePath + "/TEC/sound/" + m_soundfile1;
        String soundfilePath2 = mStoragePath + "/TEC/sound/" + m_soundfile2;
        File soundFile1 = new File(soundfilePath1);
        File soundFile2 = new File(soundfilePath2);

        // If either configured file is missing, both names and the mode revert together. The pair
        // is never mixed from configured and default.
        if (!soundFile1.exists() || !soundFile2.exists()) {
            Log.error("設定したバーコード読取音ファイルが無い");
            //初期設定のバーコード読取ファイルの存在有無
            String soundDefaultFilePath1 = mStoragePath + "/TEC/sound/" + KEY_DEFAULT_SOUNDFILE1;
            String soundDefaultFilePath2 = mStoragePath + "/TEC/sound/" + KEY_DEFAULT_SOUNDFILE2;
            File soundDefaultFile1 = new File(soundDefaultFilePath1);
            File soundDefaultFile2 = new File(soundDefaultFilePath2);
            if (!soundDefaultFile1.exists()) {
                Log.error("バーコード読取音デフォルトファイルがない");
                //初期設定のバーコード読取ファイルを作成する
                createBarcodeSoundFile(soundDefaultFile1, KEY_DEFAULT_SOUNDFILE1_NAME,context);
            }
            if (!soundDefaultFile2.exists()) {
                Log.error("バーコード読取音デフォルトファイルがない");
                //初期設定のバーコード読取ファイルを作成する
                createBarcodeSoundFile(soundDefaultFile2, KEY_DEFAULT_SOUNDFILE2_NAME,context);
            }

            //デフォルトファイルを使う。
            m_soundfile1 = KEY_DEFAULT_SOUNDFILE1;
            m_soundfile2 = KEY_DEFAULT_SOUNDFILE2;
            // The mode is reset to 0 even if the configured mode was valid.
            m_soundmode = Integer.parseInt(KEY_DEFAULT_SOUNDMODE);
        }

    }
    /**
     * サウンドファイルフォルダ
     */
    private static final String SOUND_PATH = "/TEC/sound/";
    /**
     * SDK設定ファイルフォルダ
     */
    private static final String SDK_SETTING_PATH = "/TEC/SDK/";
    /**
     * SDK設定ファイル名
     */
    private static final String SDK_SETTING_FILENAME = "settings.txt";
    /**
     * 「,」
     */
    private static final String COMMA = ",";

    /**
     * 改行
     */
    private static final String NEWLINE = "\n";

    /**
     * [フィールド]前回読取成功したバーコード
     */
    private String preBarcodeData;

    /**
     * 同じバーコードの連続読取状態(0:違う 1:1回目 2:2回目以降)
     */
    private int isSameBarcode;

    /**
     * バーコード読取音データファイルの作成
     *
     * @param file
     * @param name
     * @param context
     */
    private void createBarcodeSoundFile(File file, String name, Context context) {
        InputStream is = null;
        OutputStream os = null;

        try {
            String soundDirPath = mStoragePath + SOUND_PATH;
            File dir = new File(soundDirPath);

            if (!dir.exists()) {

                boolean isCreate = dir.mkdirs();
                // mkdirs may return false if the directory was created at the same moment, so
                // existence is checked again.
                if (!isCreate && !dir.exists()) {
                    Log.error("バーコード読取音デフォルト格納場所のディレクトリがない");
                    return;
                }
            }

            if (context == null) {
                Log.error("コンテキストがnullの時はバーコード読取音ファイルコピーできない");
                return;
            }

            // If the name is not a raw resource, the id is 0 and openRawResource throws. That is
            // caught below, before any output file is created.
            int resourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());

            is = context.getResources().openRawResource(resourceId);
            // An existing file is overwritten.
            os = new FileOutputStream(file);

            byte[] buffer = new byte[1024*4];
            int bytesRead = 0;
            while (-1 != (bytesRead = is.read(buffer))) {
                os.write(buffer, 0, bytesRead);
            }

            is.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != is) {
                    is.close();
                }

                if (null != os) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * バーコード設定ファイル作成
     *
     * @param filePath
     */
    private void createBarcodeSoundSettingFile(String filePath) {

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;

        try {
            //ファイル情報作成
            String writeData = "SoundFile1" + COMMA + "default1.mp3" + NEWLINE
                    + "SoundFile2" + COMMA + "default2.mp3" + NEWLINE
                    + "SoundMode" + COMMA + "0";

            //ファイル出力ストリーム作成
            fos = new FileOutputStream(filePath, true);
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);

            //ファイルに書き込む
            bw.write(writeData);
            bw.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != osw) {
                    osw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != bw) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int startReadBarcode(ReadBarcodeCallback callback, Context context) {

        synchronized (mLock) {

            Log.info("startReadBarcode start");

            if (callback == null) {
                Log.error("パラメータ callbackが無い");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            // Each busy state returns 151 with its own extended code: 1 for barcode reading, 0 for
            // continuous RFID reading, 3 for power adjustment or a mode change.
            if (m_isStopReadBarcode == false) {
                Log.error("既にバーコード継続リード実行中");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 1);
            }

            // 継続リード実行中の場合
            if (RfidProperty.isContinuousReadMode() == true) {
                Log.error("既に継続リード実行中");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
            }

            // 電波出力自動調整実行中の場合
            if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true || modeChangingFlag == true) {
                Log.error("電波出力自動調整連続読取モード中");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 3);
            }

            // UF2200設定ファイルの読み込み
            getReadBarcodeConfig(context);

            // An empty previous value means the first read of a session is treated as a new
            // barcode. isSameBarcode is not reset here, but the first comparison sets it to 0.
            preBarcodeData = "";

            m_isStopReadBarcode = false;
            m_ReadBarcodeCallback = callback; //コールバック

            Log.info("startReadBarcode Timer start");
            // 新タイマー生成
            ContinuousReadBarcode task = new ContinuousReadBarcode();
            task.timer.schedule(task, 1);
            Log.info("startReadBarcode Timer end");

            Log.info("startReadBarcode end");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }
    }

    /**
     * This player is shared by every ContinuousReadBarcode instance.
     */
    MediaPlayer mp = null;
    /**
     * [内部クラス]バーコード読み取り継続処理
     */
    private class ContinuousReadBarcode extends TimerTask {

        // The task's own timer: the run cancels it, so its thread ends with the run.
        private final Timer timer = new Timer();

        @Override
        public void run() {
            timer.cancel();

            Log.info("ContinuousReadBarcode run start");

            // This is the only place the read loop ends. Every result, success or error, schedules
            // a new ContinuousReadBarcode, and the loop stops only when a run finds
            // m_isStopReadBarcode set.
            synchronized (UF2200Device.mLock) {

                // 停止要求が来てたら停止する
                if (m_isStopReadBarcode == true) {
                    Log.info("ContinuousReadBarcode run end");
                    return;
                }
            }

            ReadBarcode(new ReadBarcodeCallback() {
                @Override
                public void onCallback(HashMap<String, String> barcodeData, int resultCode, int resultCodeExtended) {
                    // A read counts as successful only with result 0 and a non-null "Barcode"
                    // entry. Everything else goes to the error path.
                    if (resultCode == 0 && barcodeData != null && barcodeData.get("Barcode") != null) {

                        // Mode 0 always plays sound file 1. Mode 1 plays file 2 only on the first
                        // repeat of the same barcode. Any other mode plays nothing. Example in
                        // mode 1: reads A, A, A, B give sounds 1, 2, 1, 1.
                        if(m_soundmode == 0 || m_soundmode == 1) {

                            if(m_soundmode == 1) {
                                if(barcodeData.get("Barcode").equals(preBarcodeData) == true) {
                                    switch (isSameBarcode) {
                                        case 0:
                                            isSameBarcode = 1;
                                            break;
                                        case 1:
                                            isSameBarcode = 2;
                                            break;
                                        case 2:
                                            isSameBarcode = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    isSameBarcode = 0;
                                }
                            } else {
                                isSameBarcode = 0;
                            }

                            if (isSameBarcode == 1) {
                                startBarcodeReadSound(1);
                            } else {
                                startBarcodeReadSound(0);
                            }
                        }
                        // 今回読み取ったバーコードの値を記憶してコールバックする
                        preBarcodeData = barcodeData.get("Barcode");
                        Log.info("ReadBarcodeコールバック 開始");
                        m_ReadBarcodeCallback.onCallback(barcodeData, resultCode, resultCodeExtended);
                        Log.info("ReadBarcodeコールバック 終了");
                    } else {
                        synchronized (UF2200Device.mLock) {

                            // stopReadBarcode holds mLock while it sets the stop flag and aborts
                            // Bluetooth. So a 112 result seen here after the stop is swallowed
                            // rather than passed to the caller. Any other error still reaches the
                            // callback.
                            if (m_isStopReadBarcode == true && resultCode == TecRfidSuite.OPOS_E_TIMEOUT) {
                                // コールバックしない
                                Log.info("not return callback");

                            } else {
                                // エラーコードコールバック
                                m_ReadBarcodeCallback.onCallback(null, resultCode, resultCodeExtended);
                            }
                        }
                    }

                    // 継続読取のため再度タイマー生成
                    ContinuousReadBarcode task = new ContinuousReadBarcode();
                    task.timer.schedule(task, 1);
                }
            });

            Log.info("ContinuousReadBarcode run end");
        }

        private void startBarcodeReadSound(int type) {
            try{
                // Only one MediaPlayer is kept, so a sound still playing is cut off when the next
                // read arrives.
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
                String filePath;

                switch (type) {
                    case 0:
                        filePath = mStoragePath + SOUND_PATH + m_soundfile1;
                        break;
                    case 1:
                        filePath = mStoragePath + SOUND_PATH + m_soundfile2;
                        break;
                    default:
                        filePath = mStoragePath + SOUND_PATH + m_soundfile1;
                        break;
                }

                mp = new MediaPlayer();
                mp.setDataSource(filePath);
                mp.prepare();

                mp.start();
            } catch(IllegalStateException e){
                e.printStackTrace();
            } catch(FileNotFoundException e){
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * [メソッド]バーコードデータ取得(1回)
     *
     * @param callback バーコード読取コールバック
     */
    public int ReadBarcode(ReadBarcodeCallback callback) {

        Log.info("ReadBarcode start");

        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // バーコード読取用のコマンドを生成する
        String com = CommandGenerator.genStartReadBarcodeCommand();

        // 入力バッファーに格納
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeStartReadBarcode, callback, CommandBean.CallBackType.CallBackTypeStartReadBarcodeCallback, -1);

        // 入力バッファーに追加
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }

        Log.info("ReadBarcode end");
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }


    /**
     * [メソッド]バーコード読み取り停止
     *
     * @param callback
     * @return
     */
    @Override
    public int stopReadBarcode(ReadBarcodeCallback callback) {

        synchronized (UF2200Device.mLock) {
            Log.info("stopReadBarcode start");

            if (callback == null) {
                Log.error("パラメータ callbackが無い");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            // バーコード連続読取モードでない場合
            if (m_isStopReadBarcode == true) {
                Log.error("バーコード連続読取モードではありません");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 1);
            }

            // The flag is set before the abort so that the read callback and the next run both see
            // the stop request.
            m_isStopReadBarcode = true;

            // 入力バッファーをクリアして最後のコマンドを追加する
            inputQueue.clear();

            // ブルートゥース通信を中断する
            if (bluetoothConnection != null) {
                bluetoothConnection.abort();
            }

            // バーコード読取停止用のコマンド生成
            String com = CommandGenerator.genStopReadBarcodeCommand();

            // 入力バッファーに格納
            CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeStopReadBarcode, callback, CommandBean.CallBackType.CallBackTypeStopReadBarcodeCallback, CenterManager.getOptionValue("Timeout"));

            // 入力バッファーに追加
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }

            Log.info("stopReadBarcode end");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }
    }

    @Override
    public int getTriggerSwModeBarcode(final TriggerSwModeCallback callback) {
        // Unlike setTriggerSwModeBarcode, this does not refuse while continuous barcode reading is
        // running.
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        return configurationReadBarcode(false, "GCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                // 対象ビットを抜き出す
                int maskVal = readValue & 0xc0000;

                // ビットシフト
                int moveVal = maskVal >> 18;

                // 00の場合
                int trigVal = moveVal == 0 ? TecRfidSuite.TrigModeTypeNone : moveVal;

                Log.info("コールバック 開始");
                callback.onCallback(trigVal, resultCode, resultCodeExtended);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * isPriority chooses currentExecCommandQueue; otherwise the command joins inputQueue behind
     * earlier commands.
     */
    private int configurationReadBarcode(boolean isPriority, String register, ConfigurationReadListener listener) {

        // コマンド生成
        String com = CommandGenerator.genConfigurationReadCommand(register);

        // 入力バッファーに格納
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeReadConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationRead, CenterManager.getOptionValue("Timeout"));

        // 入力バッファーに追加
        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    @Override
    public int setTriggerSwModeBarcode(final int trigMode, final ResultCallback callback) {

        // 引数の値が正しいかのチェック
        if (trigMode != TecRfidSuite.TrigModeTypeRealtime &&
                trigMode != TecRfidSuite.TrigModeTypeHold &&
                trigMode != TecRfidSuite.TrigModeTypeNone) {
            Log.error("パラメータ trigModeが範囲外");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // The lock covers only this check. Continuous reading could start after the lock is
        // released and before the read below is processed.
        synchronized (UF2200Device.mLock) {

            // バーコード連続読取モードをチェック
            if (m_isStopReadBarcode == false) {
                Log.error("既にバーコード継続リード実行中");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
            }
        }

        // 既存の設定をリードし受け取る
        return configurationReadBarcode(false, "GCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                // If the read fails, no write is attempted and the read's error goes to the
                // callback.
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // 18-19ビットを変更する
                int writeVal = (readValue & (~0xc0000)) | (0xc0000 & (trigMode << 18));

                // ライトコマンド
                configurationWriteBarcode(true, "GCW", writeVal, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    private int configurationWriteBarcode(boolean isPriority, String register, int writeVal, ConfigurationWriteListener listener) {

        // コマンドを生成する
        String com = CommandGenerator.genConfigurationWriteCommand(register, writeVal);

        // 入力バッファーに格納
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationWrite, CenterManager.getOptionValue("Timeout"));

        // 入力バッファーに追加
        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * Fills sdkoptions only when every key from createDefaultHashMap was found in settings.txt. On
     * a missing file, a missing key or a read error, sdkoptions is left unchanged and the result
     * code carries 501.
     */
    @Override
    public int getSdkOptions(HashMap<String,String> sdkoptions) {

        Log.info("getSdkOptions() enter");
        int nRet = 0;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        HashMap<String,String> wksdkoptions = new HashMap<String,String>();

        // パラメータ有効性チェック
        if( sdkoptions == null ){
            Log.error("sdkoptionsがnull");
            Log.info("getSdkOptions() leave");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // 設定ファイル有無
        String filePath = mStoragePath + "/TEC/SDK/" + "settings.txt";
        File file = new File(filePath);
        // Unlike setSdkOptions, a missing file is an error here rather than being created.
        if( !file.exists() ) {
            Log.error("SDK用設定ファイルがない：" + filePath);
            Log.info("getSdkOptions() leave");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_READFILE, 0);
        }

        HashMap<String,String> hm = new HashMap<String,String>();
        createDefaultHashMap(hm);
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis,"UTF-8");
            br = new BufferedReader(isr);
            String line;
            int index = 0;
            String value= "";

            // 設定ファイルの読み取り
            // 1行読み、1項目の判定を繰り返す。
            while (br.ready()) {
                line = br.readLine();
                if (null != line) {
                    for(Map.Entry<String, String> entry : hm.entrySet()){
                        String key = entry.getKey();
                        Log.debug("key  " + key);
                        // A line matches when "key," appears anywhere in it, and the value is
                        // everything after the first occurrence, e.g. "SoundMode,1" gives "1".
                        // When one line holds several keys, HashMap order decides which one wins.
                        // A later line with the same key overwrites the earlier value.
                        if (line.indexOf(key + ",") != -1) {
                            index = line.indexOf(key + ",");
                            index += (key + ",").length();
                            value = line.substring(index);
                            Log.debug("value" + value);
                            wksdkoptions.put(key, value);
                            break;
                        }
                    }
                }
            }

            // まとめて単純な件数チェックだけ実施
            // 中身の有効チェックは受け取り側にまかせる。
            if (hm.size() != wksdkoptions.size() ) {   
                // wksdkoptions only ever holds keys taken from hm, so equal sizes mean each of the
                // three keys was present at least once. Values are not validated here.
                Log.error( "必要使用可能キー数：" + hm.size() + " 使用可能キー指定数：" +wksdkoptions.size() );
                Log.info("getSdkOptions() leave");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_READFILE, 0);
            }

            //　呼び出し元への返却をまとめて実施
            for(Map.Entry<String, String> entry : wksdkoptions.entrySet()){
                // Copied only after the count check passes, so the caller never sees a partial
                // set.
                sdkoptions.put(entry.getKey(), entry.getValue());
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            // An exception while reading also skips the copy, so sdkoptions stays as it was.
            nRet = TecRfidSuite.OPOS_E_READFILE;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            nRet = TecRfidSuite.OPOS_E_READFILE;
        } catch (IOException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            nRet = TecRfidSuite.OPOS_E_READFILE;
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
                if (null != isr) {
                    isr.close();
                }
                if (null != fis) {
                    fis.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        Log.info("getSdkOptions() leave ret:" + nRet);
        return Util.resultCodeSetter(nRet, 0);
    }

    /**
     * Merges sdkoptions into settings.txt and rewrites the whole file. Keys not in
     * createDefaultHashMap are ignored and null values keep the current value. Every I/O failure,
     * including one while closing, returns 502.
     */
    @Override
    public int setSdkOptions(HashMap<String,String> sdkoptions) {

        Log.info("setSdkOptions() enter");
        ArrayList<String> arrayLines = new ArrayList<String>();
        HashMap<String,String> hm = new HashMap<String,String>();

        boolean error = false;

        // パラメータ有効性チェック
        if( sdkoptions == null ){
            Log.error("sdkoptionsがnull");
            Log.info("getSdkOptions() leave");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // 設定ファイル有無
        String filePath = mStoragePath + "/TEC/SDK/" + "settings.txt";
        File file = new File(filePath);

        // hm starts with the defaults, which are overwritten by values found in the file. When the
        // file is absent, the three default lines become the file content.
        createDefaultHashMap(hm);

        // settings.txtが既存でない場合は、デフォルト値で新規作成する。
        if( file.exists() ) {

            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, "UTF-8");
                br = new BufferedReader(isr);
                String line;
                int index = 0;
                String value = "";

                // 設定ファイルの読み取り
                // 1行読み、 1項目の判定を繰り返す。
                while (br.ready()) {
                    // Every line read, whether or not it holds a key, is kept in arrayLines in
                    // file order, so unknown lines are written back unchanged.
                    line = br.readLine();

                    for( Map.Entry<String, String> entry : hm.entrySet() ){
                        String search = entry.getKey() + ",";
                        if (line.indexOf(search) == -1) {
                            continue;
                        }
                        index = line.indexOf(search);
                        index += search.length();
                        value = line.substring(index);
                        Log.debug("value" + value);

                        // 更新のためhmへ保持
                        hm.put( entry.getKey(), value );
                        break;
                    }

                    // ファイル更新のためarrayLinesへ保持
                    arrayLines.add(line);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_WRITEFILE, 0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_WRITEFILE, 0);
            } catch (IOException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_WRITEFILE, 0);
            } finally {
                try {
                    if (null != br) {
                        br.close();
                    }
                    if (null != isr) {
                        isr.close();
                    }
                    if (null != fis) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    error = true;
                }
            }

            if (error) {
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_WRITEFILE, 0);
            }
        }
        else{
            // デフォルト値で生成
            arrayLines.add( "SoundFile1," + hm.get("SoundFile1") );
            arrayLines.add( "SoundFile2," + hm.get("SoundFile2") );
            arrayLines.add( "SoundMode,"  + hm.get("SoundMode") );
        }

        // 指定された値でhmを更新
        for( Map.Entry<String, String> entry : hm.entrySet() ){
            // sdkoptions takes precedence over the file and the defaults, and only the three known
            // keys are looked up.
            String value = sdkoptions.get( entry.getKey() );
            if( value !=null ){
                hm.put( entry.getKey(), value );
                // A key the file lacks gets a line of its own, filled in by the write below.
                if( !TextUtils.join("\n", arrayLines).contains(entry.getKey() + ",") ){
                    arrayLines.add( entry.getKey() + "," );
                }
            }
        }

        // ファイル書き込み
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        OutputStreamWriter osw = null;
        try {
            // FileOutputStream truncates the existing file before writing. A missing TEC/SDK
            // directory makes this throw FileNotFoundException, which returns 502. A failure part
            // way through leaves only the lines already written.
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            for (String line : arrayLines) {
                String newline = line;
                for( Map.Entry<String, String> entry : hm.entrySet() ) {
                    String search = entry.getKey() + ",";
                    if( line.indexOf(search) != -1 ) {
                        // A line containing "key," is replaced by exactly "key,value". Any text
                        // before the key is dropped, and every line holding the same key gets the
                        // same value.
                        newline = search + entry.getValue();
                        break;
                    }
                }
                // Lines end with "\n" regardless of the platform line separator.
                bw.write(newline + "\n");
                bw.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_WRITEFILE, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_WRITEFILE, 0);
        } catch (IOException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_WRITEFILE, 0);
        } finally {
            try {
                if (null != bw) {
                    bw.close();
                }
                if (null != osw) {
                    osw.close();
                }
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                error = true;
            }
        }

        if (error) {
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_WRITEFILE, 0);
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /** settings.txt用のHashMap作成 */
    private void createDefaultHashMap(HashMap<String,String> hm)
    {
        // A null map is ignored.
        if( hm != null ){
            hm.put( "SoundFile1", "default1.mp3");
            hm.put( "SoundFile2", "default2.mp3");
            hm.put( "SoundMode" , "0");
        }
    }


    /****************************************************************************************************************************************
     * UHFリーダライタ設定
     * *******************************************************************************************************************************************/
    /**
     * タグ送受信設定取得(UHF通信速度、Millerサブキャリア)
     * @param callback コールバックインターフェース
     */
    @Override
    public int getTagReadMode(final TagReadModeCallback callback) {

        if(callback == null){
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        return configurationRead(false, "PP1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                // Tag speed is bits 8-10 and the Miller subcarrier is bits 16-17. For example,
                // readValue 0x00020100 gives tagSpeed 1 and millerSubCarrier 2. The callback
                // receives these even when resultCode is non-zero.
                int maskTagSpeedVal = readValue & MASK_TAG_SPEED;
                int moveTagSpeedVal = maskTagSpeedVal >> MOVE_TAG_SPEED;

                int maskMillerSubCarrierVal = readValue & MASK_MILLER_SUBCARRIER;
                int moveMillerSubCarrierVal = maskMillerSubCarrierVal >> MOVE_MILLER_SUBCARRIER;

                Log.info("コールバック 開始");
                callback.onCallback(moveTagSpeedVal, moveMillerSubCarrierVal,resultCode, resultCodeExtended);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * UHF Gen2チューニング パラメータ設定
     * @param tagSpeed タグ通信速度
     * @param millerSubCarrier Millerサブキャリア
     * @param callback コールバックインターフェース
     */
    @Override
    public int setTagReadMode(int tagSpeed, int millerSubCarrier, final ResultCallback callback) {

        if(!checkTagReadMode(tagSpeed)){
            Log.error("tagSpeed is invalid. tagSpeed:" + tagSpeed);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        //パラメータチェック
        if(RfidProperty.getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt()){
            Log.debug("available truncate");
        } else if ((tagSpeed == TecRfidSuite.TagReadSpeedType.LOW_SPEED_TYPE.getInt()) || (tagSpeed == TecRfidSuite.TagReadSpeedType.FM0_MEDIUM_SPEED_TYPE.getInt()) ) {
            Log.error("パラメータ 3or4は誤読防止機能未対応のため指定不可");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
        } else if (tagSpeed > TecRfidSuite.TagReadSpeedType.HIGH_SPEED_TYPE.getInt() ||
                tagSpeed < TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {
            Log.error("パラメータ tagSpeedは0以上2以下");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        if (millerSubCarrier > TecRfidSuite.TagReadMillerType.MILLER8_TYPE.getInt() ||
                millerSubCarrier < TecRfidSuite.TagReadMillerType.MILLER2_TYPE.getInt()) {
            Log.error("パラメータ millerSubCarrierは1以上3以下");
            // Extended code 1 marks millerSubCarrier as the bad parameter, where tagSpeed errors
            // use 0.
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
        }

        // PP1 Read/Write
        return configurationRead( false, "PP1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                if( resultCode !=  0){
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // ビット8-10にタグ通信速度、ビット16-17にMillerサブキャリアを設定
                int confWriteVal = ((readValue & ~MASK_TAG_READMODE) | (MASK_TAG_SPEED & ( tagSpeed << MOVE_TAG_SPEED )) |(MASK_MILLER_SUBCARRIER & ( millerSubCarrier << MOVE_MILLER_SUBCARRIER )));
                // Only bits 8-10 and 16-17 of PP1 are replaced and the rest is kept. For example,
                // readValue 0x12345678 with tagSpeed 2 and millerSubCarrier 3 writes 0x12375278.
                // The masks also drop any input bits beyond those two fields.
                configurationWrite(true, "PP1", confWriteVal, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration( int resultCode, int resultCodeExtended) {

                        if(resultCode == 0 && RfidProperty.getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt()){

                            // After a good write in the truncate state the callback is handed to
                            // setPCWD70. This listener calls it back itself only when setPCWD70
                            // returns non-zero.
                            int nRet = setPCWD70(0, callback);
                            if( nRet != 0){
                                Log.error("setPCWD70 error:" + nRet);
                                if( callback != null ){
                                    Log.info("callback start");
                                    callback.onCallback(nRet, 0);
                                    Log.info("callback end");
                                    return;
                                }
                            }

                        } else {

                            if( callback != null ){
                                Log.info("コールバック 開始");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("コールバック 終了");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * リーダ無線波出力設定
     * @param stage : 0または1
     * @param callback コールバックインターフェース
     */
    @Override
    public int setWaveStrengthStage(int stage, final ResultCallback callback) {

        //パラメータ有効チェック
        if( stage != 0 && stage != 1 ){
            Log.error("パラメータ stagesの設定異常");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // SW0 Read/Write

        return readMemory( false, "SW0", new ReadMemoryListener() {
            @Override
            public void onReadMemory(int readValue, int resultCode, int resultCodeExtended) {

                if( resultCode !=  0){
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                int val =0;
                if( stage == 1){
                    val = 32;
                }
                // Bit 5 (0x20) is the only bit changed: stage 1 sets it and stage 0 clears it.
                // %08X gives eight uppercase hex digits, e.g. 0x1F with stage 1 becomes
                // "0000003F". A negative value is formatted as its 32-bit pattern.
                int confWriteVal = ((readValue & ~0x20) | (0x20 & ( val )));
                String writeStringVal = String.format("%08X", confWriteVal);

                writeMemory(false, "SW0", writeStringVal, new WriteMemoryListener() {
                    @Override
                    public void onWriteMemory( int resultCode, int resultCodeExtended) {

                        if( callback != null ){
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });

    }

    /**
     * Gen2チューニング　インベントリ繰り返し動作設定。
     * @param flag 0、1、2のいずれか
     * @param callback コールバックインターフェース
     */
    @Override
    public int setFlagAB(int flag, final ResultCallback callback) {

        // パラメータ有効チェック
        if (flag != 1 && flag != 2 && flag != 0) {
            Log.error("パラメータ flagが範囲外");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // PI1 Read/Write
        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                if( resultCode !=  0){
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // val is 0x00800000 (bit 23) for flag 1 and 0x10800000 (bits 23 and 28) for flag
                // 2. The mask 0xef7fffff clears both bits first, so flag 0 leaves both cleared,
                // and every other PI1 bit is kept.
                int val =0;
                switch (flag){
                    case 0:
                        break;
                    case 1:
                        val = 0x00800000;
                        break;
                    case 2:
                        val = 0x10800000;
                        break;
                    default:
                        break;
                }

                //PI1 : FLAG AB はビット23とビット28
                int confWriteVal = ((readValue & 0xef7fffff) | (0x10800000 & ( val )));

                configurationWrite(true, "PI1", confWriteVal, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration( int resultCode, int resultCodeExtended) {
                        if( callback != null ){
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });

    }

    /**
     * Gen2チューニング　インベントリ繰り返し動作取得。
     * @param callback コールバックインターフェース
     */
    @Override
    public int getFlagAB(final FlagABCallback callback) {

        //パラメータチェック
        if(callback == null){
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        // PI1 Read
        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                //PI1 : FLAG AB はビット23とビット28
                int val = readValue & 0x10800000;
                // Maps bits 23 and 28 back to 0, 1 or 2. Bit 28 set on its own matches no case, so
                // the raw 0x10000000 (268435456) reaches the callback. The callback is called even
                // when resultCode is non-zero.
                switch (val){
                    case 0:
                        val = 0;
                        break;
                    case 0x00800000:
                        val = 1;
                        break;
                    case 0x10800000:
                        val = 2;
                        break;
                    default:
                        break;
                }

                Log.info("コールバック 開始");
                callback.onCallback(val, resultCode, resultCodeExtended);
                Log.info("コールバック 終了");
            }
        });

    }




    /****************************************************************************************************************************************
     *  UHFリーダライタ設定
     * *******************************************************************************************************************************************/

    /**
     * タグデータ追加属性設定初期化
     */
    @Override
    public void initExtendedEPCSetting() {
        // Resets the four report and duplication fields to 0.
        mPhaseReport = 0;
        mRssiReport = 0;
        mAntennaReport = 0;
        mDuplicationCheck = 0;
    }

    /**
     * 位相オプションバージョンをチェックする
     * @param callback : コールバックインターフェース
     */
    private void checkPhaseVersion(final FirmwareVerCallback callback) {
        // Sets mOldFWVersion from the firmware string and reports the trimmed version. The string
        // is read at fixed positions: model 16-35, region 36-38, version 41-44. A shorter string
        // ends in IndexOutOfBoundsException and result 106.
        getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {

                if (resultCode != 0){
                    // A failure passes a null version along with the original result codes.
                    if (callback != null)
                        callback.onCallback(null, resultCode, resultCodeExtended);
                    return;
                }

                try {
                    String modelName = firmVer.substring(Def.MODEL_NAME_LOCATION, Def.MODEL_NAME_LOCATION + Def.MODEL_NAME_LENGTH).trim();
                    String region = firmVer.substring(Def.REGION_LOCATION, Def.REGION_LOCATION + Def.REGION_LENGHT).trim();
                    String firmWareVer = firmVer.substring(Def.FIRMWARE_VERSION_LOCATION, Def.FIRMWARE_VERSION_LOCATION + Def.FIRMWARE_VERSION_LENGTH).trim();

                    //フラグ設定
                    if (isAvailableUF3000()) {
                        //新FW
                        mOldFWVersion = false;
                        // When isAvailableUF3000() is true, the firmware is treated as new without
                        // checking model or region.
                        callback.onCallback(firmWareVer, 0, 0);
                        return;
                    }

                    // Old firmware is #00A-#00B for UF-2200-HxB in JP4-JP6, and #00A-#00E for
                    // UF-2200 in JP1-JP3. Every other model, region or version counts as new.
                    if (modelName.equals("UF-2200-HxB") && (region.equals("JP4") || region.equals("JP5") || region.equals("JP6"))) {
                        if (firmWareVer.equals("#00A") || firmWareVer.equals("#00B") ) {
                            //旧FW
                            mOldFWVersion = true;
                        } else {
                            //新FW
                            mOldFWVersion = false;
                        }
                    } else if (modelName.equals("UF-2200") && (region.equals("JP1") || region.equals("JP2") || region.equals("JP3"))) {
                        if (firmWareVer.equals("#00A") || firmWareVer.equals("#00B") || firmWareVer.equals("#00C") ||
                                firmWareVer.equals("#00D") || firmWareVer.equals("#00E") ) {
                            //旧FW
                            mOldFWVersion = true;
                        } else {
                            //新FW
                            mOldFWVersion = false;
                        }
                    } else {
                        //新FW
                        mOldFWVersion = false;
                    }
                    callback.onCallback(firmWareVer, 0, 0);

                } catch( IndexOutOfBoundsException e ){
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    if (callback != null) {
                        callback.onCallback(null, TecRfidSuite.OPOS_E_ILLEGAL, 0);
                    }
                }
            }
        });
    }
	
	/**
	 * Validates the three flags, then runs the read-modify-write sequence on its own thread:
	 * version check, PCW, FRC, and SW0 on old firmware only. The result is delivered only through
	 * callback, which may be null.
	 */
	@Override
	public int setReportExtendedEPC(final int phase, final int rssi, final int antenna, final ResultCallback callback) {
		// phase/rssi/antennaは0,1のみ使用可能
		if ((phase != 0 && phase != 1) || (rssi != 0 && rssi != 1) || (antenna != 0 && antenna != 1)) {
			// A bad flag is reported only by this return value; callback is not called.
			Log.error("パラメータ checkedが範囲外");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		} else {
			// 1スレッド
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				executor.execute(new Runnable() {
					public void run() {
						try {
							Log.debug("Start waiting");
							// Holds the single permit shared with getReportExtendedEPC, so only
							// one phase-related sequence talks to the reader at a time. A second
							// caller's executor thread blocks here until the permit is released.
							UF2200Device.this.mPhaseSemaphore.acquire();
							Log.debug("Stop waiting");

							// 旧FWバージョンフラグ初期化
							mOldFWVersion = false;

							// RSSIレポート1(FRC)設定初期化
							mReportFRCrssi = false;

							// RSSIレポート2(SW0)設定初期化
							mReportSW0rssi = false;

							// バージョンチェック
							checkPhaseVersion(new FirmwareVerCallback() {
								@Override
								public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {
									// Every end of this callback chain, success or error, must
									// release the permit exactly once. A path that ends without
									// releasing leaves every later set or get call blocked in
									// acquire.
									if (resultCode != 0) {
										// コールバック エラー
										Log.error("getFirmwareVerコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
										if (callback != null) {
											Log.info("コールバック 開始");
											callback.onCallback(resultCode, resultCodeExtended);
											Log.info("コールバック 終了");
										}

										// セマフォを開放
										UF2200Device.this.mPhaseSemaphore.release();
									} else {
										// 旧FWバージョンで位相レポートを有効にしようとしている場合エラーコールバック
										if (phase == 1 && mOldFWVersion) {
											// Only enabling phase is refused on old firmware, with
											// 156. Phase 0 continues normally.
											Log.error("対応されていないFWバージョンのリーダで機能を実行しています。FWバージョン:" + firmVer);
											if (callback != null) {
												Log.info("コールバック 開始");
												callback.onCallback(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
												Log.info("コールバック 終了");
											}

											// セマフォを開放
											mPhaseSemaphore.release();
										} else {
											/*
											 * コンフィグレーション設定
											 * 取得するレジスタ：PCW
											 */
											configurationRead(false, "PCW", new ConfigurationReadListener() {
												@Override
												public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
													// On success, PCW bits 0x013D0000 (the complement of
													// 0xfec2ffff) are cleared and refilled. Phase on
													// sets 0x012D0000 (19726336) and antenna on sets
													// 0x00100000 (1048576). With both on, exactly the
													// cleared bits come back. All other PCW bits are
													// kept from readValue.
													if (resultCode != 0) {
														// コールバック エラー
														Log.error("onReadConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
														if (callback != null) {
															Log.info("コールバック 開始");
															callback.onCallback(resultCode, resultCodeExtended);
															Log.info("コールバック 終了");
														}

														// セマフォを開放
														UF2200Device.this.mPhaseSemaphore.release();
													} else {
														// レジスタ設定値変換（位相値）
														int writePhaseVal = phase == 1 ? Def.REGISTER_PHASE_BIT : 0;
														// レジスタ設定値変換（アンテナ番号値）
														int writeAntennaVal = antenna == 1 ? Def.REGISTER_D20 : 0;
														// 位相・アンテナ番号のビットをクリアして設定値を反映
														int confWriteVal = (readValue & 0xfec2ffff) | writePhaseVal | writeAntennaVal;

														// コンフィグレーション設定
														// 書き込むレジスタ：PCW
														configurationWrite(true, "PCW", confWriteVal, new ConfigurationWriteListener() {
															@Override
															public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
																if (resultCode != 0) {
																	// コールバック エラー
																	Log.error("onWriteConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																	if (callback != null) {
																		Log.info("コールバック 開始");
																		callback.onCallback(resultCode, resultCodeExtended);
																		Log.info("コールバック 終了");
																	}

																	// セマフォを開放
																	UF2200Device.this.mPhaseSemaphore.release();
																} else {
																	// 位相とアンテナ番号の設定を変数に保存
																	mPhaseReport = phase;
																	// These fields are updated before the FRC step. They
																	// keep the new values even if the FRC or SW0 step
																	// later fails.
																	mAntennaReport = antenna;

																	/*
																	 * コンフィグレーション設定
																	 * 取得するレジスタ：FRC
																	 */
																	configurationRead(false, "FRC", new ConfigurationReadListener() {
																		@Override
																		public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
																			// Only bit 0 of FRC changes. For example, readValue
																			// 0x6 with rssi 1 writes 0x7, and with rssi 0 writes
																			// 0x6.
																			if (resultCode != 0) {
																				// コールバック エラー
																				Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																				if (callback != null) {
																					Log.info("コールバック 開始");
																					callback.onCallback(resultCode, resultCodeExtended);
																					Log.info("コールバック 終了");
																				}

																				// セマフォを開放
																				UF2200Device.this.mPhaseSemaphore.release();
																			} else {
																				// レジスタ設定値変換（RSSIレポート値）
																				int writeVal = rssi == 1 ? 1 : 0;
																				// RSSIのビットをクリアして設定値を反映
																				int confWriteVal = (readValue & ~1) | writeVal;

																				// コンフィグレーション設定
																				// 書き込むレジスタ：FRC
																				configurationWrite(true, "FRC", confWriteVal, new ConfigurationWriteListener() {
																					@Override
																					public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
																						if (resultCode != 0) {
																							// コールバック エラー
																							Log.error("onWriteConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																							if (callback != null) {
																								Log.info("コールバック 開始");
																								callback.onCallback(resultCode, resultCodeExtended);
																								Log.info("コールバック 終了");
																							}

																							// セマフォを開放
																							UF2200Device.this.mPhaseSemaphore.release();
																						} else {
																							// FRCのRSSIレポート設定を保存
																							mReportFRCrssi = rssi == 1;

																							// 旧FWバージョンの場合はSW0にも設定
																							if (mOldFWVersion) {
																								// Old firmware keeps a second RSSI switch in bit 1
																								// of SW0 memory. mRssiReport becomes 1 only when
																								// both this bit and FRC bit 0 are on.
																								readMemory(false, "SW0", new ReadMemoryListener() {

																									@Override
																									public void onReadMemory(int readValue, int resultCode, int resultCodeExtended) {
																										// Only bit 1 changes, and writeMemory takes the
																										// value as 8 upper-case hex digits. For example,
																										// readValue 0x5 with rssi 1 gives 0x7, sent as
																										// "00000007".
																										if (resultCode != 0) {
																											// コールバック エラー
																											Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																											if (callback != null) {
																												Log.info("コールバック 開始");
																												callback.onCallback(resultCode, resultCodeExtended);
																												Log.info("コールバック 終了");
																											}
																											// セマフォを開放
																											UF2200Device.this.mPhaseSemaphore.release();
																										} else {
                                                                                                            // レジスタ設定値変換（RSSIレポート値）
                                                                                                            int val = rssi == 1 ? 2 : 0;
                                                                                                            // RSSIのビットをクリアして設定値を反映
                                                                                                            int confWriteVal = (readValue & ~2) | val;
                                                                                                            // String型に変換（8桁）
                                                                                                            String writeStringVal = String.format("%08X",confWriteVal);
                                                                                                            writeMemory(false,"SW0", writeStringVal, new WriteMemoryListener() {
                                                                                                                @Override
                                                                                                                public void onWriteMemory(int resultCode, int resultCodeExtended) {
                                                                                                                    if (resultCode != 0) {
                                                                                                                        Log.error("onWriteConfiguration resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                                                                                    } else {
                                                                                                                        // mReportSW0rssi and mRssiReport are updated only
                                                                                                                        // after a successful SW0 write.
                                                                                                                        mReportSW0rssi = rssi == 1;

																														// RSSI設定
																														mRssiReport = (mReportFRCrssi && mReportSW0rssi) ? 1 : 0;

																														Log.debug("位相レポート設定=" + mPhaseReport + " アンテナ番号レポート設定=" + mAntennaReport + " AGCレポート設定=" + mRssiReport);
																													}
																													// コールバック
																													if (callback != null) {
																														Log.info("コールバック 開始");
																														callback.onCallback(resultCode, resultCodeExtended);
																														Log.info("コールバック 終了");
																													}

																													// セマフォを開放
																													UF2200Device.this.mPhaseSemaphore.release();
																												}
																											});
																										}
																									}
																								});
																							} else {
																								// RSSI設定
																								mRssiReport = mReportFRCrssi ? 1 : 0;

																								Log.debug("位相レポート設定=" + mPhaseReport + " アンテナ番号レポート設定=" + mAntennaReport + " AGCレポート設定=" + mRssiReport);

																								// コールバック 正常
																								if (callback != null) {
																									Log.info("コールバック 開始");
																									callback.onCallback(0, 0);
																									Log.info("コールバック 終了");
																								}

																								// セマフォを開放
																								UF2200Device.this.mPhaseSemaphore.release();
																							}
																						}
																					}
																				});

																			}
																		}
																	});
																}
															}
														});
													}
												}
											});
										}
									}
								}
							});
						} catch (InterruptedException e) {
							// The permit was not acquired on this path, so nothing is released
							// here.
							e.printStackTrace();
							Log.error(e.getMessage());
							// コールバック
							if (callback != null) {
								Log.info("コールバック 開始");
								callback.onCallback(TecRfidSuite.OPOS_E_ILLEGAL, 0); // セマフォエラー
								Log.info("コールバック 終了");
							}
						}
					}
				});

				// シャットダウン
				executor.shutdown();

			} catch (RejectedExecutionException e) {
				// The executor is new and not yet shut down when execute is called. Code 106 is
				// returned directly, not through Util.resultCodeSetter.
				e.printStackTrace();
				Log.error(e.getMessage());
				return TecRfidSuite.OPOS_E_ILLEGAL;
			}
		}
		// 0 means only that the task was queued. The outcome arrives later through callback.
		return 0;
	}

	/**
	 * Reads phase, antenna and RSSI report settings from the reader on its own thread. The
	 * callback is required because it is the only way the values are returned. On any error it
	 * receives 0, 0, 0 with the error codes.
	 */
	@Override
	public int getReportExtendedEPC(final ExtendedEPCCallback callback) {
		if (callback == null) {
			// パラメータ エラー
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
		} else {
			// 1スレッド
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				executor.execute(new Runnable() {
					public void run() {
						try {
							Log.debug("Start waiting");
							UF2200Device.this.mPhaseSemaphore.acquire();
							Log.debug("Stop waiting");

							// 旧FWバージョンフラグ初期化
							mOldFWVersion = false;

							// RSSIレポート1(FRC)設定初期化
							mReportFRCrssi = false;

							// RSSIレポート2(SW0)設定初期化
							mReportSW0rssi = false;

							// バージョンチェック
							checkPhaseVersion(new FirmwareVerCallback() {
								@Override
								public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {
									if (resultCode != 0) {
										// コールバック エラー
										Log.error("getFirmwareVerコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
										if (callback != null) {
											Log.info("コールバック 開始");
											callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);

											Log.info("コールバック 終了");
										}

										// セマフォを開放
										UF2200Device.this.mPhaseSemaphore.release();
									} else {
										/*
										 * 成功であれば、コンフィグレーション設定
										 * 取得するレジスタ：PCW
										 */
										configurationRead(false, "PCW", new ConfigurationReadListener() {
											@Override
											public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
												if (resultCode != 0) {
													// コールバック エラー
													Log.error("onReadConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
													if (callback != null) {
														Log.info("コールバック 開始");
														callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
														Log.info("コールバック 終了");
													}

													// セマフォを開放
													UF2200Device.this.mPhaseSemaphore.release();
												} else {
													// 位相レポート(ビット変換)
													int internalPhaseReport = (readValue & Def.REGISTER_PHASE_BIT);
													// Phase reports 1 only when all of 0x012D0000 is
													// set. A PCW with only some of those bits reports 0,
													// matching the pattern setReportExtendedEPC writes.
													if (internalPhaseReport == Def.REGISTER_PHASE_BIT) {
														mPhaseReport = 1;
													} else {
														mPhaseReport = 0;
													}

													// アンテナ番号レポート(ビット変換)
													int internalAntennaReport = (readValue & Def.REGISTER_D20);
													// Antenna reports 1 exactly when bit 0x00100000 is
													// set.
													if (internalAntennaReport == Def.REGISTER_D20) {
														mAntennaReport = 1;
													} else {
														mAntennaReport = 0;
													}

													/*
													 * コンフィグレーション設定
													 * 取得するレジスタ：FRC
													 */
													configurationRead(false, "FRC", new ConfigurationReadListener() {
														@Override
														public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
															// callback cannot be null here because null is
															// rejected before the task is queued, so it is
															// called without a check.
															if (resultCode != 0) {
																// コールバック エラー
																Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																Log.info("コールバック 開始");
																callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);

																Log.info("コールバック 終了");

																// セマフォを開放
																UF2200Device.this.mPhaseSemaphore.release();
															} else {
																// RSSIレポート設定
																mReportFRCrssi = (readValue & 1) == 1;

																// 旧FWバージョンの場合はSW0の設定も取得
																if (mOldFWVersion) {
																	// On old firmware RSSI reads as 1 only when FRC bit
																	// 0 and SW0 bit 1 (value 2) are both set. For
																	// example, FRC on with SW0 off reports 0.
																	readMemory(false, "SW0", new ReadMemoryListener() {

																		@Override
																		public void onReadMemory(int readValue, int resultCode, int resultCodeExtended) {
																			if (resultCode != 0) {
																				// コールバック エラー
																				Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																				Log.info("コールバック 開始");
																				callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);

																				Log.info("コールバック 終了");
																				// セマフォを開放
																				UF2200Device.this.mPhaseSemaphore.release();
																			} else {
																				// SW0のRSSIレポート設定取得
																				mReportSW0rssi = (readValue & 2) == 2;

																				// RSSI設定
																				mRssiReport = (mReportFRCrssi && mReportSW0rssi) ? 1 : 0;

																				Log.debug("位相レポート設定=" + mPhaseReport + " アンテナ番号レポート設定=" + mAntennaReport + " AGCレポート設定=" + mRssiReport);

																				if (callback != null) {
																					Log.info("コールバック 開始");
																					callback.onCallback(mPhaseReport, mRssiReport, mAntennaReport, 0, 0);
																					Log.info("コールバック 終了");
																				}

																				// セマフォを開放
																				UF2200Device.this.mPhaseSemaphore.release();
																			}
																		}
																	});
																} else {
																	// RSSI設定
																	mRssiReport = mReportFRCrssi ? 1 : 0;
																	Log.debug("位相レポート設定=" + mPhaseReport + " アンテナ番号レポート設定=" + mAntennaReport + " AGCレポート設定=" + mRssiReport);

																	if (callback != null) {
																		Log.info("コールバック 開始");
																		callback.onCallback(mPhaseReport, mRssiReport, mAntennaReport, 0, 0);
																		Log.info("コールバック 終了");
																	}

																	// セマフォを開放
																	UF2200Device.this.mPhaseSemaphore.release();
																}
															}
														}
													});
												}
											}
										});
									}
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
							Log.error(e.getMessage());
							Log.info("コールバック 開始");
							// The permit was not acquired, so it is not released; code 106 reports
							// the interrupted wait.
							callback.onCallback(0, 0, 0, TecRfidSuite.OPOS_E_ILLEGAL, 0); // セマフォエラー
							Log.info("コールバック 終了");
						}
					}
				});

				// シャットダウン
				executor.shutdown();

			} catch (RejectedExecutionException e) {
				e.printStackTrace();
				Log.error(e.getMessage());
				return TecRfidSuite.OPOS_E_ILLEGAL;
			}
		}
		return 0;
	}

    /**
     * アンテナ重複チェック設定
     *
     * @param checked  0:重複チェックしない 1：重複チェックする
     * @param callback 結果コールバック
     * @return 結果コード
     */
    @Override
    public int setAntennaDuplicateCheck(final int checked, final ResultCallback callback) {
        if (checked != 0 && checked != 1) {
            Log.error("パラメータ checkedが範囲外");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // A fresh single-thread executor runs the blocking acquire off the caller's thread. The
        // method returns 0 before the device result is known, and the result arrives only through
        // callback.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.debug("Start waiting");
                        mPhaseSemaphore.acquire();
                        Log.debug("Stop waiting");

                        // The write below is built from this read value, so the read must finish
                        // first. Otherwise other PCW bits could be lost.
                        int ret = configurationRead(false, "PCW", new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                                // コンフィグ値が不正の場合は、コールバックしエラー終了
                                if (resultCode != 0) {
                                    Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                    if (null != callback) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("コールバック 終了");
                                    }
                                    mPhaseSemaphore.release();
                                } else {

                                    // D22(アンテナ重複チェック)の値を決める
                                    int writeVal = (checked == 1) ? Def.REGISTER_D22 : 0;

                                    // D22以外の値は変えずに書き戻すように作成
                                    int confWriteVal = (readValue & ~Def.REGISTER_D22) | writeVal;

                                    // Only D22 is replaced and all other bits are kept. For
                                    // example, readValue 0x00400001 with checked 0 gives
                                    // 0x00000001, and readValue 0x00000001 with checked 1 gives
                                    // 0x00400001.
                                    configurationWrite(true, "PCW", confWriteVal, new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {

                                            // On failure mDuplicationCheck keeps its previous
                                            // value, but the callback still receives the error
                                            // code.
                                            if (resultCode != 0) {
                                                // アンテナ重複チェック設定が失敗
                                                Log.error("onWriteConfiguration resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                            } else {
                                                // アンテナ重複チェック設定が成功
                                                mDuplicationCheck = checked;
                                                Log.debug("アンテナ重複チェック設定=" + mDuplicationCheck);
                                            }

                                            if (null != callback) {
                                                Log.info("コールバック 開始");
                                                callback.onCallback(resultCode, resultCodeExtended);
                                                Log.info("コールバック 終了");
                                            }
                                            // The permit is released after the callback returns,
                                            // so a queued get or set cannot start while the
                                            // callback is still running.
                                            mPhaseSemaphore.release();
                                        }
                                    });
                                }
                            }
                        });
                        if (0 != ret) {
                            if (null != callback) {
                                Log.info("コールバック 開始");
                                callback.onCallback(ret, 0);
                                Log.info("コールバック 終了");
                            }
                            mPhaseSemaphore.release();
                        }
                    } catch (InterruptedException e) {
                        // The permit was never acquired on this path, so there is nothing to
                        // release here.
                        e.printStackTrace();
                        Log.error(e.getMessage());

                        if (null != callback) {
                            Log.info("コールバック 開始");
                            callback.onCallback(TecRfidSuite.OPOS_E_ILLEGAL, 0);
                            Log.info("コールバック 終了");
                        }
                    }
                }
            });
            // shutdown lets the single thread end once the task finishes. It does not cancel the
            // task.
            executor.shutdown();
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return TecRfidSuite.OPOS_E_ILLEGAL;
        }
        return 0;
    }

    /**
     * アンテナ重複チェック取得
     *
     * @param callback コールバック
     * @return 結果コード
     */
    @Override
    public int getAntennaDuplicateCheck(final AntennaDuplicateCheckCallback callback) {
        // A callback is required here because the result is only delivered through it.
        if (null == callback) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        Log.debug("Start waiting");
                        mPhaseSemaphore.acquire();
                        Log.debug("Stop waiting");

                        int ret = configurationRead(false, "PCW", new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                                if (resultCode == 0) {
                                    // Gives 1 when D22 is set. For example, 0x00400000 gives 1 and
                                    // 0x003FFFFF gives 0.
                                    int checked = ((readValue & Def.REGISTER_D22) == Def.REGISTER_D22) ? 1 : 0;
                                    mDuplicationCheck = checked;
                                    Log.debug("アンテナ重複チェック設定=" + mDuplicationCheck);
                                    Log.info("コールバック 開始");
                                    callback.onCallback(mDuplicationCheck, resultCode, resultCodeExtended);
                                    Log.info("コールバック 終了");
                                } else {
                                    // コンフィグ値が不正の場合は、コールバックしエラー終了
                                    Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                    Log.info("コールバック 開始");
                                    // On read failure the callback reports 0 for the setting and
                                    // mDuplicationCheck is left unchanged.
                                    callback.onCallback(0, resultCode, resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                                mPhaseSemaphore.release();
                            }
                        });
                        if (0 != ret) {
                            Log.info("コールバック 開始");
                            callback.onCallback(0, ret, 0);
                            Log.info("コールバック 終了");
                            mPhaseSemaphore.release();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.error(e.getMessage());
                        Log.info("コールバック 開始");
                        callback.onCallback(0, TecRfidSuite.OPOS_E_ILLEGAL, 0);
                        Log.info("コールバック 終了");
                    }
                }
            });
            executor.shutdown();
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return TecRfidSuite.OPOS_E_ILLEGAL;
        }
        return 0;
    }

    //---------------------------------------------------------
    //誤読防止設設定関数
    //---------------------------------------------------------
    private int readValPCW = 0;

    // 誤読防止設定設定取得関数
    @Override
    public int getMisreadingPreventionSettings(MisreadingPreventionSettingsCallback callback) {
        if (null == callback) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        // Reset before the read. The nested PP1 listener takes its D7-0 from this call's PCW value.
        readValPCW = 0;
        return configurationRead(false, "PCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                if (resultCode != 0) {
                    // コンフィグ値が不正の場合は、コールバックしエラー終了
                    Log.info("コールバック 開始");
                    callback.onCallback(0, resultCode, resultCodeExtended);
                    Log.info("コールバック 終了");
                    return;
                } else {
                    Log.debug("PCWの内容:=0x" + Integer.toHexString(readValue));
                    readValPCW = readValue;
                    // PCW D7-0 of 0 means setting number 0, so PP1 is not read at all.
                    int pcwD70 = readValPCW & 0xFF;
                    Log.debug("pcwD70    =0x" + Integer.toHexString(pcwD70));
                    if (0 == pcwD70) {
                        // D7-0が0の場合、誤読防止設定番号=0を返す
                        Log.debug("D7-0が0の場合、読取識別番号=0で終了");
                        Log.info("コールバック 開始");
                        callback.onCallback(0, 0, 0);
                        Log.info("コールバック 終了");
                        return;
                    }
                }
                configurationRead(false, "PP1", new ConfigurationReadListener() {
                    @Override
                    public void onReadConfiguration(int readValPP1, int resultCode, int resultCodeExtended) {
                        if (resultCode != 0) {
                            // コンフィグ値が不正の場合は、コールバックしエラー終了
                            Log.info("コールバック 開始");
                            callback.onCallback(0, resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                            return;
                        }
                        Log.debug("readValPP1=0x" + Integer.toHexString(readValPP1));
                        // 取得したPCW D7-0とPP1の値を照らし合わせて読取識別番号を取得する
                        int pcwD70 = readValue & 0xFF;
                        // A negative id means the PP1 and D7-0 pair matches no table entry. That
                        // case is reported as 106.
                        int id = Util.getIdFromMisreadingPreventionSettingsTable(readValPP1, pcwD70);
                        if (id < 0) {
                            Log.info("コールバック 開始 resulcode = 106");
                            callback.onCallback(0, TecRfidSuite.OPOS_E_ILLEGAL, 0);
                            Log.info("コールバック 終了");
                        } else {
                            Log.info("コールバック 開始 id = " + id);
                            callback.onCallback(id, 0, 0);
                            Log.info("コールバック 終了");
                        }
                    }
                });

            }
        });
    }

    @Override
    public int setMisreadingPreventionSettings(int id, final ResultCallback callback) {
        Log.debug("setMisreadingPreventionSettings enter id=" + id);
        // An id with no table entry returns 153 at once, and no configuration access is made.
        // The table entry is this call's own, so a later call cannot change what its write
        // listeners read from the keys "PCWD70" and "PP1".
        final HashMap<String, Integer> mapWriteValue = Util.getMisreadingPreventionSettingsTableValue(id);
        if (null == mapWriteValue) {
            Log.error("パラメータ 読取識別番号不正:" + id);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        return configurationRead(false, "PCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                if (resultCode != 0) {
                    if (null != callback) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                } else {
                    Log.debug("読み込んだPCWの値：0x" + Integer.toHexString(readValue));
                    // PCW D7-0以外の値は変えずにPCW D7-0だけ変更して書き戻す値を作成
                    int writePCWValue = readValue & 0xFFFFFF00;
                    int fPCWD70Value = mapWriteValue.get("PCWD70");
                    Log.debug("取得したPCWD7-0の値：0x" + fPCWD70Value);
                    writePCWValue |= fPCWD70Value;
                    Log.debug("作成したPCWの値：0x" + Integer.toHexString(writePCWValue));
                    // PCW D7-0以外のD31-D8の値は変えずにD7-0部分だけテーブルの値で置き換えて書き込む
                    int ret = configurationWrite(true, "PCW", writePCWValue, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                            if (resultCode != 0) {
                                if (null != callback) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(resultCode, resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                            } else {
                                // When D7-0 is 0, PP1 is left as it is. This matches the get path,
                                // which reports 0 without reading PP1.
                                if (0 == fPCWD70Value) {
                                    // D7-0が0なのでPP1は書き込まずに正常終了
                                    Log.info("PCWD7-0が0なのでPP1レジスタは書き込まずに終了");
                                    if (null != callback) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("コールバック 終了");
                                    }
                                } else {
                                    // PCW has already been written at this point. If this PP1
                                    // write fails, the new PCW D7-0 stays in place, and the
                                    // callback gets the PP1 result.
                                    int nRet = configurationWrite(true, "PP1", mapWriteValue.get("PP1"), new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                            if (null != callback) {
                                                Log.info("コールバック 開始");
                                                callback.onCallback(resultCode, resultCodeExtended);
                                                Log.info("コールバック 終了");
                                            }
                                        }
                                    });
                                    if (0 != nRet && null != callback) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback(nRet, 0);
                                        Log.info("コールバック 終了");
                                    }
                                }
                            }
                        }
                    });
                    if (0 != ret && null != callback) {
                        Log.info("コールバック 開始");
                        callback.onCallback(ret, 0);
                        Log.info("コールバック 終了");
                    }
                }
            }
        });
    }

    /**
     * Holds the last write result seen by setPCWD70 or its listener, and that method returns it.
     */
    private int setPCWD70ResultCode = 0;

    private int setPCWD70(int value, final ResultCallback callback) {
        Log.debug("setPCWD70 enter value:" + value);
        // The value replaces the low byte of PCW, so it must be between 0 and 255.
        if ((0 > value) || (255 < value)) {
            Log.error("setPCWD70 引数不正:" + value);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }
        int nRet =  configurationRead(false, "PCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                Log.debug("onReadConfiguration enter");
                if (resultCode != 0) {
                    Log.error("configurationReadがエラー終了 resultCode:" + resultCode);
                    // コンフィグ値が不正の場合は、コールバックしエラー終了
                    if (null != callback) {
                        Log.info("callback start");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("callback end");
                    }
                } else {
                    Log.debug("readValue：0x" + Integer.toHexString(readValue));
                    // Keeps D31-D8 and replaces D7-0. For example, readValue 0xABCDEF12 with value
                    // 0x34 gives 0xABCDEF34.
                    int newPCW = readValue & 0xFFFFFF00;
                    newPCW |= value;
                    Log.debug("newPCW   ：0x" + Integer.toHexString(newPCW));
                    int nRet = configurationWrite(true, "PCW", newPCW, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                            Log.debug("onWriteConfiguration enter");
                            setPCWD70ResultCode = resultCode;
                            if (null != callback) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("callback end");
                            }
                        }
                    });
                    // A nonzero return from configurationWrite is reported to the callback here
                    // with an extended code of 0.
                    if (0 != nRet) {
                        setPCWD70ResultCode = nRet;
                        if (null != callback) {
                            Log.info("callback start");
                            callback.onCallback(nRet, 0);
                            Log.info("callback end");
                        }
                    }
                }
            }
        });
        // The returned value is this call's configurationRead result; the write's result reaches
        // the callback, so an earlier call's failure is not returned again.
        setPCWD70ResultCode = nRet;
        Log.debug("setPCWD70 leave ret:" + setPCWD70ResultCode);
        return setPCWD70ResultCode;
    }


    //---------------------------------------------------------
    //電波出力自動調整連続読取モード設定関数
    //---------------------------------------------------------
    //
    // @brief 連続読み取モード開始(電波出力自動調整あり)
    // @param timeout タイムアウト時間(-1でタイムアウト無し指定)
    // @param callback 結果コールバック
    // @param dataEvent データイベントハンドラ
    // @param errorEvent エラーイベントハンドラ
    // @retval 结果代码
    //
    @Override
    public int startPowerAutomaticAdjustmentContinuousReadMode(int timeout, ResultCallback callback, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
        Log.info("startPowerAutomaticAdjustmentContinuousReadMode start");
        // バーコード関係、連続読み取り状態のチェック
        if (false == m_isStopReadBarcode) {  // 連続読み取りの有無のチェック
            Log.error("既にバーコード継続リード実行中");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 1);
        }

        // タイムアウト時間( -1 or 6秒以上, 10分以内 )をチェックする
        if ((timeout != -1) && ((timeout < Def.COMMUNI_MIN_TIMEOUT) || (timeout > Def.COMMUNI_MAX_TIMEOUT))) {
            Log.error("タイムアウトのパラメータ異常 = " + timeout);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
        }

        // Once the arguments pass, the method returns 0. A conflicting mode is reported only
        // through callback, so callers must check the callback code.
        synchronized (mLock) {
            if (RfidProperty.isContinuousReadMode() == true) {
                Log.error("継続リード中");
                if (null != callback) {
                    callback.onCallback(TecRfidSuite.OPOS_E_RUNNING, 0);
                }
            } else if (false == m_isStopReadBarcode) {  // 連続読み取りの有無のチェック
                Log.error("既にバーコード継続リード実行中");
                if (null != callback) {
                    callback.onCallback(TecRfidSuite.OPOS_E_RUNNING, 1);
                }
            } else if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true || modeChangingFlag == true) {
                Log.error("電波出力自動調整連続読取モード中");
                if (null != callback) {
                    callback.onCallback(TecRfidSuite.OPOS_E_RUNNING, 3);
                }
            } else {

                // Set before the asynchronous version check so that a second start made while the
                // check is pending is refused with 151/3. It is cleared first in the callback, on
                // both success and failure.
                modeChangingFlag = true;
                isPowerAutomaticAdjustmentModeVersion(new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        modeChangingFlag = false;
                        if (resultCode != 0) {
                            if (null != callback) {
                                callback.onCallback(resultCode, resultCodeExtended);
                            }
                        } else {

                            // The caller is told of success before the read state is set up. The
                            // setup then clears the stop request and duplicate buffer, keeps
                            // dataEvent, sets the mode flag, and starts the timeout task after 1
                            // ms.
                            if (null != callback) {
                                callback.onCallback(0, 0);
                            }
                            stopReqFlg = false;
                            // 重複データバッファクリア
                            twiceDuplicateBuffar.clear();
                            // データイベントハンドラを保持する
                            dataEventHandler = dataEvent;

                            RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(true);

                            // タイムアウト管理スレッド生成
                            ContinuousReadTask task = new ContinuousReadTask(timeout, null, null, errorEvent);
                            task.timer.schedule(task, 1);
                        }
                    }
                });
            }
            Log.info("startPowerAutomaticAdjustmentContinuousReadMode end");
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    @Override
    public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback callback) {
        synchronized (mLock) {
            Log.info("stopPowerAutomaticAdjustmentContinuousReadMode start");
            // A second stop while one is pending is refused with 106/3. The callback must not be
            // null here.
            if (stopReqFlg) {
                Log.error("電波出力自動調整連続読取モード停止中です");
                callback.onCallback(TecRfidSuite.OPOS_E_ILLEGAL, 3);
            } else {
                // This only records the request and stores the callback. Nothing in this method
                // invokes stopCallback.
                stopReqFlg = true;

                // 停止イベントをキャッシュする.
                stopCallback = callback;
            }
            Log.info("stopPowerAutomaticAdjustmentContinuousReadMode end");
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    @Override
    public int changeContinuousReadMode(int readMode, ResultCallback callback) {
        synchronized (mLock) {
            Log.info("changeContinuousReadMode start readMode=" + readMode);
            // A mode change is refused when neither continuous mode is active or when a stop is
            // pending. The callback is used without a null check on these paths, so it must not be
            // null.
            if ((RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == false && RfidProperty.isContinuousReadMode() == false) || stopReqFlg) {
                Log.error("連続読取モード中でないと変更できません");
                callback.onCallback(TecRfidSuite.OPOS_E_ILLEGAL, 4);
            } else if (readMode == 1) { //電波出力自動調整連続読取モード
                // The two mode flags are swapped only after the version check succeeds. If it
                // fails, the current mode stays.
                modeChangingFlag = true;
                isPowerAutomaticAdjustmentModeVersion(new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        modeChangingFlag = false;
                        if (resultCode != 0) {
                            if (null != callback) {
                                callback.onCallback(resultCode, resultCodeExtended);
                            }
                        } else {
                            callback.onCallback(0, 0);
                            RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(true);
                            RfidProperty.setContinuousReadMode(false);
                        }
                    }
                });
            } else {
                // Any readMode other than 1 switches to plain continuous read mode with no device
                // check.
                RfidProperty.setContinuousReadMode(true);
                RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(false);
                callback.onCallback(0, 0);
            }
            Log.info("changeContinuousReadMode end");
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * ファームウェアバージョンが出力自動調整モードに対応しているか判定する
     * 旧バージョンの場合は156、対応している場合は0をコールバックで返す
     */
    private void isPowerAutomaticAdjustmentModeVersion(final ResultCallback callback) {
        getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {

                // A failed version read passes its codes straight to the callback, and the version
                // string is not parsed.
                if (0 != resultCode) {
                    if(null != callback) {
                        callback.onCallback(resultCode, resultCodeExtended);
                    }
                    return;
                }

                try {
                    // バージョン文字列からモデル名・仕向け・FWバージョンを切り出す
                    String modelName = firmVer.substring(Def.MODEL_NAME_LOCATION, Def.MODEL_NAME_LOCATION + Def.MODEL_NAME_LENGTH).trim();
                    String region = firmVer.substring(Def.REGION_LOCATION, Def.REGION_LOCATION + Def.REGION_LENGHT).trim();
                    String firmWareVer = firmVer.substring(Def.FIRMWARE_VERSION_LOCATION, Def.FIRMWARE_VERSION_LOCATION + Def.FIRMWARE_VERSION_LENGTH).trim();

                    // When isAvailableUF3000 is true, the version check is skipped and 0 is
                    // reported.
                    if(isAvailableUF3000()) {
                        callback.onCallback(0, 0);
                        return;
                    }

                    boolean oldFWVersion;
                    // Only these model, region and firmware combinations count as old firmware and
                    // get 156. Any other string that parses is treated as supported.
                    if (modelName.equals("UF-2200-HxB")
                            && (region.equals("JP4") || region.equals("JP5") || region.equals("JP6"))
                            && (firmWareVer.equals("#00A") || firmWareVer.equals("#00B"))) {
                        oldFWVersion = true;
                    } else if (modelName.equals("UF-2200")
                            && (region.equals("JP1") || region.equals("JP2") || region.equals("JP3"))
                            && (firmWareVer.equals("#00A") || firmWareVer.equals("#00B") || firmWareVer.equals("#00C")
                            || firmWareVer.equals("#00D") || firmWareVer.equals("#00E"))) {
                        oldFWVersion = true;
                    } else {
                        oldFWVersion = false;
                    }

                    if(oldFWVersion) {
                        callback.onCallback(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
                    } else {
                        callback.onCallback(0, 0);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    if(null != callback) {
                        callback.onCallback(TecRfidSuite.OPOS_E_ILLEGAL, 0);
                    }
                }
            }
        });
    }

    /**
     * This returns false here, so every UF-3000-only operation in this class returns 156 unless a
     * subclass overrides it.
     */
    protected boolean isAvailableUF3000() {
        return false;
    }

    @Override
    public int getUSBCharging(final USBChargingCallback callback) {

        Log.info("start");

        try {

            if (null == callback) {
                Log.error("callback is null");
                // A null callback is rejected with 153 before anything is queued.
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            if(false == isAvailableUF3000()) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
            }

            return configurationRead(false, "GCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                    // Bit 0x04 of GCW is reported as 1 when set and 0 when clear.
                    int maskVal = readValue & 0x04;
                    int usbCharging = 0;
                    if (0 != maskVal) {
                        usbCharging = 1;
                    }
                    //コールバックを発行
                    Log.info("callback start");
                    callback.onCallback(usbCharging, resultCode, resultCodeExtended);
                    Log.info("callback end");
                }
            });
        } finally {
            Log.info("end");
        }
    }

    @Override
    public int setUSBCharging(final int charging, final ResultCallback callback) {
        Log.info("start. charging:" + charging);
        if(charging != 0 && charging != 1){
            Log.error("charging is invalid:" + charging);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        if(false == isAvailableUF3000()) {
            Log.error("Device is not UF-3000");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
        }

        try {
            return configurationRead(false, "GCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                    //正常に終了しなかった場合には、コールバックを実行して終了する。
                    if(0 != resultCode) {
                        if(null != callback) {
                            Log.info("callback start");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("callback end");
                        }
                        return;
                    }

                    int val = 0;
                    if(1 == charging) {
                        val = 0x04;
                    }

                    // Only bit 0x04 is changed, and the other bits of GCW are written back as they
                    // were read. For example, a read of 0x0F with charging 0 writes 0x0B.
                    int writeVal = readValue & ~0x04;
                    writeVal = writeVal | val;

                    // The write is queued on currentExecCommandQueue (priority true), while the
                    // read went on inputQueue.
                    configurationWrite(true, "GCW", writeVal, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                            if(null != callback) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("callback end");
                            }
                        }
                    });
                }
            });

        } finally {
            Log.info("end");
        }
    }

    @Override
    public int getAntennaPolarization(final AntennaPolarizationCallback callback) {

        Log.info("start");

        try {

            if (null == callback) {
                Log.error("callback is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            if(false == isAvailableUF3000()) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
            }

            return configurationRead(false, "MS1", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                    // The low two bits of MS1 give the polarization. Only MS1 is read, although
                    // the setter writes MS1 to MS8.
                    int polarization = readValue & 0x03;
                    //コールバックを発行
                    Log.info("callback start");
                    callback.onCallback(polarization, resultCode, resultCodeExtended);
                    Log.info("callback end");
                }
            });
        } finally {
            Log.info("end");
        }
    }

    /**
     * These fields carry the current register name, result and semaphore between the worker thread
     * and the listeners, and every call to setAntennaPolarization shares them.
     */
    private String mRegName = "";
    private int mResultCode = 0;

    /**
     * アンテナのORIENTATIONの設定を行う
     */
    @Override
    public int setAntennaPolarization(final int polarization, final ResultCallback callback) {
        Log.info("start");

        try {

            if(false == isAvailableUF3000()) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
            }

            // Only 0 to 2 are accepted, because the value must fit in the two bits it is written
            // to.
            if(!(polarization >= 0 && polarization <= 2)) {
                Log.error("polarization is invalid. polarization:" + polarization);
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            try {
                // The work runs on its own thread because it blocks on the semaphore for each
                // register. Calling shutdown right after execute lets that thread end once the
                // task finishes.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    public void run() {

                        // Each of the eight registers MS1 to MS8 is updated in turn, and the next
                        // one starts only after this one's read and write have both finished or
                        // failed. Any failure or timeout ends the loop after one callback, so the
                        // callback sees either one error or one final success.
                        for (int i = 1; i <= 8; i++) {

                            // セマフォ初期化
                            mSemaphore = new Semaphore(0);

                            // モード取得＆設定
                            mRegName = String.format("MS%d", i);
                            // The wait allows 3000 ms more than the Timeout option that each
                            // queued command is created with.
                            int timeout = CenterManager.getOptionValue("Timeout") + 3000;
                            int ret = configurationRead(false, mRegName, new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                                    mResultCode = resultCode;
                                    if (0 == resultCode) {
                                        // The low two bits hold the polarization, and the other
                                        // bits are kept. For example, a read value of 0x0D with
                                        // polarization 2 is written as 0x0E.
                                        int writeVal = readValue & 0xFFFFFFFC;
                                        writeVal = writeVal | polarization;
                                        int ret = configurationWrite(false, mRegName, writeVal, new ConfigurationWriteListener() {
                                            @Override
                                            public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                                mResultCode = resultCode;
                                                if (0 == resultCode) {
                                                   // 正常に完了
                                                   mSemaphore.release();
                                                } else {
                                                   // 失敗
                                                   Log.error("onWriteConfiguration returns error. resultCode:" + resultCode);
                                                   Log.info("callback start");
                                                   if (callback != null)
                                                       callback.onCallback(resultCode, resultCodeExtended);
                                                   Log.info("callback end");
                                                   mSemaphore.release();
                                                }
                                            }
                                        });
                                        if (0 != ret) {
                                            Log.error("configurationWrite error. ret:" + ret);
                                            mResultCode = ret;
                                            Log.info("callback start");
                                            if (callback != null)
                                                callback.onCallback(TecRfidSuite.OPOS_E_BREAK, 0);
                                            Log.info("callback end");
                                            mSemaphore.release();
                                            return;
                                        }
                                    } else {
                                        // 失敗
                                        Log.error("onReadConfiguration returns error. resultCode:" + resultCode);
                                        Log.info("callback start");
                                        if (callback != null)
                                            callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("callback end");
                                        mSemaphore.release();
                                        return;
                                    }
                                }
                            });
                            if(0 != ret) {
                                Log.error("configurationRead error. ret:" + ret);
                                Log.info("callback start");
                                if (callback != null)
                                    callback.onCallback(TecRfidSuite.OPOS_E_BREAK, 0);
                                Log.info("callback end");
                                mSemaphore.release();
                                return;
                            }

                            try {
                                if(!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                    // タイムアウト発生
                                    Log.error("timeout has occurred");
                                    Log.info("callback start");
                                    if (callback != null)
                                        callback.onCallback(TecRfidSuite.OPOS_E_TIMEOUT, 0);
                                    Log.info("callback end");
                                    return;
                                }
                            } catch (InterruptedException e) {
                                Log.error(e.getMessage());
                                Log.info("callback start");
                                if (callback != null)
                                    callback.onCallback(TecRfidSuite.OPOS_E_BREAK, 0);
                                Log.info("callback end");
                                return;
                            }

                            // A nonzero code here means the listener has already called back with
                            // the error, so the loop only stops and does not call back again.
                            if(0 != mResultCode) {
                                Log.error("Error is occurred. resultCode:" + mResultCode);
                                return;
                            }
                        }
                        Log.info("callback start");
                        if (callback != null)
                            callback.onCallback(0, 0);
                        Log.info("callback end");
                    }
                });
                executor.shutdown();
            } catch(RejectedExecutionException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }

            // A return of 0 only means the work was started. The outcome of the register updates
            // arrives through the callback.
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        } finally {
            Log.info("end");
        }
    }

    @Override
    public int getThermalControl(final ThermalControlCallback callback) {
        Log.info("start");

        try {
            if (null == callback) {
                Log.error("callback is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            if(false == isAvailableUF3000()) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
            }

            return readMemoryLong(false, "SW0", new ReadMemoryLongListener() {
                @Override
                public void onReadMemory(long readValue, int resultCode, int resultCodeExtended) {

                    if (0 != resultCode) {
                        if(null != callback) {
                            Log.info("コールバック 開始");
                            callback.onCallback((int)readValue, resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                        }
                        return;
                    }

                    // Bit 31 of SW0 is reported as 1 when set and 0 when clear.
                    long maskVal = readValue & 0x80000000;
                    int control;
                    if(0 == maskVal){
                        control = 0; // 無効
                    } else {
                        control = 1; // 有効
                    }

                    //コールバックを発行
                    Log.info("callback start");
                    callback.onCallback(control, resultCode, resultCodeExtended);
                    Log.info("callback end");
                }
            });

        } finally {
            Log.info("end");
        }
    }

    @Override
    public int setThermalControl(final int control, final ResultCallback callback) {
        Log.info("start. control:" + control);
        if(control != 0 && control != 1){
            Log.error("control is invalid:" + control);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        if(false == isAvailableUF3000()) {
            Log.error("Device is not UF-3000");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_UNAVAILABLE, 0);
        }

        try {
            return readMemoryLong(false, "SW0", new ReadMemoryLongListener() {
                @Override
                public void onReadMemory(long readValue, int resultCode, int resultCodeExtended) {
                    //正常に終了しなかった場合には、コールバックを実行して終了する。
                    if(0 != resultCode) {
                        if(null != callback) {
                            Log.info("callback start");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("callback end");
                        }
                        return;
                    }

                    long val = 0x00000000;
                    if(1 == control) {
                        val = 0x80000000L;
                    }

                    // Bit 31 is cleared before the requested value is ORed in, so the lower 31
                    // bits are written back unchanged.
                    long writeVal = readValue & 0x7FFFFFFF;
                    writeVal = writeVal | val;
                    String writeStringVal = String.format("%08X", Math.abs(writeVal));

                    // SW0 is written as eight upper-case hex digits.
                    writeMemoryLong(false, "SW0", writeStringVal, new WriteMemoryLongListener() {
                        @Override
                        public void onWriteMemory(int resultCode, int resultCodeExtended) {
                            if(null != callback) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("callback end");
                            }
                        }
                    });
                }
            });

        } finally {
            Log.info("end");
        }
    }

    /**
     * バッテリー拡張データを取得
     * @return 実行レスポンス
     */
    @Override
    public int getBatteryExtendedData(final BatteryExtendedDataCallback callback) {

        if (null == callback) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        batteryRead(new BatteryReadCallback() {
            @Override
            public void onCallback(int value, int resultCode, int resultCodeExtended) {

                // When the read fails, the level and extended data are reported as 0 along with
                // the error codes.
                if (0 != resultCode) {
                    Log.info("callback start");
                    callback.onCallback(
                            0, 0, resultCode, resultCodeExtended);
                    Log.info("callback end");
                    return;
                }

                // The low seven bits give the battery level, from 0 to 127. For example, 0xD5
                // gives 0x55, which is 85.
                int batteryLevel = value & 0x7f;

                Log.info("callback start");
                // analyzeBatteryData returns 0 here, and subclasses can override it to add their
                // own data.
                callback.onCallback(batteryLevel, analyzeBatteryData(value), 0, 0);
                Log.info("callback end");
            }
        });

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    /**
     * パワーのレンジを超えていないかチェックする
     *
     * UF-2200での範囲を超えていないかチェックする
     */
    protected boolean checkPowerRange(int powerLevel) {
        // The three ranges overlap, so the check passes exactly for 0 to 31 inclusive.
        boolean isCheckOK = true;
        if( (0 <= powerLevel && powerLevel <= 0x13) || // 0~19
                (0 <= powerLevel && powerLevel <= 0x1A) || // 0~26
                (0 <= powerLevel && powerLevel <= 0x1F) ) { // 0~31
            isCheckOK = true;
        } else {
            isCheckOK = false;
        }
        return isCheckOK;
    }

    protected boolean checkTagReadMode(int tagSpeed) {
        boolean isCheckOK = true;
        // The check passes only for values from FM0_TYPE to FM0_MEDIUM_SPEED_TYPE inclusive.
        if(tagSpeed <= TecRfidSuite.TagReadSpeedType.FM0_MEDIUM_SPEED_TYPE.getInt() ) {
            if(tagSpeed >= TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {
                isCheckOK = true;
            } else {
                isCheckOK = false;
            }
        } else {
            isCheckOK = false;
        }
        return isCheckOK;
    }

    protected int batteryRead(BatteryReadCallback callback) {

        String com = CommandGenerator.genGetBatteryExtendedDataCommand();

        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeBatteryRead,
                callback,
                CommandBean.CallBackType.CallBackTypeBatteryReadCallback,
                CenterManager.getOptionValue("Timeout"));

        if(!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    protected int analyzeBatteryData(int value) {
        return 0;
    }

    private int readMemoryLong(boolean isPriority, String register, ReadMemoryLongListener listener) {

        String com = CommandGenerator.genReadMemoryCommand(register);

        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeReadMemoryLong,
                listener,
                CommandBean.CallBackType.CallBackTypeReadMemoryLong,
                CenterManager.getOptionValue("Timeout"));

        // Priority commands go to currentExecCommandQueue. All others wait on inputQueue.
        if(isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    private int writeMemoryLong(boolean isPriority, String register, String writeVal, WriteMemoryLongListener listener) {

        String com = CommandGenerator.genWriteMemoryCommand(register, writeVal);

        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeWriteMemoryLong,
                listener,
                CommandBean.CallBackType.CallBackTypeWriteMemoryLong,
                CenterManager.getOptionValue("Timeout"));

        if(isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    protected String convertUF2200BarcodeType(String barcodeType, int barcodeLength, String barcodeData) {
        return barcodeType;
    }

    protected String convertUF2200BarcodeData(String barcodeType, int barcodeLength, String barcodeData) {
        return barcodeData;
    }

    /**
     * The areas follow one another: FWVER_ADDR 0x100 + FWVER_SIZE 52 = 0x134 = SIZEINFO_ADDR, and
     * 0x134 + SIZEINFO_SIZE 4 = 0x138 = WRTENDFLG_ADDR.
     */
    protected static int FWVER_SIZE = 52;            //ファームバージョン名のサイズ
    /**
     * 0x100 is 256, so the 52-character version spans 256..307 and ends exactly where the size
     * information at SIZEINFO_ADDR (308) begins. The 4-byte end flag address at WRTENDFLG_ADDR
     * (312) follows it.
     */
    protected static int FWVER_ADDR = 0x100; // ファームバージョン開始アドレス

    /**
     * Maximum program size.
     */
    protected static int TEXT_MAXSIZE = 413696;

    /**
     * Two flag bytes (0x5A, 0xA5) and a two-byte checksum area (0xFF, then the checksum) follow
     * the program data.
     */
    protected static int WRTENDFLG_SIZE = 2;
    protected static int CSUMDATA_SIZE = 2;        //チェックサムのデータサイズ
    protected static int SIZEINFO_SIZE = 4;        //ファイル情報のサイズ
    protected static int SIZEINFO_ADDR = 0x134;    //ファイル情報のアドレス
    protected static int WRTENDFLG_ADDR = 0x138;   //書込み終了フラグのアドレス
    protected static int WRTENDFLG_DATA1 = 0x5A;     //書込み終了フラグ1
    protected static int WRTENDFLG_DATA2 = 0xA5;     //書込み終了フラグ2
    /**
     * The current version string has a 3-character prefix, then 13 characters of hardware name, 20
     * of model name and 4 of region. The file version string has the same fields without the
     * prefix.
     */
    protected static int FWVersionNameOffset = 3;
    /**
     * These add up to 52 characters cut from the device version string, starting at
     * FWVersionNameOffset.
     */
    protected static int HardwareNameSize = 13;
    protected static int ModelNameSize = 20;
    protected static int RegionNameSize = 4;
    protected static int FWVersionSize = 5;
    protected static int FWVersionDateSize = 10;
    protected static int CompareModelNameSize = 20;

    /**
     * Command response synchronization semaphore object
     */
    private Semaphore mSemaphoreUpdateFW;

    /**
     * Asynchronous processing result code (return code, extension code)
     */
    private int mAsyncProcResultCode;
    private int mAsyncProcResultCodeExtended;
    private String strFWfile;
    private FWUpdateResultCallbackHandler resultCallbackHandler;
    private FWUpdateEventHandler updateEventHandler;

    @Override
    public int getFWFileVersion(String FWfile, ArrayList<String> version) {
        Log.info("Start");

        try {
            // The list is cleared first, so a checksum or I/O failure leaves it empty instead of
            // holding an earlier result.
            if(null != version) {
                version.clear();
            }

            // Firmwareファイルの整合性をチェック
            int nRet = fwCheckSum(FWfile);
            if (nRet != 0) {
                //異常なのでエラーコードを返却
                Log.error("fwCheckSum() error");
                return nRet;
            }

            // バージョン情報のみを取得する
            return fileConvert(FWfile, version, true);
        } catch (IOException e) {
            Log.error(e.getMessage());
            return TecRfidSuite.OPOS_E_EXCEPTION;
        } finally {
            Log.info("End version:" + version);
        }
    }

    /**
     * Start of asynchronous processing (updateFW)
     *
     * @param FWfile        Firmware file
     * @param callback      Method to receive the processing result of this function
     * @param updateEvent   Method to receive execution status (notification during processing)
     */
    @Override
    public int updateFW(String FWfile, FWUpdateResultCallbackHandler callback, FWUpdateEventHandler updateEvent) {
        try {
            Log.info("Start");

            // Check argument
            if (FWfile == null) {
                Log.error("FWfile is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            // Check argument
            if ((callback == null) || (updateEvent == null)) {
                Log.error("callback is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            // Exclusive control of API
            if (RfidProperty.isContinuousReadMode()) {
                // The first busy mode found decides the extended code: 0 continuous read, 1
                // barcode, 2 power automatic adjustment, 4 ContinuousReadModeEx.
                Log.error("isContinuousReadMode is true");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 0);
            }

            if (!m_isStopReadBarcode) {
                Log.error("reading barcode is running");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 1);
            }

            if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
                Log.error("isPowerAutomaticAdjustmentContinuousReadMode is true");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 2);
            }

            if (RfidProperty.isContinuousReadModeEx()) {
                Log.error("ContinuousReadModeEx is true.");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
            }

            // Get each argument
            strFWfile = FWfile;
            // The worker thread reads these fields, so they are set before it starts.
            resultCallbackHandler = callback;
            updateEventHandler = updateEvent;

            // Start thread
            (new Thread(updateFWRunnable)).start();
            // 0 only means the thread started. The update result arrives through callback.
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        } finally {
            Log.info("End");
        }
    }

    /**
     * Each handled exit reports once through resultCallbackHandler. Extended codes 1, 2 and 3 tell
     * whether the checksum, the conversion or the file/device comparison failed.
     */
    private Runnable updateFWRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int nRet = 0;

                // GetFirmware Version->CurrentFwVersion
                String currentVersion = getFirmwareVerPrivateMethod();
                if (currentVersion == null) {
                    Log.error("getFirmwareVerPrivateMethod() error");
                    resultCallbackHandler.onCallback("",
                            mAsyncProcResultCode, mAsyncProcResultCodeExtended);
                    return;
                }
                Log.info("currentVersion:" + currentVersion);

                nRet = compareOpenDevice(openDeviceName, currentVersion);
                if (nRet != 0) {
                    Log.error("compareOpenDevice() error");
                    resultCallbackHandler.onCallback("", nRet,0);
                    return;
                }

                // Read and check the firmware program (check sum)
                nRet = fwCheckSum(strFWfile);
                if(nRet != 0) {
                    Log.error("fwCheckSum() error");
                    resultCallbackHandler.onCallback("", nRet,1);
                    return;
                }

                ArrayList<String> arrayFileFWVersion = new ArrayList<String>();
                // This fills convertData as a side effect and puts the file's version at index 0,
                // which the comparisons below read.
                nRet = fileConvert(strFWfile, arrayFileFWVersion, false);
                if (nRet != 0) {
                    Log.error("fileConvert() error");
                    resultCallbackHandler.onCallback("", nRet,2);
                    return;
                }
                Log.info("arrayFileFWVersion = " + arrayFileFWVersion);
                // 変数convertDataに変換後のデータが格納された

                Log.info("convertData.length = " + convertData.length);

                nRet = compareFWFileDevice(arrayFileFWVersion.get(0), currentVersion);
                if (nRet != 0) {
                    Log.error("compareFWFileDevice() error");
                    resultCallbackHandler.onCallback("", nRet,3);
                    return;
                }


                // A nonzero result here is reported as success with an empty version string, and
                // nothing is written.
                nRet = hiLowVersion(arrayFileFWVersion.get(0), currentVersion, false);
                if (nRet != 0) {
                    Log.info("no rewriting required.");
                    resultCallbackHandler.onCallback("", 0,0);
                    return;
                }

                // Settings are read before programming and written back only after the new version
                // is confirmed. Any earlier failure leaves them unrestored.
                HashMap<String, Integer> hmRegisterBackup = new HashMap<String, Integer>();

                nRet = backupFWRegister(hmRegisterBackup);
                if (nRet != 0) {
                    Log.error("backupFWRegister error" );
                    resultCallbackHandler.onCallback("", nRet,0);
                    return;
                }

                nRet = writeFWRegisterFile(hmRegisterBackup);
                if (nRet != 0) {
                    Log.error("writeFWRegisterFile error" );
                    resultCallbackHandler.onCallback("", nRet,0);
                    return;
                }

                nRet = programDll();
                if (nRet != 0) {
                    Log.error("programDll error" );
                    resultCallbackHandler.onCallback("", nRet,mAsyncProcResultCodeExtended);
                    // The error is reported first, then the firmware is restarted.
                    restartFirmware();
                    return;
                }
                nRet = waitRebootComplete();
                if (nRet != 0) {
                    Log.error("waitRebootComplete error" );
                    resultCallbackHandler.onCallback("", nRet,0);
                    restartFirmware();
                    return;
                }

                currentVersion = getFirmwareVerPrivateMethod();
                if (currentVersion == null) {
                    Log.error("getFirmwareVerSync() error");
                    resultCallbackHandler.onCallback("",
                            mAsyncProcResultCode, mAsyncProcResultCodeExtended);
                    return;
                }
                Log.info("currentVersion:" + currentVersion);


                nRet = hiLowVersion(arrayFileFWVersion.get(0), currentVersion, true);
                if (nRet != 0) {
                    Log.error("Unexpected version. currentVersion:" + currentVersion);
                    resultCallbackHandler.onCallback("", nRet,0);
                    return;
                }

                nRet = restoreDeviceResisterSettings(hmRegisterBackup);
                if (nRet != 0) {
                    Log.error("restoreDeviceResisterSettings error" );
                    resultCallbackHandler.onCallback("", nRet,0);
                    return;
                }

                // This cuts 52 characters (13+20+4+5+10) from index 3, so currentVersion needs at
                // least 55 characters. A shorter string throws StringIndexOutOfBoundsException,
                // which is not caught here. No callback follows, and only the finally block runs.
                String currentFWVersion
                        = currentVersion.substring(FWVersionNameOffset,
                        FWVersionNameOffset
                                + HardwareNameSize
                                + ModelNameSize
                                + RegionNameSize
                                + FWVersionSize
                                + FWVersionDateSize);
                resultCallbackHandler.onCallback(currentFWVersion, 0, 0);
            } catch (IOException e) {
                Log.error(e.getMessage());
                resultCallbackHandler.onCallback("", TecRfidSuite.OPOS_E_EXCEPTION, 0);
            } finally {
                // This is cleared on every exit, including early returns and unchecked exceptions.
                BluetoothConnection.mFWUpdateBootMode = false;

                Log.debug("mFWUpdateBootMode = false");
                Log.info("End");
            }
        }
    };

    private String openDeviceName = "";

    /**
     * Device name specification setter
     *
     * @param deviceName DeviceName
     */
    @Override
    public void setOpenDeviceName(String deviceName) {
        this.openDeviceName = deviceName;
    }

    long m_ulPGM_START = 0;            //Start Address of User Program
    long m_ulPGM_END_ADD;          //Size of User Program, counted from m_ulPGM_START
    private byte[] convertData = null;
    private String mFirmVer;
    private Semaphore mSemaphoreGetFWSettings;

    /**
     * Converts the S-record firmware file into program data (stored in convertData)
     * and gets the firmware version written in it.
     *
     * @param fileName      Firmware file name (under mStoragePath/TEC/SDK/)
     * @param version       List that receives the firmware version of the file (may be null)
     * @param isVersionOnly true to get the version only
     * @return 0 on success
     */
    private int fileConvert(String fileName, ArrayList<String> version, boolean isVersionOnly) throws IOException {
        int nEndStatus = 0;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        int Check_Sum = 0;
        try {
            Log.info("Start");
            if (fileName != null && !fileName.isEmpty()) {
                String fwFilePath = mStoragePath + "/TEC/SDK/" + fileName;
                File file = new File(fwFilePath);
                if (!file.exists()) {
                    Log.error("specified file is not exist:" + fwFilePath);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
                }
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, "UTF-8");
                br = new BufferedReader(isr);
                boolean bFirstS2 = true;
                int nGetMode = 0;
                long nReadSize = 2L;
                long nDataSize = 0L;
                int nOffset = 0;
                long nAddress = 0L;
                long m_Last_Address = 0L;
                // Unwritten bytes stay 0xFF, and the padding and checksum rely on that.
                char[] m_data = new char[TEXT_MAXSIZE];
                for (int i = 0; i < m_data.length; i++) {
                    m_data[i] = '\u00ff';
                }
                do {
                    // Number of characters to read for the current record field
                    switch (nGetMode) {
                        // Modes 129 to 131 are the S2 counterparts of modes 1 to 3.
                        case 0:
                        case 1:
                        case 129:
                            nReadSize = 2L;
                            break;
                        case 2:
                            nReadSize = 4L;
                            break;
                        case 3:
                        case 131:
                            // The data length is the byte count minus the address and checksum
                            // fields, and it relies on nReadSize still holding the address width
                            // just read (4 for S1, 6 for S2). For an S2 count of 0x14, 20*2 - 6 -
                            // 2 = 32 characters, which is 16 data bytes.
                            nReadSize = nDataSize * 2L - nReadSize - 2L;
                            break;
                        case 4:
                            nReadSize = 4L;
                            break;
                        case 5:
                            nReadSize = 2L;
                            break;
                        case 6:
                            // This skips the rest of the record: count*2 characters for address,
                            // data and checksum, plus the two-character line end.
                            nReadSize = nDataSize * 2L + 2L;
                            break;
                        case 130:
                            nReadSize = 6L;
                            break;
                        default:
                            break;
                    }
                    // A fresh zero-filled buffer on each pass matters because Asc_Hex and
                    // Asc_Hex_Data stop at the first '\0'. Only the current field is decoded, and
                    // nothing left over from a longer earlier field is picked up.
                    char[] Buffer = new char[1024];
                    // Each field must fit the 1024-character buffer. A byte count too small for
                    // its address, such as 0 giving -6, or too large gives -1.
                    if (nReadSize < 0L || nReadSize > Buffer.length - nOffset) {
                        nEndStatus = -1;
                        break;
                    }
                    // End of file leaves nEndStatus at 0, so parsing ends as success even without
                    // an S9 record. A short read inside a field gives -1.
                    int nRet = br.read(Buffer, nOffset, (int) nReadSize);
                    if (nRet == -1) {
                        break;
                    }
                    if (nRet != nReadSize) {
                        nEndStatus = -1;
                        break;
                    }
                    switch (nGetMode) {
                        case 0:
                            // Record type
                            if (Buffer[0] != 'S') {
                                // Clearing Buffer[1] sends a line not starting with 'S' to the
                                // default branch. With nEndStatus now -2, the continue jumps to
                                // the loop condition and ends the loop.
                                Buffer[1] = '\0';
                                nEndStatus = -2;
                            }
                            switch (Buffer[1]) {
                                // S0 headers and S8/S9 records go through modes 5 and 6 and store
                                // nothing.
                                case '0':
                                    nGetMode = 5;
                                    continue;
                                case '1':
                                    nGetMode = 1;
                                    continue;
                                case '2':
                                    nGetMode = 129;
                                    continue;
                                case '8':
                                    nGetMode = 5;
                                    continue;
                                case '9':
                                    nGetMode = 5;
                                    continue;
                                default:
                                    nGetMode = -1;
                                    continue;
                            }
                        case 1:
                        case 129:
                            // Byte count
                            nDataSize = Asc_Hex(Buffer);
                            // This moves 1 to 2 or 129 to 130, which selects the 4- or 6-character
                            // address width.
                            nGetMode++;
                            break;
                        case 2:
                        case 130:
                            // Address
                            nAddress = Asc_Hex(Buffer);
                            // All addresses are made relative to the first S1/S2 address, so a
                            // later record below it gets a negative offset.
                            if (bFirstS2) {
                                bFirstS2 = false;
                                m_ulPGM_START = nAddress;
                            }
                            nAddress -= m_ulPGM_START;
                            nGetMode++;
                            break;
                        case 3:
                        case 131:
                            // Data
                            if (nAddress >= 0L && nAddress + nReadSize / 2L - 1L < TEXT_MAXSIZE) {
                                // Records whose offset is negative or that run past TEXT_MAXSIZE
                                // are dropped. m_Last_Address only grows, so record order does not
                                // matter. A record starting in the last three bytes is stored but
                                // does not move the end.
                                if (nAddress < TEXT_MAXSIZE - 3 && nAddress + nReadSize / 2L - 1L > m_Last_Address) {
                                    m_Last_Address = nAddress + nReadSize / 2L - 1L;
                                }
                                Asc_Hex_Data(Buffer, m_data, nAddress);
                            }
                            nGetMode = 4;
                            break;
                        case 4:
                            // Checksum and line end
                            if (Buffer[2] != '\r' || Buffer[3] != '\n') {
                                // The two checksum characters of each record are not checked here.
                                // A CRLF line end is required, and anything else gives -3.
                                nEndStatus = -3;
                            }
                            nGetMode = 0;
                            break;
                        case 5:
                            nDataSize = Asc_Hex(Buffer);
                            nGetMode++;
                            break;
                        case 6:
                            nGetMode = 0;
                            break;
                        default:
                            break;
                    }
                } while (nEndStatus == 0);
                // The version is taken before nEndStatus is checked, so it is added even when
                // parsing failed. With isVersionOnly the method returns 0 whatever the parse
                // status.
                if (version != null) {
                    char[] ver = new char[FWVER_SIZE];
                    for (int i = 0; i < FWVER_SIZE; i++) {
                        ver[i] = m_data[FWVER_ADDR + i];
                    }
                    version.add(new String(ver));
                }
                if (isVersionOnly) {
                    return 0;
                }
                if (nEndStatus == 0) {
                    // The image ends four bytes after the last data byte, with the end flag 0x5A,
                    // 0xA5, then 0xFF, then the checksum. m_ulPGM_END_ADD is the index of the
                    // checksum byte. In the next line addition binds tighter than '&', so it tests
                    // (end + 1) mod 4.
                    m_ulPGM_END_ADD = m_Last_Address + WRTENDFLG_SIZE + CSUMDATA_SIZE;
                    // Align the program end to 4 bytes
                    long lPadding = m_ulPGM_END_ADD + 1L & 3L;
                    // The image length end + 1 is rounded up to a multiple of 4, and
                    // m_Last_Address moves by the same amount. Padding bytes keep the 0xFF fill.
                    // For example, a last data byte at 4096 gives end 4100 and (4101 & 3) = 1, so
                    // padding is 3 and end becomes 4103. The flags land at 4100 and 4101, 0xFF at
                    // 4102 and the checksum at 4103.
                    if (lPadding != 0L) {
                        lPadding = 4L - lPadding;
                        m_ulPGM_END_ADD = (m_ulPGM_END_ADD & ~3L) + 4L - 1L;
                        for (int i = (int) m_Last_Address + 1; i < lPadding; i++) {
                            m_data[i] = '\u00ff';
                        }
                        m_Last_Address += lPadding;
                    }
                    // This rejects an image whose checksum byte would fall outside the buffer.
                    if (m_ulPGM_END_ADD >= TEXT_MAXSIZE) {
                        return -4;
                    }
                    long m_ulPGM_WRT_ADD = m_ulPGM_END_ADD - CSUMDATA_SIZE + 1L;
                    long m_ulPGM_SUM_ADD = m_ulPGM_WRT_ADD + 1L;
                    // Size information (little endian)
                    byte[] sizeInfoBytes = ByteBuffer.allocate(4).putInt((int) m_ulPGM_START + (int) m_ulPGM_END_ADD + 1)
                            .array();
                    // ByteBuffer writes big-endian, so the bytes are copied in reverse to store
                    // little-endian. The value is the absolute address one past the image end.
                    // With START 0x10000 and end 4103 it is 0x11008, stored as 08 10 01 00.
                    for (int i = 0; i < sizeInfoBytes.length; i++) {
                        m_data[SIZEINFO_ADDR + i] = (char) sizeInfoBytes[sizeInfoBytes.length - 1 - i];
                    }
                    // Write end flag address (little endian)
                    byte[] endFlagAddressBytes = ByteBuffer.allocate(4).putInt((int) m_ulPGM_START + (int) m_Last_Address + 1)
                            .array();
                    // This is the absolute address of the first end-flag byte, also stored
                    // little-endian.
                    for (int i = 0; i < endFlagAddressBytes.length; i++) {
                        m_data[WRTENDFLG_ADDR + i] = (char) endFlagAddressBytes[endFlagAddressBytes.length - 1 - i];
                    }
                    m_data[(int) m_Last_Address + 1] = (char) WRTENDFLG_DATA1;
                    m_data[(int) m_Last_Address + 2] = (char) WRTENDFLG_DATA2;
                    m_data[(int) m_ulPGM_WRT_ADD] = '\u00ff';
                    m_data[(int) m_ulPGM_SUM_ADD] = '\0';
                    m_Last_Address = m_ulPGM_END_ADD;
                    Check_Sum = 0;
                    // This sums every byte before the checksum byte, including the 0xFF fill in
                    // gaps. Bytes above 0x7F are held as sign-extended chars, so 0x80 is held as
                    // 0xFF80. That leaves the low 8 bits of the sum unchanged, and only those
                    // survive the byte cast.
                    for (nReadSize = 0L; nReadSize < m_ulPGM_END_ADD; nReadSize += 1L) {
                        Check_Sum += m_data[(int) nReadSize];
                    }
                    // This makes the low 8 bits of the whole image sum 0xFF. A running sum of
                    // 0x1234 gives 0xCB, and 0x34 + 0xCB = 0xFF.
                    m_data[(int) m_ulPGM_SUM_ADD] = (char) (255 - Check_Sum);
                    // convertData always holds all TEXT_MAXSIZE bytes and is set only when parsing
                    // ended with status 0.
                    convertData = new byte[TEXT_MAXSIZE];
                    int i = 0;
                    for (char c : m_data) {
                        convertData[i++] = (byte) c;
                    }
                }
                return nEndStatus;
            }
            Log.error("fileName is invalid:" + fileName);
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        } finally {
            if (null != br) {
                br.close();
            }
            if (null != isr) {
                isr.close();
            }
            if (null != fis) {
                fis.close();
            }
            Log.info("End");
        }
    }

    /**
     * Converts hexadecimal characters (up to the first '\0') to a number.
     */
    private long Asc_Hex(char[] array) {
        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        for (char c : array) {
            if (c == '\0') {
                break;
            }
            sb.append(c);
        }
        // Long.decode throws NumberFormatException for a non-hex character or an empty field ("0x"
        // alone). It is unchecked and passes through fileConvert's catch clauses.
        return Long.decode(sb.toString());
    }

    /**
     * Converts pairs of hexadecimal characters to bytes and stores them from offset.
     */
    private void Asc_Hex_Data(char[] arraySrc, char[] arrayDst, long offset) {
        String str = "0x";
        long idx = offset;
        for (char c : arraySrc) {
            if (c == '\0') {
                break;
            }
            str = str + c;
            if (str.length() == 4) {
                arrayDst[(int) idx] = (char) Long.decode(str).byteValue();
                idx += 1L;
                str = "0x";
            }
        }
    }

    /**
     * Converts pairs of hexadecimal characters to bytes and stores them from offset.
     */
    private void Asc_Hex_Byte_Data(char[] arraySrc, byte[] arrayDst, long offset) {
        String str = "0x";
        long idx = offset;
        for (char c : arraySrc) {
            if (c == '\0') {
                break;
            }
            str = str + c;
            if (str.length() == 4) {
                arrayDst[(int) idx] = Long.decode(str).byteValue();
                idx += 1L;
                str = "0x";
            }
        }
    }

    /**
     * Gets the firmware version synchronously.
     *
     * @return Firmware version, or null on error
     */
    private String getFirmwareVerPrivateMethod() {
        Log.info("start");
        // This is cleared first so a timeout returns null rather than an earlier version.
        mFirmVer = null;
        int timeout = CenterManager.getOptionValue("Timeout");
        mSemaphoreUpdateFW = new Semaphore(0);
        getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {
                Log.info("onCallback firmVer:" + firmVer);
                Log.info("onCallback resultCode:" + resultCode);
                Log.info("onCallback resultCodeExtended:" + resultCodeExtended);
                mFirmVer = firmVer;
                mAsyncProcResultCode = resultCode;
                mAsyncProcResultCodeExtended = resultCodeExtended;
                mSemaphoreUpdateFW.release();
            }
        });
        try {
            // This blocks for the "Timeout" option in milliseconds. A timeout sets 112/0.
            if (!mSemaphoreUpdateFW.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                Log.error("mSemaphoreUpdateFW.tryAcquire returns false");
                mAsyncProcResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
                mAsyncProcResultCodeExtended = 0;
            }
        } catch (InterruptedException e) {
            // An interrupt leaves the result codes as they were and returns whatever version has
            // arrived, possibly null.
            Log.error(e.getMessage());
        }
        Log.info("end");
        return mFirmVer;
    }

    private int onReadConfigurationResultCode = -1;
    private Semaphore mSemaphoreFWDownLoad;

    /**
     * Reads the registers to back up before the firmware update.
     *
     * @param hm Map that receives register name and value
     * @return 0 on success
     */
    private int backupFWRegister(HashMap<String, Integer> hm) {
        Log.info("Start");
        int timeout = CenterManager.getOptionValue("Timeout");
        if (hm == null) {
            Log.error("Invalid argument");
            return TecRfidSuite.OPOS_E_ARG;
        }
        // This is cleared so only this run's values are restored.
        hm.clear();
        for (String RegisterName : Def.FW_SETTINGS_BACKUP_REGISTER_LIST) {
            mSemaphoreGetFWSettings = new Semaphore(0);
            int nRet = configurationRead(false, RegisterName, new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                    onReadConfigurationResultCode = resultCode;
                    Log.info("onReadConfiguration is called RegisterName = " + RegisterName);
                    if (resultCode != 0) {
                        Log.error("configurationRead error!!! resultCode:" + resultCode);
                    } else {
                        Log.info("readValue\uff1a0x" + Integer.toHexString(readValue));
                        hm.put(RegisterName, readValue);
                    }
                    mSemaphoreGetFWSettings.release();
                }
            });
            if (nRet != 0) {
                // A synchronous failure brings no callback, so the permit is released here instead
                // of waiting out the timeout. The result code is left unchanged.
                mSemaphoreGetFWSettings.release();
            }
            try {
                if (mSemaphoreGetFWSettings.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                    continue;
                }
                Log.error("mSemaphoreGetFWSettings.tryAcquire returns false");
                // A timeout stops the loop with 112. An interrupt moves on to the next register.
                onReadConfigurationResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
            } catch (InterruptedException e) {
                Log.error(e.getMessage());
                continue;
            }
            break;
        }
        Log.info("hm.size():" + hm.size());
        // Any register read counts as success, even if other registers failed or timed out. With
        // nothing read, the code stored last by this or an earlier call is returned, which is -1
        // before any.
        if (hm.size() > 0) {
            onReadConfigurationResultCode = 0;
        }
        Log.info("End return:" + onReadConfigurationResultCode);
        return onReadConfigurationResultCode;
    }

    /**
     * Executes saveMemory synchronously.
     *
     * @return Result code
     */
    private int saveMemoryPrivateMethod() {
        Log.info("start");
        mFirmVer = null;
        int timeout = CenterManager.getOptionValue("Timeout");
        mSemaphore = new Semaphore(0);
        saveMemory(new ResultCallback() {
            @Override
            public void onCallback(int resultCode, int resultCodeExtended) {
                Log.info("onCallback resultCode:" + resultCode);
                Log.info("onCallback resultCodeExtended:" + resultCodeExtended);
                mAsyncProcResultCode = resultCode;
                mAsyncProcResultCodeExtended = resultCodeExtended;
                mSemaphore.release();
            }
        });
        try {
            // On timeout 112 is returned. On interrupt the code left by an earlier callback is
            // returned.
            if (!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                Log.error("mSemaphoreUpdateFW.tryAcquire returns false");
                mAsyncProcResultCode = TecRfidSuite.OPOS_E_TIMEOUT;
                mAsyncProcResultCodeExtended = 0;
            }
        } catch (InterruptedException e) {
            Log.error(e.getMessage());
        }
        Log.info("end");
        return mAsyncProcResultCode;
    }

    private int restoreDeviceResisterSettings(HashMap<String, Integer> hm){
        Log.info("Start");
        int ret;
        int timeout = CenterManager.getOptionValue("Timeout");

        if(hm == null){
            Log.error("Invalid argument");
            // Nothing is written or saved in this case.
            return TecRfidSuite.OPOS_E_ARG;
        }

        for(String RegisterName:Def.FW_SETTINGS_BACKUP_REGISTER_LIST){
            if(hm.get(RegisterName) == null){
                Log.info("skipped:" + RegisterName);
                continue;
            }

            // A fresh semaphore per register, released by the write callback.
            mSemaphoreGetFWSettings = new Semaphore(0);
            ret = configurationWrite(false, RegisterName, hm.get(RegisterName), new ConfigurationWriteListener() {
                @Override
                public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                    onReadConfigurationResultCode = resultCode;
                    if (resultCode != 0) {
                        Log.error("configurationWrite error!!! resultCode:" + resultCode);
                    }
                    mSemaphoreGetFWSettings.release();
                }
            });
            // A synchronous failure releases here so the wait below returns at once instead of
            // running to the timeout.
            if(ret != 0){
                mSemaphoreGetFWSettings.release();
            }
            try {
                if (mSemaphoreGetFWSettings.tryAcquire(timeout, TimeUnit.MILLISECONDS) == false) {
                    Log.error("mSemaphoreGetFWSettings.tryAcquire returns false");
                    // A timeout stops writing the remaining registers, but memory is still saved
                    // below.
                    break;
                }
            } catch (InterruptedException e) {
                Log.error(e.getMessage());
            }
        }

        // Overwrites the per-register result, so the returned code reflects only the save.
        // Register failures are only logged.
        onReadConfigurationResultCode = saveMemoryPrivateMethod();
        if(onReadConfigurationResultCode != 0){
            Log.error("saveMemoryPrivateMethod Error ret:" + onReadConfigurationResultCode);
        }

        Log.info("End return:" + onReadConfigurationResultCode);
        return onReadConfigurationResultCode;
    }

    private int fwCheckSum(String filename) throws IOException {
        Log.info("Start");
        int nRet = 0;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {

            String fwFilePath = mStoragePath + "/TEC" + "/SDK/" + filename;
            File file = new File(fwFilePath);
            if (! file.exists()) {
                Log.error("FW File does not exist:" + fwFilePath);
                return TecRfidSuite.OPOS_E_ARG;
            }
            // Empty files are rejected before any line is read.
            if(file.length() < 1){
                Log.error("FW File size is 0");
                return TecRfidSuite.OPOS_E_ARG;
            }

            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);


            while (br.ready()) {
                String line = br.readLine();

                if(null != line) {
                    if (!line.startsWith("S")) {
                        Log.error("FW file format error line:" + line);
                        return TecRfidSuite.OPOS_E_ARG;
                    }
                    // Skips the "S" and the record-type digit, leaving only hex pairs. convArray
                    // gets one entry per pair.
                    String checkline = line.substring(2);

                    char[] convArray = new char[checkline.length() / 2];

                    Asc_Hex_Data(checkline.toCharArray(), convArray, 0);
                    int nTotal = 0;
                    for (char c : convArray) {
                        nTotal += c;
                    }

                    // In an S-record line the count, address, data and checksum bytes sum to 0xFF
                    // modulo 0x100. For S9030000FC that is 0x03+0x00+0x00+0x00+0xFC = 0xFF. Any
                    // other remainder rejects the whole file with 153.
                    if (nTotal % 0x100 != 0xFF) {
                        Log.error("FW file checkSum error line:" + line);
                        return TecRfidSuite.OPOS_E_ARG;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.error(e.getMessage());
            return TecRfidSuite.OPOS_E_ARG;
        } catch (FileNotFoundException e) {
            Log.error(e.getMessage());
            return TecRfidSuite.OPOS_E_ARG;
        } catch (IOException e) {
            Log.error(e.getMessage());
            return TecRfidSuite.OPOS_E_ARG;
        } catch (NumberFormatException e) {
            // A record field holds a character that is not hex.
            Log.error("FW file format error " + e.getMessage());
            return TecRfidSuite.OPOS_E_ARG;
        }  finally {
            if (null != br) {
                br.close();
            }
            if (null != isr) {
                isr.close();
            }
            if  (null != fis) {
                fis.close();
            }
            Log.info("End");
        }
        return nRet;
    }

    private int compareOpenDevice(String openDeviceName,String currentFWVersion){
        if(currentFWVersion.length() < FWVersionNameOffset + HardwareNameSize + ModelNameSize){
            return TecRfidSuite.OPOS_E_ARG;
        }
        // The model name sits at characters 16 to 35 of the current version. Only its first
        // openDeviceName.length() characters are compared, ignoring case, so the open name may be
        // a prefix.
        String currentModelName = currentFWVersion.substring(FWVersionNameOffset + HardwareNameSize,FWVersionNameOffset + HardwareNameSize + ModelNameSize);
        if(currentModelName.length() > openDeviceName.length()){
            currentModelName = currentModelName.substring(0,openDeviceName.length());
        }
        if (!openDeviceName.equalsIgnoreCase(currentModelName)) {
            return TecRfidSuite.OPOS_E_ARG;
        }
        return 0;
    }

    private int compareFWFileDevice(String fileFWVersion,String currentFWVersion){

        // The guard uses ModelNameSize while the substring uses CompareModelNameSize. It only
        // covers the substring while both are 20.
        if(currentFWVersion.length() < FWVersionNameOffset + HardwareNameSize + ModelNameSize){
            return TecRfidSuite.OPOS_E_ARG;
        }

        // Takes hardware and model name together, characters 3 to 35 (33 characters). These are
        // compared to the first 33 characters of the file version, which has no prefix.
        String currentModelName = currentFWVersion.substring(FWVersionNameOffset, FWVersionNameOffset + HardwareNameSize + CompareModelNameSize);
        fileFWVersion = fileFWVersion.substring(0,currentModelName.length());
        // 型番チェック
        if (fileFWVersion.equalsIgnoreCase(currentModelName) == false) {
            return TecRfidSuite.OPOS_E_ARG;
        }

        return 0;
    }

    private int hiLowVersion(String fileFWVersion, String currentFWVersion,boolean updated) {

        int nRet = TecRfidSuite.OPOS_E_ILLEGAL;
        try {
            Log.info("Start");

            int rewriteMode = CenterManager.getOptionValue("FWRewriteMode");

            // The file version string has no 3-character prefix, so its version starts at
            // 13+20+4+2 = 39. The current one starts at 3+39 = 42. Both take 3 characters.
            int nStartOffset = HardwareNameSize + ModelNameSize + RegionNameSize + 2;

            String strFileVersion = "0x" + fileFWVersion.substring(nStartOffset, nStartOffset + 3);
            Log.info(strFileVersion);


            nStartOffset = FWVersionNameOffset + HardwareNameSize + ModelNameSize + RegionNameSize + 2;
            String strCurrentVersion = "0x" + currentFWVersion.substring(nStartOffset, nStartOffset + 3);
            Log.info(strCurrentVersion);

            // After an update, success means the device now reports the file's version. Otherwise
            // 106 is returned.
            if (updated) {
                // 最新バージョンが適用されていたら成功にする
                if (strFileVersion.equals(strCurrentVersion)) {
                    nRet = 0;
                }
            } else {
                // FWRewriteMode 1 always writes, 2 writes on any difference, and anything else
                // writes only when the file is newer.
                switch (rewriteMode) {
                case 1:
                    // 強制書き込み
                    nRet = 0;
                    break;
                case 2:
                    // バージョンが違う場合
                    if (!strFileVersion.equals(strCurrentVersion)) {
                        nRet = 0;
                    }
                    break;
                default:
                    // 初期化に使用するバージョンが最新の場合
                    if (strCurrentVersion.compareTo(strFileVersion) < 0) {
                        nRet = 0;
                    }
                    break;
                }
            }

        } catch (Exception e) {
            // Strings too short for the substrings end up here as 153.
            Log.error(e.getMessage());
            nRet = TecRfidSuite.OPOS_E_ARG;
        }
        finally {
            Log.info("End nRet = " + nRet);
        }
        return nRet;
    }

    // Map to LowLevelConfigration_**.dat
    private int writeFWRegisterFile(HashMap<String, Integer> hm){

        File dir = null;
        File[] files = null;
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        OutputStreamWriter osw = null;

        try {
            Log.info("Start");

            String backupFileFolderPath = mStoragePath + "/TEC/LowLevelConfigration/";

            /**
             * Backup File Folder Check process
             */
            dir = new File(backupFileFolderPath);
            if(!dir.exists()) {
                boolean isCreate = dir.mkdirs();
                // mkdirs may return false when the folder appeared meanwhile, so existence is
                // checked again.
                if(!isCreate && !dir.exists()) {
                    Log.error("Failed to create folder:" + backupFileFolderPath);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
                }
            }

            /**
             * Keep at most two existing backup files before a new one is written
             */

            ArrayList<String> arrayBackupFileList = new ArrayList<String>();
            files = new File(backupFileFolderPath).listFiles();

            if(files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        String str = files[i].getName();

                        // The 14 digits come from yyyyMMddHHmmss, so sorting names alphabetically
                        // also sorts them oldest first.
                        if (str.matches("\\ALowLevelConfigration_\\d{14}\\.dat")) {
                            arrayBackupFileList.add(str);
                        }
                    }
                }
            }
            if(arrayBackupFileList.size() > 2){
                Collections.sort(arrayBackupFileList);

                // Deletes the oldest size-2 files. With 5 backups the first 3 go, leaving 2 before
                // the new one is added.
                for( int i = arrayBackupFileList.size() , j = 0;i > 2 ; i-- , j++ ){
                    String delfilepath = backupFileFolderPath + arrayBackupFileList.get(j);
                    File delFile = new File(delfilepath);
                    if (!delFile.delete()) {
                        Log.error("Failed to delete file:" + delfilepath);
                        return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
                    }
                }
            }

            // 新規バックアップ
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date     = new Date(System.currentTimeMillis());

            String newFilePath = backupFileFolderPath + "LowLevelConfigration_" + df.format(date) + ".dat";

            /**
             * Create new file
             */
            fos = new FileOutputStream(newFilePath, false);
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);

            // Title
            bw.write("[VendorConfig]\n");

            for(String key:Def.FW_SETTINGS_BACKUP_REGISTER_LIST){
                String line;
                if(hm.get(key) != null){
                    // Eight uppercase hex digits, two's complement for negatives: 255 is 000000FF
                    // and -1 is FFFFFFFF. Registers missing from hm are left out.
                    line = key + "=" + String.format("%08X",hm.get(key)) + "\n";
                    bw.write(line);
                }
            }
            // A failed flush goes to the IOException path below instead of reporting success.
            bw.flush();
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        } catch (FileNotFoundException e) {
            Log.error(e.getMessage());
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        } catch (UnsupportedEncodingException e) {
            Log.error(e.getMessage());
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        } catch (IOException e) {
            Log.error(e.getMessage());
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        } finally {
            try {
                if (null != bw) {
                    bw.close();
                }
                if (null != osw) {
                    osw.close();
                }
                if  (null != fos) {
                    fos.close();
                }
            }catch(IOException e){
                Log.error(e.getMessage());
            }
            Log.info("End");
        }
    }
    /**
     * programming
     */
    private int programDll(){
        try{
            Log.info("Start");

            int retry = CenterManager.getOptionValue("FWRetryCount");

            if(RfidProperty.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()){
                // waitRebootComplete reconnects through connect(connectAddress), so USB mode needs
                // this value set first.
                connectAddress = "USB";
            }

            int nRet = commonFWDownloadCommand(CommandGenerator.genFirmwareDLModeInCommand(), CommandBean.CommandType.CommandTypeFirmwareDLModeIn, retry);

            if(nRet != 0){
                Log.error("Failed to commonFWDownloadCommand(genFirmwareDLModeInCommand)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            try{
                // Gives the reader time to switch into download mode before the next command. An
                // interrupt just shortens the wait.
                Thread.sleep(8000);
            }catch (InterruptedException ex){
            }

            if(isAvailableUF3000() && connectAddress.equalsIgnoreCase("USB")){
                nRet = waitRebootComplete();
                if(nRet != 0){
                    Log.error("Failed to waitReboot");
                    return Util.resultCodeSetter(nRet, 0);
                }
            }

            // Set before StartTecBoot is queued. A StartTecBoot failure is only logged, and
            // erasing goes on.
            BluetoothConnection.mFWUpdateBootMode = true;
            Log.debug("mFWUpdateBootMode = true");
            nRet = commonFWDownloadCommand(CommandGenerator.genStartTecBootCommand(),  CommandBean.CommandType.CommandTypeStartTecBoot, 0);
            if(nRet != 0){
                Log.error("Failed to commonFWDownloadCommand(startTecBoot)");
            }

            // Erase uses a fixed 5 retries rather than FWRetryCount.
            nRet = commonFWDownloadCommand(CommandGenerator.genEraseFirmwareProgramCommand(),  CommandBean.CommandType.CommandTypeEraseFirmwareProgram, 5);
            if(nRet != 0){
                Log.error("Failed to commonFWDownloadCommand(eraseFirmwareProgram)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            long sendCount = 0;
            long progress = 0;
            // Steps through the program in 0x100-byte blocks, one sendText per block.
            for(long address = m_ulPGM_START ; address < (m_ulPGM_START + m_ulPGM_END_ADD) ; address += 0x100){
                sendCount += 1;
                nRet = sendText(address,retry);
                if(nRet != 0){
                    Log.error("sendText error");
                    return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
                }
                // Percentage of blocks sent. With m_ulPGM_END_ADD = 0x1000 there are 16 blocks,
                // and after 4 the value is 0x100*100*4/0x1000 = 25. When m_ulPGM_END_ADD is 0 the
                // loop does not run, so this division is never reached with a zero divisor.
                progress = (0x100 * 100 * sendCount) / m_ulPGM_END_ADD;
                if(updateEventHandler != null){
                    updateEventHandler.onCallback(progress);
                }
            }

            nRet = commonFWDownloadCommand(CommandGenerator.genCompleteDLFirmwareCommand(),  CommandBean.CommandType.CommandTypeCompleteDLFirmware, retry);
            if(nRet != 0){
                Log.error("Failed to commonFWDownloadCommand(CompleteDLFirmware)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }finally {
            Log.info("End");
        }
    }

    /**
     * commonFWDownloadCommand
     */
    private int commonFWDownloadCommand(final String com,final CommandBean.CommandType commandType ,final int retry){
        int i = 0;
        try{
            Log.info("start com:" + com + " retry:" + retry);

            int timeout = 7000;
            if(commandType == CommandBean.CommandType.CommandTypeSendText){
                timeout = 20000;
            }

            // retry counts extra attempts: retry 0 sends once, and retry 3 sends up to four times.
            // The result of the last attempt is returned.
            for( i = 0 ; i < retry + 1 ; i++){
                Log.debug("loop count i=" + i);
                // A fresh semaphore per attempt, released by that bean's callback.
                mSemaphoreFWDownLoad = new Semaphore(0);
                CommandBean bean = new CommandBean(com, commandType, new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        Log.info("onCallback resultCode:" + resultCode + " resultCodeExtended:" + resultCodeExtended);
                        mAsyncProcResultCode = resultCode;
                        mAsyncProcResultCodeExtended = resultCodeExtended;
                        mSemaphoreFWDownLoad.release();
                    }
                }, CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeout);

                if(inputQueue.offer(bean) == false){
                    Log.error("failed to offer to inputQueue");
                    mSemaphoreFWDownLoad.release();
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
                }

                try {
                    // Waits with no time limit, so it relies on the bean's own timeout (7000 or
                    // 20000 ms) to produce a callback. After an interrupt the loop reads whatever
                    // result code was last stored.
                    mSemaphoreFWDownLoad.acquire();
                } catch (InterruptedException e) {
                    Log.error(e.getMessage());
                }

                if(mAsyncProcResultCode == 0){
                    Log.debug("commonFWDownloadCommand is success");
                    break;
                }
            }
            return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
        }finally {
            Log.info("end i=" + i);
        }
    }
    /**
     * sendText
     * / memcpy
     */
    private int sendText(long dAdr , int retry){

        byte[] sendData = new byte[264];
        byte ucBcc;
        int sendSize;
        long current;
        int nRet = 0;

        try {
            Log.info("Start");
            ucBcc = 0x00;
            current = dAdr - m_ulPGM_START;
            sendSize = 0;
            int unsize = 0x100;

            while (unsize != 0) {
                // Indexes convertData relative to m_ulPGM_START, so convertData must hold at least
                // current + 0x100 bytes for every block address.
                sendData[8 + sendSize] = convertData[(int) current];
                ucBcc ^= sendData[8 + sendSize];
                sendSize += 1;
                current += 1;
                unsize--;
            }

            sendData[0] = 0x73;
            sendData[1] = 0x73;
            // The address goes out little-endian in three bytes, so bits above 0xFFFFFF are
            // dropped. For example, 0x012300 becomes 00 23 01.
            sendData[2] = (byte) (dAdr & 0xFF);
            sendData[3] = (byte) ((dAdr & 0xFF00) >> 8);
            sendData[4] = (byte) ((dAdr & 0xFF0000) >> 16);
            // XOR of all 256 data bytes just copied.
            sendData[5] = ucBcc;
            // Size is little-endian too, so 0x100 gives 00 01.
            sendData[6] = (byte) (sendSize & 0xFF);
            sendData[7] = (byte) ((sendSize & 0xFF00) >> 8);

            // The 264-byte frame (8 header bytes plus 256 data bytes) is sent as 528 uppercase hex
            // characters.
            StringBuilder sb = new StringBuilder();
            for (byte b : sendData) {
                sb.append(String.format("%02X", b));
            }
            nRet = commonFWDownloadCommand(sb.toString(), CommandBean.CommandType.CommandTypeSendText, retry);
            if (nRet != 0) {
                Log.error("Failed to commonFWDownloadCommand(SendText)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            // The data block is sent first and then committed with WriteProgramData. Each step
            // retries on its own.
            nRet = commonFWDownloadCommand(CommandGenerator.genWriteProgramDataCommand(), CommandBean.CommandType.CommandTypeWriteProgramData, retry);
            if (nRet != 0) {
                Log.error("Failed to commonFWDownloadCommand(writeProgramData)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }finally {
            Log.info("End");
        }
    }

    private int waitRebootComplete(){
        try{
            Log.info("Start isClaimed:" + RfidProperty.isClaimed());

            if(RfidProperty.isClaimed()){

                // Each wait loop polls up to 21 times at 500 ms, about 10.5 s. This one waits for
                // the reader to drop its claim as it reboots.
                for(int i = 0 ; i <= 20 ; i++) {
                    if(RfidProperty.isClaimed() == false){
                        Log.info("isClaimed() true -> false");
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        Log.error("failed to Thread.sleep" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            // A UF3000 on USB must get USB permission again before connect can claim it.
            if(isAvailableUF3000() && connectAddress.equalsIgnoreCase("USB")){
                for(int i = 0 ; i <= 20 ; i++) {
                    if(isUSBPermission()){
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        Log.error("failed to Thread.sleep" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                Log.info("USBPermission:" + isUSBPermission());
            }

            connect(connectAddress);

            Log.info("isClaimed:" + RfidProperty.isClaimed());
            // Waits for the claim to come back after connect. If it never does, 107 is returned.
            for (int i = 0; i <= 20; i++) {
                if (RfidProperty.isClaimed()) {
                    Log.info("isClaimed() false -> true");
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.error("failed to Thread.sleep" + e.getMessage());
                    e.printStackTrace();
                }
            }

            Log.info("isClaimed:" + RfidProperty.isClaimed());
            if(RfidProperty.isClaimed() == false){
                return TecRfidSuite.OPOS_E_NOHARDWARE;
            }
            return 0;
        }finally {
            Log.info("End");
        }
    }

    private void restartFirmware(){
        Log.info("start");
        try{
            CommandBean bean = new CommandBean(CommandGenerator.genRestartFirmWareCommand(), CommandBean.CommandType.CommandTypeRestartFirmWare, new ResultCallback() {
                @Override
                public void onCallback(int resultCode, int resultCodeExtended) {
                    Log.info("onCallback resultCode:" + resultCode + " resultCodeExtended:" + resultCodeExtended);
                }
            }, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, 7000);

            if(inputQueue.offer(bean) == false){
                Log.error("failed to offer to inputQueue");
            }

            waitRebootComplete();
        }finally {
            Log.info("end");
        }
    }

    private void setFWDownLoadParam(){
        // Restores the same values as the declarations. These statics are shared by all instances,
        // so keep both lists in step.
        FWVER_SIZE           = 0x34;
        FWVER_ADDR           = 0x100;
        TEXT_MAXSIZE         = 0x65000;
        WRTENDFLG_SIZE       = 0x02;
        CSUMDATA_SIZE        = 0x02;
        SIZEINFO_SIZE        = 0x04;
        SIZEINFO_ADDR        = 0x134;
        WRTENDFLG_ADDR       = 0x138;
        WRTENDFLG_DATA1      = 0x5a;
        WRTENDFLG_DATA2      = 0xa5;
        FWVersionNameOffset = 3;
        HardwareNameSize    = 13;
        ModelNameSize       = 20;
        RegionNameSize      = 4;
        FWVersionSize       = 5;
        FWVersionDateSize   = 10;
        CompareModelNameSize    = 20;
    }

    @Override
    public int getDoubleReadMode(final DoubleReadModeCallback callback){
        Log.info("Start");
        try{
            if(callback == null){
                Log.error("callback is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            return configurationRead(false, "PCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                    int mode = 0;
                    // double read mode flag bit of PCW
                    int maskVal = readValue & Def.REGISTER_D17;
                    if(maskVal != 0){
                        mode = 1;
                    }
                    Log.info("callback start");
                    callback.onCallback(mode, resultCode, resultCodeExtended);
                    Log.info("callback end");
                }
            });
        }finally {
            Log.info("end");
        }
    }

	/**
	 * Sets the double read mode (0: single, 1: double) in the PCW register.
	 */
	@Override
	public int setDoubleReadMode(int mode, ResultCallback callback) {
		Log.info("Start");
		try{
			// Any other mode fails with 153 before the register is touched, and the callback is
			// never called.
			if (mode != 0 && mode != 1) {
				Log.error("mode is not0and1");
				return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
			}
			int result = 0;
			/* Read the current register value, then update the double read bit */
			result = this.configurationRead(false, "PCW", new ConfigurationReadListener() {
					@Override
					public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
						int val = 0;
						// Check if an error occurred
						if (resultCode != 0) {
							if (callback != null) {
								Log.info("callback start");
								callback.onCallback(resultCode, resultCodeExtended);
								Log.info("callback end");
							}
							return;
						}
						switch (mode) {
						case 1:
							val = Def.REGISTER_D17;
							break;
						case 0:
						default:
							break;
						}
						// Clears bit 0x00020000 and sets it only for mode 1, keeping every other
						// PCW bit; e.g. reading 0x00020005 with mode 0 writes 0x00000005.
						int writeVal = ((readValue & (~Def.REGISTER_D17)) | (val & Def.REGISTER_D17));
						UF2200Device.this.configurationWrite(true, "PCW", writeVal, new ConfigurationWriteListener() {
								@Override
								public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
									if (callback != null) {
										Log.info("callback start");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("callback end");
									}
								}
							});

					}
				});

			// This is the result of starting the read; the write's outcome reaches only the
			// callback.
			return result;
		} finally {
			Log.info("End");
		}

	}



	/**
	 * Not supported on UF-2200 devices. Returns a "Device Not Supported" error code.
	 */
	@Override
	public int startReadTagsEx(int cmd, String filterID, String filtermask, int start, int length, int timeout, String password, DataEventHandler dataEvent, ErrorEventHandler errorEvent){
        Log.error("Not supported on UF-2200 devices.");
        return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
	}

	/**
	 * Not supported on UF-2200 devices. Returns a "Device Not Supported" error code.
	 */
	@Override
	public int stopReadTagsEx(ResultCallback callback){
        Log.error("Not supported on UF-2200 devices.");
        return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
	}
}
