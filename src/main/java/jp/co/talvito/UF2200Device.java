package jp.co.talvito;

import android.os.Environment;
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

class UF2200Device extends AbstractDevice {

    private static final int PW_LEN = 4;

    private BluetoothConnection bluetoothConnection = null;

    protected DeviceListener listener = null;     // listener
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();        // キューイング用、初期化時にバッファスペース作成
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();        // 1つ前に送信したコマンドを保持

    // readTagsEx用管理変数
    private HashMap<String, TagPack> dataEventBuffar = new HashMap<>();
    protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<>();
    protected DataEventHandler dataEventHandler = null;

    // 停止コマンド用
    private ResultCallback stopCallback = null;     // 停止コマンドコールバック
    private boolean stopReqFlg = false;           // 停止コマンド実行中フラグ

    // readTagsEx用
    protected int startReadTagsExTimeout = 600000;  // タイムアウト時間
    protected Timer timeoutTimer = null;  // タイムアウト監視用タイマー
    protected ErrorEventHandler errorEventHandler = null;
    protected boolean startReadTagsExStartingFlag = false;
    protected int readKind = 0;  // タグ検出動作のREAD種

    // オフセット指定(コマンド内の有効エリア指定)
    protected int offsetOfBlockData = 0;              // インベントリのオフセット
    protected int lengthOfBlockData = 0;              // インベントリの長さ
    protected int offsetOfCmd = 0;              // コマンド種別オフセット


    CommandBean saveCommand;

    static final Object mLock = new Object();

    AplResultBean masterTDRet = null;

    protected boolean requestBreak = false;    //各種中断系コマンドからのリクエスト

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

    public int mPhaseReport = 0;
    public int mRssiReport = 0;
    public int mAntennaReport = 0;
    public int mDuplicationCheck = 0;

    private Semaphore mPhaseSemaphore = new Semaphore(1);

    private Boolean mOldFWVersion = false;
    private Boolean mReportFRCrssi = false;
    private Boolean mReportSW0rssi = false;

    private boolean modeChangingFlag = false;

    static final Object mTriggerLock = new Object();

    public String mFirmwareVer;
    public String mStoragePath = Environment.getExternalStorageDirectory() + "";

    private final ExecutorService mSingleExecutorService =
            Executors.newSingleThreadExecutor();
    private boolean mCallbackOccurred;

    private Timer monitoringTriggerSwStateTimer = null;                 //トリガスイッチ系の監視タイマ
    private MonitoringTriggerSwStateTask monitoringTriggerSwStateTask = null;         //トリガスイッチ系の監視タイマ実装内容
    protected boolean monitoringTriggerSwStateMode = false;             //トリガスイッチ状態監視中か否か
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
                        a.setResultCode(155, 0);
                        fireCallback(a);
                        continue;
                    } else {
                        // 中断要求なし
                        int timeoutTime = currentCommand.getTimeout();
                        //送信
                            if (!sendCommandEx(currentCommand, timeoutTime)) {
                                // 送信失敗時
                                AplResultBean aplRet = new AplResultBean(currentCommand);
                                // A command that fails to send gets its callback here and is never
                                // marked in flight, so the loop moves straight on to the next
                                // queued command.
                                fireCallback(aplRet);
                                continue;  // 失敗したら次回送信
                            }

                            // 今送ったコマンドをqueueにいれる
                            if(currentCommand.getCommandType() != CommandBean.CommandType.CommandTypeRestartFirmWare) {
                                // RestartFirmWare is not tracked as in flight, so the loop does
                                // not wait for a response to it.
                                currentExecCommandQueue.offer(currentCommand);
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

}
