package jp.co.talvito;

import android.content.Context;
import android.os.Environment;
import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {

    /**
     * Both queues are unbounded ConcurrentLinkedQueues, and offer on them returns true.
     */
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<CommandBean>();
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();

    // ★受信データをためるバッファ★
    private HashMap<String, TagPack> dataEventBuffar = new HashMap<String, TagPack>();

    protected DataEventHandler dataEventHandler = null;
    /**
     * Static, so every UF2200Device instance shares this lock and serializes data events together.
     */
    static final Object mLock = new Object();

    static final Object mTriggerLock = new Object();

    public String mStoragePath = Environment.getExternalStorageDirectory() + "";

    private Timer monitoringTriggerSwStateTimer = null;
    private UF2200Device.MonitoringTriggerSwStateTask monitoringTriggerSwStateTask = null;
    protected boolean monitoringTriggerSwStateMode = false;

    /**
     * 省電力設定（GCW）読み取り
     */
    @Override
    public int getSavingEnergy(final SavingEnergyCallback callback) {
        // The value is delivered only through the callback, so a read without one is rejected.
        // Setters accept a null callback and just skip notification.
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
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
            return Util.resultCodeSetter(153, 0);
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
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);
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
            return Util.resultCodeSetter(153, 0);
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
                    Log.info("コールバック 開始");
                    callback.onCallback(resultCode, resultCodeExtended);
                    Log.info("コールバック 終了");
                    return;
                }
                // reportSuppleType is already limited to 0 or 1, so FRC receives the same value.
                int writeNumVal = (reportSuppleType == 1) ? 1 : 0;
                configurationWrite(true, "FRC", writeNumVal,
                        new ConfigurationWriteListener() {

                            @Override
                            public void onWriteConfiguration(int resultCode,
                                                             int resultCodeExtended) {
                                Log.info("コールバック 開始");
                                callback.onCallback(resultCode,
                                        resultCodeExtended);
                                Log.info("コールバック 終了");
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
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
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
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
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
            return Util.resultCodeSetter(153, 0);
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
            return Util.resultCodeSetter(153, 0);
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
            return Util.resultCodeSetter(153, 0);
        }

        String com = CommandGenerator.genGetCarrierSenseLevelCommand();

        CommandBean bean = new CommandBean(com,
                CommandBean.CommandType.CommandTypeGetCarrierSenseLevel,
                callback, CommandBean.CallBackType.CallBackTypeRssiCallback, CenterManager.getOptionValue("Timeout"));

        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);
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
                return Util.resultCodeSetter(113, 0);
            }

            monitoringTriggerSwStateMode = true;
            monitoringTriggerSwStateTimer = new Timer();
            monitoringTriggerSwStateTask = new MonitoringTriggerSwStateTask(triggerEvent, errorEvent);
            // Delay 0 runs the first check immediately, then repeats every monitoringInterval
            // milliseconds. java.util.Timer throws IllegalArgumentException for a period of 0 or
            // less.
            monitoringTriggerSwStateTimer.schedule(monitoringTriggerSwStateTask, 0, monitoringInterval);
            Log.debug("監視間隔設定" + monitoringInterval);
            Log.info("startMonitoringTriggerSwState end");

                return Util.resultCodeSetter(0, 0);
        }
    }

    @Override
    public void stopMonitoringTriggerSwState(EndCallback callback) {
        synchronized (mTriggerLock)
        {
            Log.info("stopMonitoringTriggerSwState start");
            if (monitoringTriggerSwStateMode) {
                monitoringTriggerSwTaskCancel();
                CommandBean command = null;
                // The queue is peeked count times, but a command is polled only when the head
                // matches. Only a run of StartMonitoringTriggerSwState commands at the head is
                // removed. The first command of another type stays at the head, so every later
                // peek returns it and nothing else is polled.
                int count = inputQueue.size();
                for (int i = 0; i < count; i++) {
                    command = inputQueue.peek();
                    if (command.getCommandType() == CommandBean.CommandType.CommandTypeStartMonitoringTriggerSwState) {
                        inputQueue.poll();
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
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
    }

    private ReadBarcodeCallback m_ReadBarcodeCallback = null;
    protected boolean m_isStopReadBarcode = true;
    private String m_soundfile1;
    private String m_soundfile2;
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
            createBarcodeSoundSettingFIle(settingfilePath);
        }
        //設定したバーコード読取音ファイルの存在有無
        String soundfilePath1 = mStoragePath + "/TEC/sound/" + m_soundfile1;
        String soundfilePath2 = mStoragePath + "/TEC/sound/" + m_soundfile2;
        File settingFile1 = new File(soundfilePath1);
        File settingFile2 = new File(soundfilePath2);

        // If either configured file is missing, both names and the mode revert together. The pair
        // is never mixed from configured and default.
        if (!settingFile1.exists() || !settingFile2.exists()) {
            Log.error("設定したバーコード読取音ファイルが無い");
            //初期設定のバーコード読取ファイルの存在有無
            String soundDefauleFilePath1 = mStoragePath + "/TEC/sound/" + KEY_DEFAULT_SOUNDFILE1;
            String soundDefauleFilePath2 = mStoragePath + "/TEC/sound/" + KEY_DEFAULT_SOUNDFILE2;
            File soundDefauleFile1 = new File(soundDefauleFilePath1);
            File soundDefauleFile2 = new File(soundDefauleFilePath2);
            if (!soundDefauleFile1.exists()) {
                Log.error("バーコード読取音デフォルトファイルがない");
                //初期設定のバーコード読取ファイルを作成する
                createBarcodeSoundFIle(soundDefauleFile1, KEY_DEFAULT_SOUNDFILE1_NAME,context);
            }
            if (!soundDefauleFile2.exists()) {
                Log.error("バーコード読取音デフォルトファイルがない");
                //初期設定のバーコード読取ファイルを作成する
                createBarcodeSoundFIle(soundDefauleFile2, KEY_DEFAULT_SOUNDFILE2_NAME,context);
            }

            //デフォルトファイルを使う。
            m_soundfile1 = KEY_DEFAULT_SOUNDFILE1;
            m_soundfile2 = KEY_DEFAULT_SOUNDFILE2;
            // The mode is reset to 0 even if the configured mode was valid.
            m_soundmode = Integer.parseInt(KEY_DEFAULT_SOUNDMODE);
        }

    }
}
