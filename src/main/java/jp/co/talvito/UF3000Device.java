/*
 * Adapts the inherited UF2200 reader driver to the UF3000 model. All traffic goes through one
 * UF3000Connection, which tries USB first and falls back to BLE. Model-specific rules are
 * overridden here: power and tag-speed ranges, battery status bits, barcode type and data mapping,
 * and firmware-image layout constants. The request methods check arguments (under mLock where they
 * synchronize), wrap a generated command in a CommandBean and offer it to the inherited
 * inputQueue. Their return code only reports whether queuing worked; the callback or handler
 * stored in the bean goes with the command. Inherited flags such as m_isStopReadBarcode,
 * requestBreak and startReadTagsExStartingFlag are shared state that decides which requests are
 * accepted.
 */
package jp.co.talvito;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.model.TagPack;

public class UF3000Device extends UF2200Device {
    /**
     * Transport used by every send, abort, connect and permission query in this class; created
     * once in the constructor.
     */
    private UF3000Connection uf3000Connection;

    /**
     * コンストラクタ。
     *
     * @param context  Context.
     * @param listener DeviceListener.
     */


    public UF3000Device(Context context, DeviceListener listener) {
        // The superclass constructor runs first, so bluetoothConnectionListener and the queues it
        // uses already exist when the connection is built below.
        super(context, listener);
        uf3000Connection = new UF3000Connection(context, bluetoothConnectionListener);

        this.listener = listener;

        // Both queues are emptied before use, and setFWDownLoadParam runs last so its UF3000
        // values replace any download constants the superclass constructor set.
        inputQueue.clear();
        currentExecCommandQueue.clear();
        setFWDownLoadParam();
    }

