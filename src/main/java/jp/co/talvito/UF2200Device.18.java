package jp.co.talvito;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.BatteryReadCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.USBChargingCallback;

class UF2200Device extends AbstractDevice {

    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();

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
                    String modelName = firmVer.substring(16, 36).trim();
                    String region = firmVer.substring(36, 39).trim();
                    String firmWareVer = firmVer.substring(41, 45).trim();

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
                        callback.onCallback(156, 0);
                    } else {
                        callback.onCallback(0, 0);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    if(null != callback) {
                        callback.onCallback(106, 0);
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
                return Util.resultCodeSetter(153, 0);
            }

            if(false == isAvailableUF3000()) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            final int result = configurationRead(false, "GCW", new ConfigurationReadListener() {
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
            return result;
        } finally {
            Log.info("end");
        }
    }

    @Override
    public int setUSBCharging(final int charging, final ResultCallback callback) {
        Log.info("start. charging:" + charging);
        if(charging != 0 && charging != 1){
            Log.error("charging is invalid:" + charging);
            return Util.resultCodeSetter(153, 0);
        }

        if(false == isAvailableUF3000()) {
            Log.error("Device is not UF-3000");
            return Util.resultCodeSetter(156, 0);
        }

        try {
            final int result = configurationRead(false, "GCW", new ConfigurationReadListener() {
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

            return result;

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
                return Util.resultCodeSetter(153, 0);
            }

            if(false == isAvailableUF3000()) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            final int result = configurationRead(false, "MS1", new ConfigurationReadListener() {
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
            return result;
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
    private Semaphore mSemaphore;

    /**
     * アンテナのORIENTATIONの設定を行う
     */
    @Override
    public int setAntennaPolarization(final int polarization, final ResultCallback callback) {
        Log.info("start");

        try {

            if(false == isAvailableUF3000()) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            // Only 0 to 2 are accepted, because the value must fit in the two bits it is written
            // to.
            if(!(polarization >= 0 && polarization <= 2)) {
                Log.error("polarization is invalid. polarization:" + polarization);
                return Util.resultCodeSetter(153, 0);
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
                                                   callback.onCallback(resultCode, resultCodeExtended);
                                                   Log.info("callback end");
                                                   mSemaphore.release();
                                                }
                                            }
                                        });
                                        if (0 != ret) {
                                            Log.error("configurationWrite error. ret:" + ret);
                                            Log.info("callback start");
                                            callback.onCallback(155, 0);
                                            Log.info("callback end");
                                            mSemaphore.release();
                                            return;
                                        }
                                    } else {
                                        // 失敗
                                        Log.error("onReadConfiguration returns error. resultCode:" + resultCode);
                                        Log.info("callback start");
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
                                callback.onCallback(155, 0);
                                Log.info("callback end");
                                mSemaphore.release();
                                return;
                            }

                            try {
                                if(!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                    // タイムアウト発生
                                    Log.error("timeout has occurred");
                                    Log.info("callback start");
                                    callback.onCallback(112, 0);
                                    Log.info("callback end");
                                    return;
                                }
                            } catch (InterruptedException e) {
                                Log.error(e.getMessage());
                                Log.info("callback start");
                                callback.onCallback(155, 0);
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
                        callback.onCallback(0, 0);
                        Log.info("callback end");
                    }
                });
                executor.shutdown();
            } catch(RejectedExecutionException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(106, 0);
            }

            // A return of 0 only means the work was started. The outcome of the register updates
            // arrives through the callback.
            return Util.resultCodeSetter(0, 0);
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
                return Util.resultCodeSetter(153, 0);
            }

            if(false == isAvailableUF3000()) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            final int result = readMemoryLong(false, "SW0", new ReadMemoryLongListener() {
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
                    int retVal;
                    if(0 == maskVal){
                        retVal = 0; // 無効
                    } else {
                        retVal = 1; // 有効
                    }

                    //コールバックを発行
                    Log.info("callback start");
                    callback.onCallback(retVal, resultCode, resultCodeExtended);
                    Log.info("callback end");
                }
            });

            return result;

        } finally {
            Log.info("end");
        }
    }

    @Override
    public int setThermalControl(final int control, final ResultCallback callback) {
        Log.info("start. control:" + control);
        if(control != 0 && control != 1){
            Log.error("control is invalid:" + control);
            return Util.resultCodeSetter(153, 0);
        }

        if(false == isAvailableUF3000()) {
            Log.error("Device is not UF-3000");
            return Util.resultCodeSetter(156, 0);
        }

        try {
            final int result = readMemoryLong(false, "SW0", new ReadMemoryLongListener() {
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
                        val = 0x80000000;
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

            return result;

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
            return Util.resultCodeSetter(153, 0);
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

        return Util.resultCodeSetter(0, 0);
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
            return Util.resultCodeSetter(106, 0);
        }
        return Util.resultCodeSetter(0, 0);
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
    protected static int FWVER_ADDR = 0x100;        //ファームバージョン名のアドレス
    protected static int TEXT_MAXSIZE = 0x00065000;//テキストのサイズ
    protected static int WRTENDFLG_SIZE = 2;       //書込み終了フラグのサイズ
    protected static int CSUMDATA_SIZE = 2;        //チェックサムのデータサイズ
    protected static int SIZEINFO_SIZE = 4;        //ファイル情報のサイズ
    protected static int SIZEINFO_ADDR = 0x134;    //ファイル情報のアドレス
    protected static int WRTENDFLG_ADDR = 0x138;   //書込み終了フラグのアドレス
    protected static int WRTENDFLG_DATA1 = 0x5A;     //書込み終了フラグ1
    protected static int WRTENDFLG_DATA2 = 0xA5;     //書込み終了フラグ2
    protected static int FWVersionNameOffset = 3;
    protected static int HardwareNameSize = 13;
    protected static int ModelNameSize = 20;
    protected static int RegionNameSize = 4;
    protected static int FWVersionSize = 5;
    protected static int FWVersionDateSize = 10;
    protected static int CompareModelNameSize = 20;

    private Semaphore mSemaphoreUpdateFW;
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
            nRet = fileConvert(FWfile, version, true);
            return nRet;
        } catch (IOException e) {
            Log.error(e.getMessage());
            return 201;
        } finally {
            Log.info("End version:" + version);
        }
    }
}
