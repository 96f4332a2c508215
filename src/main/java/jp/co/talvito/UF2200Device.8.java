package jp.co.talvito;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.RssiCallback;

/**
 * Device implementation for UF2200 readers. Public methods only check input and enqueue commands.
 * A return of 0 means the command was queued; the real outcome arrives later through the callback.
 */
class UF2200Device extends AbstractDevice {

    //////////////////////////////////////
    ///  コマンド送信系のプロパティ　　　　　 ///
    //////////////////////////////////////

    // 入力コマンド管理キュー
    protected ConcurrentLinkedQueue<CommandBean> inputQueue =
            new ConcurrentLinkedQueue<CommandBean>();

    // 優先コマンドを入れる実行コマンドキュー
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue =
            new ConcurrentLinkedQueue<CommandBean>();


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
            return Util.resultCodeSetter(153, 0);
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
        if (qValue < 0 || 15 < qValue) {
            Log.error("パラメータ qValueが範囲外");
            return Util.resultCodeSetter(153, 0);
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
            return Util.resultCodeSetter(153, 0);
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
                                callback.onCallback(0, null, 109, 0);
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
                                callback.onCallback(1001, frequencyList, 0, 0);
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
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            // 入力コマンドキューに送る。
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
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
        if (frequencyChannel != 1001 &&
                (1 > frequencyChannel || frequencyChannel > 6) &&
                (1 > frequencyChannel || frequencyChannel > 18)) {
            Log.error("パラメタfrequencyChannelが範囲外");
            return Util.resultCodeSetter(153, 0);
        }
        // Accepted channels are 1001 (automatic) or 1-18. A bad channel reports extended code 0;
        // list problems report extended code 1.
        if (frequencyChannel == 1001) {
            if (autoFrequencyList == null || autoFrequencyList.size() == 0) {
                // 自動選択の時にはautoFrequencyListは必須。
                Log.error("FrequencyChannelTypeAutoの時はautoFrequencyListが必須");
                return Util.resultCodeSetter(153, 1);
            }
            // At most 12 channels, matching the 12 slots written as three blocks of four.
            if (autoFrequencyList.size() > 12) {
                Log.error("autoFrequencyListのサイズは12以下でなければならない");
                return Util.resultCodeSetter(153, 1);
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
                    return Util.resultCodeSetter(153, 1);
                }
            }
        }

        //////////////////////////////////////////
        //   設定値リストを作成
        //////////////////////////////////////////
        // 使わないところは-1を埋めておく。
        ArrayList<Integer> fixChannelList = new ArrayList<Integer>(12);
        // Twelve slots, with unused ones set to -1, so every block written carries exactly four
        // values.
        for (int i = 0; i < 12; i++) {
            fixChannelList.add(-1);
        }

        // リスト作成
        if (frequencyChannel == 1001) {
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
        ArrayList<Integer> firstList = new ArrayList<Integer>(fixChannelList.subList(0, 4));
        // Block 1 (slots 0-3) goes through inputQueue. Blocks 2 and 3 are sent from the listener
        // as priority commands.
        return setIndividualFrequency(false, 1, firstList,
                new ConfigurationWriteFrequencyListener() {
                    @Override
                    public void onWriteConfigurationFrequency(int individualIndex, int resultCode, int resultCodeExtended) {
                        // A failed block stops the sequence; later blocks are not sent.
                        if (resultCode != 0) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                            return;
                        }
                        individualIndex++;
                        if (individualIndex < 4) {
                            // Block n covers slots (n-1)*4 to n*4-1, so block 2 is slots 4-7 and
                            // block 3 is slots 8-11.
                            ArrayList<Integer> nextList = new ArrayList<Integer>(fixChannelList.subList((individualIndex - 1) * 4, individualIndex * 4));
                            int ret = setIndividualFrequency(true, individualIndex, nextList, this);
                            if (ret != 0) {
                                Log.info("コールバック 開始");
                                callback.onCallback(ret, 0);
                                Log.info("コールバック 終了");
                            }
                        } else {
                            // Success is reported only after block 3 has been written.
                            Log.info("コールバック 開始");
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
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            // 入力コマンドキューに送る。
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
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
            return Util.resultCodeSetter(153, 0);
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
            return Util.resultCodeSetter(106, 0);
        } else {
            return Util.resultCodeSetter(0, 0);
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
            return Util.resultCodeSetter(153, 0);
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
                return Util.resultCodeSetter(106, 0);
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
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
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
            return Util.resultCodeSetter(153, 0);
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
            return Util.resultCodeSetter(106, 0);
        } else {
            return Util.resultCodeSetter(0, 0);
        }
    }
}
