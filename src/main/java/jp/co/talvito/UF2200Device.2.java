package jp.co.talvito;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {

    private BluetoothConnection bluetoothConnection = null;
    protected DeviceListener listener = null;
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<CommandBean>();
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();
    private HashMap<String, TagPack> dataEventBuffar = new HashMap<String, TagPack>();
    protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<String, Date>();
    protected DataEventHandler dataEventHandler = null;
    protected int startReadTagsExTimeout = 600000;
    protected Timer timeoutTimer = null;
    protected ErrorEventHandler errorEventHandler = null;
    protected boolean startReadTagsExStartingFlag = false;

    protected int readKind = 0;
    protected int offsetOfBlockData = 0;
    protected int lengthOfBlockData = 0;
    protected int offsetOfCmd = 0;

    CommandBean saveCommand = null;

    static final Object mLock = new Object();

    AplResultBean masterTDRet = null; // Retained until TD ends

    protected boolean requestBreak = false;

    public int mPhaseReport = 0;         // Report phase selection function
    public int mRssiReport = 0;          // Report tag square input level selection function
    public int mAntennaReport = 0;       // Report output antenna
    public int mDuplicationCheck = 0;


    // Semaphore with one permit (used exclusively)
    private Semaphore mPhaseSemaphore = new Semaphore(1);

    public String mFirmwareVer;

    private boolean sendCommandRunnableAbortFlag = false;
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
                            mFirmwareVer = firmVer.substring(41, 45).trim();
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
                    connectionLostAppBean.setResultCode(155,0);
                } else {
                    connectionLostAppBean.setResultCode(107,0);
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
                            currentExecCommandQueue.poll();
                        }
                    }

                    mPhaseSemaphore.release();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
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
                    currentExecCommandQueue.poll();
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
                    currentExecCommandQueue.poll();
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
                                errorEventHandler.onEvent(112, 0);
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
                                    currentExecCommandQueue.poll();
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
                                if ((dataEventBuffar.size() + workTaglist.size()) >= 3000) {
                                    for (Map.Entry<String, TagPack> e : workTaglist.entrySet()) {
                                        dataEventBuffar.put(e.getKey(), e.getValue());
                                        if (dataEventBuffar.size() > 3000) {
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
                        currentExecCommandQueue.poll();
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
                timeOutAppBean = new AplResultBean(command);
                if(requestBreak) {
                    timeOutAppBean.setResultCode(155,0);
                } else {
                    if (isCheckSumError) {
                        timeOutAppBean.setResultCode(154, 0);
                    } else if (isFWTimeout) {
                        if (command.checkGeneralCommand()) {
                            timeOutAppBean.setResultCode(107, 0);
                        } else {
                            // Return a normal command to be timed out
                            timeOutAppBean.setResultCode(112, 0);
                        }
                    } else {
                        // Return a normal command to be timed out
                        timeOutAppBean.setResultCode(112, 0);
                    }
                }
                fireCallback(timeOutAppBean);
            }

            if (RfidProperty.isContinuousReadModeEx()) {
                timeOutAppBean = new AplResultBean(saveCommand);
                if (isCheckSumError) {
                    timeOutAppBean.setResultCode(154, 0);
                } else {
                    if (!isFWTimeout) {
                        timeOutAppBean.setResultCode(112, 0);
                    }
                }

                fireCallback(timeOutAppBean);
            }

        }


        @Override
        public void onConnected(String deviceName) {

        }

    };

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
}