    /**
     * リーダとの接続を確立する。<br>
     * USBデバイスのオープンに失敗した場合は、BLE接続を試みる。<br>
     * ペアリング済みリーダと接続する。<br>
     *
     * @param address 接続先のアドレス<br>
     *                （MACアドレスまたは"USB"）
     * @return 成功／失敗結果
     */
    @Override
    public boolean connect(String address) {
        // connectAddress is recorded even when the USB path is taken and the argument is never
        // used for the link itself.
        Log.info("Start address = " + address);
        connectAddress = address;

        boolean ret = false;
        // An existing USB link short-circuits the call, so repeated connects do not reopen the
        // device.
        if (uf3000Connection.isUSBConnected()) {
            Log.info("already connected to USB");
            return true;
        }

        ret = uf3000Connection.usbOpen();
        Log.info("usbConnection.usbOpen() = " + ret);
        if (!ret) {
            // "USB" in any letter case means USB only: a failed open ends here instead of falling
            // back to BLE with a non-MAC address.
            if (address.equalsIgnoreCase("USB")) {
                Log.error("Failed to open USB device...error end");
                return false;
            }

            Log.error("Failed to open USB device...Try BLE connection");
            return uf3000Connection.connect(address);
        }

        Log.info("Successful opening of USB device");
        Log.info("CommunicationMode = " + RfidProperty.getCommunicationMode());
        // The state-change notification (state 11) and the online state are only emitted when the
        // mode actually switches to USB, so a reconnect already in USB mode does not repeat them.
        if (RfidProperty.getCommunicationMode() != TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) {
            RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt());
            RfidProperty.setClaimed(true);
            final int STATE_CONNECTED = 11;
            listener.onStateChanged(STATE_CONNECTED);
            RfidProperty.setConnectionState(TecRfidSuite.ConnectStateOnline);
        }
        // The connection is always told "USB" on this path, whatever address the caller passed.
        return uf3000Connection.connect("USB");
    }


    /**
     * リーダとの接続を切断する。<br>
     */
    @Override
    public void dissconnect() {
        // The transport is closed first, then the reader is marked offline and any pending timeout
        // timer is dropped.
        Log.info("Start");
        if (uf3000Connection != null) {
            uf3000Connection.dissconnect();
        }
        // ConnectStateOffline is set even when there is no connection object, and any pending
        // timeout timer is cancelled.
        RfidProperty.setConnectionState(TecRfidSuite.ConnectStateOffline);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            // Nulling the reference lets later code see that no timeout is pending.
            timeoutTimer = null;
            Log.debug("Cancel T+ Timeout.");
        }
    }

    /**
     * 処理中のメッセージをキャンセルする。<br>
     *
     * @return 成功／失敗結果
     */
    @Override
    public int clearOutput() {
        Log.info("Start");
        // requestBreak is raised before the break-end marker is queued, so code watching the flag
        // can stop early. It is lowered again if the queue refuses the marker, so a failed call
        // leaves no break pending.
        requestBreak = true;
        // The marker carries an empty command, no callback and a zero timeout; it only signals the
        // end of a break.
        CommandBean breakEnd = new CommandBean("", CommandBean.CommandType.CommandTypeBreakEnd, null, null, 0);
        if (!inputQueue.offer(breakEnd)) {
            requestBreak = false;
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }
        // 処理中断要求
        if (uf3000Connection != null) {
            // The abort is sent only after the marker is queued successfully.
            uf3000Connection.abort();
        }
        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    @Override
    protected boolean sendMessage(String message, int timeoutTime) {
        Log.info("Start");
        // An empty message sends nothing and reports failure. Otherwise the text is encoded as
        // UTF-8 bytes before writing.
        if (0 < message.length()) {
            Log.info("Send command = " + message);
            byte[] send = message.getBytes(Charset.forName("UTF-8"));
            return uf3000Connection.write(send, timeoutTime);
        }
        return false;
    }

    @Override
    protected boolean sendData(byte[] data, int timeoutTime) {
        // Raw bytes go to the transport unchanged, unlike sendMessage, which encodes text first.
        return uf3000Connection.write(data, timeoutTime);
    }


    @Override
    public boolean isUSBPermission() {
        return uf3000Connection.isUSBPermission();
    }

    /**
     * Read barcode stop request.
     *
     * @param callback Function to be called when the barcode stops.
     * @return 0: success  0 except 0: fail (Log output)
     */
    @Override
    public int stopReadBarcode(ReadBarcodeCallback callback) {
        // Holding mLock keeps this stop from interleaving with startReadTagsEx, which checks
        // m_isStopReadBarcode under the same lock.
        synchronized (mLock) {
            Log.info("Start callback = " + callback);

            if (callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            // A true flag means no barcode read is active, so the call returns OPOS_E_ILLEGAL with
            // sub-code 1.
            if (m_isStopReadBarcode) {
                Log.error("No startReadBarcode");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 1);
            }
            // The flag is set before anything is sent, so even if queuing fails below the driver
            // treats barcode reading as stopped.
            m_isStopReadBarcode = true;

            // 入力系のキューをクリア
            inputQueue.clear();

            // 読み込み中断要求
            if (uf3000Connection != null) {
                uf3000Connection.abort();
            }

            String com = CommandGenerator.genStopReadBarcodeCommand();
            // Over USB the shared "Timeout" option is replaced with 200.
            int timeout = CenterManager.getOptionValue("Timeout");
            if (uf3000Connection != null && uf3000Connection.isUSBConnected()) {
                timeout = 200;
            }

            CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeStopReadBarcode,
                    callback, CommandBean.CallBackType.CallBackTypeStopReadBarcodeCallback, timeout);

            if (!inputQueue.offer(bean)) {
                Log.error("failed to offer to inputQueue");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }

            if (uf3000Connection != null && uf3000Connection.isUSBConnected()) {
                try {
                    // wait releases mLock for up to 1000 ms, so other code synchronized on mLock
                    // can run meanwhile. Success is returned whether the wait was notified or
                    // timed out, and an interrupt is only logged.
                    mLock.wait(1000);
                } catch (InterruptedException e) {
                    Log.error("failed to Thread.sleep" + e.getMessage());
                }
            }

            Log.info("End");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }
    }

    /**
     * Check whether UF3000 can be used.<br>
     *
     * @return boolean True: Available, False: Not available
     */
    @Override
    protected boolean isAvailableUF3000() {
        // Always true here, so in startReadTagsEx only the firmware-version test can reject on
        // model grounds.
        return true;
    }

    /**
     * UF3000用：出力パワーチェック
     * UF2200とはパワー帯が違うため、引数のパワーが出力可能か調べる。
     *
     * @param Power 確認したい出力パワー値
     * @return boolean True: Power設定可能 False: Power設定不可
     */
    @Override
    protected boolean checkPowerRange(int Power) {
        // The two ranges overlap, so any value from -2 through 31 inclusive is accepted: for
        // example 25 passes, while 32 and -3 fail.
        if ((-2 <= Power && Power <= 21) || (-2 <= Power && Power <= 31)) {
            return true;
        }

        return false;
    }

    /**
     * タグ速度設定範囲チェック。<br>
     * <br>
     *
     * @param TagSpeedType タグ速度タイプ（TagReadSpeedTypeを参照）
     * @return boolean True: OK False: NG
     */
    @Override
    protected boolean checkTagReadMode(int TagSpeedType) {
        // Accepts any speed type whose int value lies inclusively between FM0_TYPE and FM0_300K.
        if (TagSpeedType <= TecRfidSuite.TagReadSpeedType.FM0_300K.getInt() && TagSpeedType >= TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {
            return true;
        }
        return false;
    }

    /*
    *バッテリー残量解析。<br>
    * @param rcv_data 電池残量比率データ<br>
    * @return 充電状態<br>
    */
    @Override
    protected int analyzeBatteryData(int rcv_data) {
        // Bit layout as masked below: bit 15 AC adapter, bit 14 USB charging, bit 8 temperature
        // error, bit 7 charge state, bits 0–6 battery value (0–127).
        Log.info("Start. value:" + String.format("%08x", rcv_data));
        try {
            int ACAdapter = (rcv_data & 0x8000);
            int USBCharging = (rcv_data & 0x4000);
            int TempError = (rcv_data & 0x0100);
            int ChargeState= (rcv_data & 0x0080);
            int BatteryVal = (rcv_data & 0x007F);

            // Battery Charging
            if ((ACAdapter != 0) && (ChargeState == 0) && (BatteryVal != 100) && (TempError == 0)) {
                return 1;
            }
            // USB Charging
            if ((ACAdapter == 0) && (USBCharging != 0) && (ChargeState == 0) && (BatteryVal != 100) && (TempError == 0)) {
                // USB charging returns 2 only outside continuous read mode and with no barcode
                // read running. Otherwise it falls through to 3, as does a value of exactly 100,
                // bit 7 set or a temperature error.
                if ((RfidProperty.isContinuousReadMode() == false) && (m_isStopReadBarcode == true)) {
                    return 2;
                }
            }

            return 3;
        } finally {
            Log.info("End");
        }
    }

    /**
     * These five overrides pass their arguments straight to the UF2200 implementation and return
     * its result unchanged.
     */
    @Override
    public int getSdkOptions(final HashMap<String, String> sdkoptions) {
        return (super.getSdkOptions(sdkoptions));
    }
    @Override
    public int setSdkOptions(HashMap<String, String> sdkoptions) {
        return (super.setSdkOptions(sdkoptions));
    }
    @Override
    public int setFrequency(int channel, ArrayList<Integer> FrequencyList, ResultCallback callback) {
        return (super.setFrequency(channel, FrequencyList, callback));
    }
    @Override
    public int takeContinuousTag(Map<String, TagPack> tags) {
        return (super.takeContinuousTag(tags));
    }
    @Override
    public int getFWFileVersion(String FWfilename, ArrayList<String> FWVersion) {
        return (super.getFWFileVersion(FWfilename, FWVersion));
    }

    /**
     * UF2200形式のバーコードタイプストリングを、UF3000用のタイプストリングに変換する。<br>
     */
    @Override
    protected String convertUF2200BarcodeType(String bctype_string, int bclength, String bcdata) {
        // Maps the UF2200 type letter to the UF3000 letter. Any code not listed below becomes "X".
        String bcstr = bctype_string;

        //タイプ判定補正
        if (bctype_string.equals("A")){
            // Type "A" covers the EAN/UPC family and is split by length and a leading "0". The
            // branches are checked in order, so 12 digits, or 13 starting with "0", become UPC-A
            // before the EAN13 test is reached.
            boolean isPrefix0 = bcdata.startsWith("0");
            if((bclength == 12) || ((bclength == 13) && isPrefix0)){
                //UPC-A
                bcstr = "C";
            }else if (((bclength == 8) && isPrefix0)||(bclength == 7)||(bclength == 6)){
                //UPC-E
                bcstr = "D";
            }else if((bclength == 8) && !isPrefix0){
                //EAN8
                bcstr = "A";
            }else if((bclength == 13) && !isPrefix0) {
                //EAN13
                bcstr = "B";
            }else if(bclength >= 14){
                //Coupon(GS1-128)
                bcstr = "M";
            } else {
                //その他
                bcstr = "X";
            }
        }else if(bctype_string.equals("B")){
            bcstr = "V";
        }else if(bctype_string.equals("C")){
            bcstr = "R";
        }else if(bctype_string.equals("D")){
            // "D" and "K" both map to "T".
            bcstr = "T";
        }else if(bctype_string.equals("E")){
            bcstr = "U";
        }else if(bctype_string.equals("F")) {
            bcstr = "N";
        }else if(bctype_string.equals("G")) {
            bcstr = "O";
        }else if(bctype_string.equals("K")) {
            bcstr = "T";
        }else if(bctype_string.equals("R")){
            bcstr = "y";
        }else if(bctype_string.equals("T")) {
            bcstr = "m";
        }else if(bctype_string.equals("X")) {
            bcstr = "r";
        }else if(bctype_string.equals("P00")) {
            bcstr = "t";
        }else if(bctype_string.equals("P01")) {
            bcstr = "u";
        }else if(bctype_string.equals("P02")) {
            bcstr = "v";
        }else{
            bcstr = "X";
        }
        return bcstr;
    }

    /**
     * バーコードデータの補正を行う。現状GS1-128のみ対応。
     */
    @Override
    protected String convertUF2200BarcodeData(String bctype_string, int bclength, String bcdata) {
        String bcstr = bcdata;

        // Only type "K" is changed. With the "GS1-128DataType" option equal to 1, "0104912345"
        // becomes "]C10104912345"; any other option value or type returns the data as given.
        if(bctype_string.equals("K")){
            int gs1DataType = CenterManager.getOptionValue("GS1-128DataType");
            if(gs1DataType == 1) { /* UCC/EANフォーマットであった場合 */
                bcstr = "]C1" + bcdata; /* バーコードストリングにデータ識別子追加 */
            }
        }

        return bcstr;
    }

    /**
     * UF3000用ファームダウンロード関連のメンバ変数の初期化
     */
    private void setFWDownLoadParam() {
        // デバイスのFWVersionアドレス
        FWVER_SIZE = 0x34;
        // The regions sit back to back: version block at 0x100 of size 0x34 ends at 0x134, where
        // the 4-byte size info starts. That ends at 0x138, where the 2-byte write-end flag (bytes
        // 0x5A then 0xA5) is placed.
        FWVER_ADDR = 0x100;
        TEXT_MAXSIZE = 0xE0000;
        WRTENDFLG_SIZE = 2;
        CSUMDATA_SIZE = 2;
        SIZEINFO_SIZE = 4;
        SIZEINFO_ADDR = 0x134;
        WRTENDFLG_ADDR = 0x138;
        WRTENDFLG_DATA1 = 0x5A;
        WRTENDFLG_DATA2 = 0xA5;
        FWVersionNameOffset = 3;  /*  FWVersionをASCIIに変換時の文字間のスペース分  */
        // These lengths slice the version text read from the device; CompareModelNameSize is
        // shorter than ModelNameSize.
        HardwareNameSize = 13;
        ModelNameSize = 20;
        RegionNameSize = 4;
        FWVersionSize = 5;
        FWVersionDateSize = 10;
        CompareModelNameSize = 9;
    }

    @Override
    public int getBatteryLevel(BatteryLevelCallback callback) {
        // Unlike the stop and start-ex methods, this one does not take mLock; it only checks the
        // callback and queues the request.
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        String com = CommandGenerator.genGetBatteryLevelCommand();

        // Uses the UF3000-specific battery command type, and the "Timeout" option in effect when
        // the call is made.
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeGetBatteryLevelUF3000,
                callback, CommandBean.CallBackType.CallBackTypeBatteryLevelCallback, CenterManager.getOptionValue("Timeout"));

        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
        }

        return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
    }

    @Override
    public int startReadTagsEx(int cmd, String filterID, String filtermask, int start, int length, int timeout, String password, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
        synchronized (mLock) {
            // Firmware versions are compared as text, ignoring case, against "#00H". A null
            // version skips the test, and a lower version returns OPOS_E_ILLEGAL.
            if (!isAvailableUF3000() ||
                    (mFirmwareVer != null && (mFirmwareVer.compareToIgnoreCase("#00H") < 0))) {
                Log.error("A function is running on a reader with an unsupported FWVersion.FWVersion:" + mFirmwareVer);
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }

            // The busy checks run in order: a start already pending (sub-code 4), a barcode read
            // running (1), trigger monitoring (5). The first match decides the sub-code.
            if (startReadTagsExStartingFlag == true) {
                Log.error("ContinuousReadModeEx is starting");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 4);
            }

            if (!m_isStopReadBarcode) {
                Log.error("reading barcode is running");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 1);
            }

            if (monitoringTriggerSwStateMode == true) {
                Log.error("monitoring Trigger is running");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_RUNNING, 5);
            }

            if (errorEvent == null) {
                Log.error("errorEvent parameter is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 8);
            }

            // start is a byte offset from 0 to 0x1FFFE.
            if (start < 0 || 0x1FFFE < start) {
                Log.error("start parameter out of range.");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 4);
            }

            // The caller's original start and length are stored before cmd 1 rewrites them below,
            // so the block-data fields keep the requested range.
            offsetOfBlockData = start;
            lengthOfBlockData = length;

            if (cmd == 1) {
                if (length < 0 || 510 < length) {
                    Log.error("length parameter out of range.");
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 5);
                } else if (length == 0) {
                    readKind = 0;
                    start = 0;
                    length = 4;
                    offsetOfBlockData = start;
                    lengthOfBlockData = length;
                } else {
                    // A non-zero length is widened to begin at 0. For start 6 and length 4 the
                    // command covers bytes 0–10, while offsetOfBlockData stays 6.
                    readKind = 1;
                    length += start;
                    start = 0;
                }
            } else if (cmd == 6 || cmd == 4 || cmd == 7) {
                // Commands 6, 4 and 7 need at least 2 bytes and select readKind 2, 3 and 4.
                if (length < 2 || 510 < length) {
                    Log.error("length parameter out of range.");
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 5);
                }
                if (cmd == 6) {
                    readKind = 2;
                } else if (cmd == 4) {
                    readKind = 3;
                } else if (cmd == 7) {
                    readKind = 4;
                }
            } else {
                Log.error("Invalid parameter cmd.");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 1);
            }

            // Single-element arrays act as output parameters for the conversion below.
            int[] objDevPos = {0};
            int[] objDevBlocks = {0};
            int[] objRemStart = {0};
            int[] objRemEnd = {0};
            // 指定範囲をデバイスのワード単位に変換
            userScaleToDeviceScale(start, length, 2, 0, objDevPos, objDevBlocks, objRemStart, objRemEnd);

            if (objDevPos[0] > 0xFFFF) {
                Log.error("Offset is greater than 0xFFFF in words.");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 4);
            }
            if (objDevBlocks[0] > 0xFF) {
                Log.error("length is greater than 0xFF in words.");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 5);
            }

            // offsetOfCmd holds the word position converted back to bytes, e.g. word 3 gives 6.
            offsetOfCmd = objDevPos[0] * 2;

            if (timeout == -1) {
                // -1 selects the maximum, 600 * 1000 = 600000; other values must lie within
                // 6000–600000.
                timeout = 600 * 1000;
            } else if (timeout < 6000 || timeout > 600000) {
                Log.error("timeout parameter out of range.");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 6);
            }

            byte[] filterIDbyte = null;
            // A null or empty filter means no filter. Otherwise it must be hex with an even
            // length, so each pair of characters becomes one byte.
            if (filterID != null && filterID.length() > 0) {
                //Hex string check
                if (!Util.isHexString(filterID)) {
                    Log.error("A value other than HEX ASCII is specified in the parameter filterID.");
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
                }

                if (filterID.length() % 2 != 0) {
                    Log.error("The filterID contains a character string other than HEX ASCII." + filterID);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 2);
                }

                filterIDbyte = Util.asByteArray(filterID);
            } else {
                filterIDbyte = null;
            }

            byte[] filterMaskbyte = null;
            // The mask follows the same rules as the filter ID but reports sub-code 3.
            if (filtermask != null && filtermask.length() > 0) {
                //Hex string check
                if (!Util.isHexString(filtermask)) {
                    Log.error("A value other than HEX ASCII is specified in the parameter filtermask.");
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);

                }

                if (filtermask.length() % 2 != 0) {
                    Log.error("The filterID contains a character string other than HEX ASCII." + filtermask);
                    return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 3);
                }

                filterMaskbyte = Util.asByteArray(filtermask);
            } else {
                filterMaskbyte = null;
            }

            if (password != null) {
                // An empty password is treated as none; any other one must be exactly 8
                // characters.
                if (password.isEmpty()) {
                    password = null;
                } else {
                    if (password.length() != 8) {
                        Log.error("Invalid parameter password length.");
                        return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 7);
                    }
                }
            }

            // Timeout and handlers are stored only after every argument check has passed.
            startReadTagsExTimeout = timeout;
            dataEventHandler = dataEvent;  // DataEventHandlerを保持
            errorEventHandler = errorEvent;

            // Pending input and the duplicate buffer are cleared, so results from an earlier run
            // do not mix with this one.
            clearInput();
            twiceDuplicateBuffar.clear();

            // The command text carries the word position, word count and password. The filter and
            // mask bytes travel in the bean instead.
            String com = CommandGenerator.genStartReadTagsExCommand(cmd, objDevPos[0], objDevBlocks[0], password);

            CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeStartReadTagEx,
                    errorEventHandler, CommandBean.CallBackType.CallBackTypeStartReadTagsEx,
                    filterIDbyte, filterMaskbyte, timeout);

            if (!inputQueue.offer(bean)) {
                Log.error("failed to offer to inputQueue");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }
            Log.debug("Set startReadTagsExStartingFlag = true.");
            // The flag is raised only after a successful offer, so a rejected request does not
            // block later starts.
            startReadTagsExStartingFlag = true;

            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }
    }


    @Override
    public int stopReadTagsEx(ResultCallback callback) {
        synchronized (mLock) {
            // No check is made that a read is running; the stop is queued whenever the callback is
            // present, and startReadTagsExStartingFlag is not changed here.
            if (callback == null) {
                Log.error("callback parameter is null");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
            }

            String com = CommandGenerator.genStopReadTagExCommand();

            CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeStopReadTagEx,
                    callback, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, CenterManager.getOptionValue("Timeout"));

            if (!inputQueue.offer(bean)) {
                Log.error("failed to offer to inputQueue");
                return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ILLEGAL, 0);
            }

            return Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, 0);
        }
    }

}
