package jp.co.talvito;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.ResultCallback;

/**
 * Device class for the UF2200 that gets and sets the antenna duplicate check and the misreading
 * prevention setting by reading and writing the PCW and PP1 configuration values. It also starts,
 * stops and switches the continuous read modes.
 */
class UF2200Device extends AbstractDevice {

    /**
     * Maps a String key to a Date. It is cleared each time power automatic adjustment continuous
     * read mode starts.
     */
    protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<>();
    protected DataEventHandler dataEventHandler         = null; // 継続リード データイベントハンドラ

    private ResultCallback stopCallback = null;
    private boolean stopReqFlg = false;
    /**
     * Static, so every instance shares this one lock for start, stop and mode changes.
     */
    static final Object mLock = new Object();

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
    private boolean modeChangingFlag = false;
    protected boolean m_isStopReadBarcode = true;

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
            return Util.resultCodeSetter(153, 0);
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
                        configurationRead(false, "PCW", new ConfigurationReadListener() {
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
                                    int writeVal = (checked == 1) ? 1 << 22 : 0;

                                    // D22以外の値は変えずに書き戻すように作成
                                    int confWriteVal = (readValue & ~(1 << 22)) | writeVal;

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
                    } catch (InterruptedException e) {
                        // The permit was never acquired on this path, so there is nothing to
                        // release here.
                        e.printStackTrace();
                        Log.error(e.getMessage());

                        if (null != callback) {
                            Log.info("コールバック 開始");
                            callback.onCallback(106, 0);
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
            return 106;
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
            return Util.resultCodeSetter(153, 0);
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

                        configurationRead(false, "PCW", new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                                if (resultCode == 0) {
                                    // Gives 1 when D22 is set. For example, 0x00400000 gives 1 and
                                    // 0x003FFFFF gives 0.
                                    int checked = ((readValue & (1 << 22)) == (1 << 22)) ? 1 : 0;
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
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.error(e.getMessage());
                        Log.info("コールバック 開始");
                        callback.onCallback(0, 106, 0);
                        Log.info("コールバック 終了");
                    }
                }
            });
            executor.shutdown();
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return 106;
        }
        return 0;
    }

    //---------------------------------------------------------
    //誤読防止設設定関数
    //---------------------------------------------------------
    private int readValPCW = 0;
    /**
     * Table entry for the id of the latest setMisreadingPreventionSettings call. Its write
     * listeners read the keys "PCWD70" and "PP1" from it.
     */
    private HashMap<String, Integer> mapWriteValue = null;

    // 誤読防止設定設定取得関数
    @Override
    public int getMisreadingPreventionSettings(MisreadingPreventionSettingsCallback callback) {
        if (null == callback) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }
        // Reset before the read. The nested PP1 listener takes its D7-0 from this field.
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
                        int pcwD70 = readValPCW & 0xFF;
                        // A negative id means the PP1 and D7-0 pair matches no table entry. That
                        // case is reported as 106.
                        int id = Util.getIdFromMisreadingPreventionSettingsTable(readValPP1, pcwD70);
                        if (id < 0) {
                            Log.info("コールバック 開始 resulcode = 106");
                            callback.onCallback(0, 106, 0);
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
        mapWriteValue = Util.getMisreadingPreventionSettingsTableValue(id);
        if (null == mapWriteValue) {
            Log.error("パラメータ 読取識別番号不正:" + id);
            return Util.resultCodeSetter(153, 0);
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
                    configurationWrite(true, "PCW", writePCWValue, new ConfigurationWriteListener() {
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
                                    configurationWrite(true, "PP1", mapWriteValue.get("PP1"), new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                            if (null != callback) {
                                                Log.info("コールバック 開始");
                                                callback.onCallback(resultCode, resultCodeExtended);
                                                Log.info("コールバック 終了");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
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
            return Util.resultCodeSetter(153, 0);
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
        // A nonzero return from configurationRead takes priority. Otherwise the returned value is
        // whatever a write listener last stored.
        if (0 != nRet) {
            setPCWD70ResultCode = nRet;
        }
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
            return Util.resultCodeSetter(151, 1);
        }

        // タイムアウト時間( -1 or 6秒以上, 10分以内 )をチェックする
        if ((timeout != -1) && ((timeout < 6000) || (timeout > 600000))) {
            Log.error("タイムアウトのパラメータ異常 = " + timeout);
            return Util.resultCodeSetter(153, 3);
        }

        // Once the arguments pass, the method returns 0. A conflicting mode is reported only
        // through callback, so callers must check the callback code.
        synchronized (mLock) {
            if (RfidProperty.isContinuousReadMode() == true) {
                Log.error("継続リード中");
                if (null != callback) {
                    callback.onCallback(151, 0);
                }
            } else if (false == m_isStopReadBarcode) {  // 連続読み取りの有無のチェック
                Log.error("既にバーコード継続リード実行中");
                if (null != callback) {
                    callback.onCallback(151, 1);
                }
            } else if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true || modeChangingFlag == true) {
                Log.error("電波出力自動調整連続読取モード中");
                if (null != callback) {
                    callback.onCallback(151, 3);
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
                            new Timer().schedule(new ContinuousReadTask(timeout, null, null, errorEvent), 1);
                        }
                    }
                });
            }
            Log.info("startPowerAutomaticAdjustmentContinuousReadMode end");
        }
        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback callback) {
        synchronized (mLock) {
            Log.info("stopPowerAutomaticAdjustmentContinuousReadMode start");
            // A second stop while one is pending is refused with 106/3. The callback must not be
            // null here.
            if (stopReqFlg) {
                Log.error("電波出力自動調整連続読取モード停止中です");
                callback.onCallback(106, 3);
            } else {
                // This only records the request and stores the callback. Nothing in this method
                // invokes stopCallback.
                stopReqFlg = true;

                // 停止イベントをキャッシュする.
                stopCallback = callback;
            }
            Log.info("stopPowerAutomaticAdjustmentContinuousReadMode end");
        }
        return Util.resultCodeSetter(0, 0);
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
                callback.onCallback(106, 4);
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
        return Util.resultCodeSetter(0, 0);
    }


}
