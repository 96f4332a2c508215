package jp.co.talvito;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.DoubleReadModeCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.ResultCallback;

/**
 * UF2200Device
 */
class UF2200Device extends AbstractDevice {

    private BluetoothConnection bluetoothConnection = null;

    // store load command queue
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();

    private FWUpdateEventHandler updateEventHandler;
    /**
     * mStoragePath
     */
    public String mStoragePath = Environment.getExternalStorageDirectory() + "";

    /** For ASCII2HEX */
    /** TEXT_MAXSIZE Temp Work buffer size */
    protected static int FWVER_SIZE           = 0x34;
    /**
     * Block layout: version at 0x100 to 0x133 (0x100+0x34 = 0x134), size info at 0x134 to 0x137,
     * and the write-end flag at 0x138 to 0x139.
     */
    protected static int FWVER_ADDR           = 0x100;
    protected static int TEXT_MAXSIZE         = 0x65000;
    protected static int WRTENDFLG_SIZE       = 0x02;
    protected static int CSUMDATA_SIZE        = 0x02;
    protected static int SIZEINFO_SIZE        = 0x04;
    protected static int SIZEINFO_ADDR        = 0x134;
    protected static int WRTENDFLG_ADDR       = 0x138;
    protected static int WRTENDFLG_DATA1      = 0x5a;
    protected static int WRTENDFLG_DATA2      = 0xa5;
    /**
     * The current version string has a 3-character prefix, then 13 characters of hardware name, 20
     * of model name and 4 of region. The file version string has the same fields without the
     * prefix.
     */
    protected static int FWVersionNameOffset = 3;
    protected static int HardwareNameSize    = 13;
    protected static int ModelNameSize       = 20;
    protected static int RegionNameSize      = 4;
    protected static int FWVersionSize       = 5;
    protected static int FWVersionDateSize   = 10;
    protected static int CompareModelNameSize    = 20;

    long m_ulPGM_START = 0;            //Start Address of User Program
    long m_ulPGM_END_ADD;          //Size of User Program, counted from m_ulPGM_START
    private int mAsyncProcResultCode;
    private int mAsyncProcResultCodeExtended;

    private byte[] convertData = null;

    private Semaphore mSemaphoreGetFWSettings;

    private int onReadConfigurationResultCode = -1;
    private Semaphore mSemaphoreFWDownLoad;

    private int restoreDeviceResisterSettings(HashMap<String, Integer> hm){
        Log.info("Start");
        int ret;
        int timeout = CenterManager.getOptionValue("Timeout");

        if(hm == null){
            Log.error("Invalid argument");
            // Nothing is written or saved in this case.
            return 153;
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
                return 153;
            }
            // Empty files are rejected before any line is read.
            if(file.length() < 1){
                Log.error("FW File size is 0");
                return 153;
            }

            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);


            while (br.ready()) {
                String line = br.readLine();

                if(null != line) {
                    if (!line.substring(0, 1).equals("S")) {
                        Log.error("FW file format error line:" + line);
                        return 153;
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
                        return 153;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.error(e.getMessage());
            return 153;
        } catch (FileNotFoundException e) {
            Log.error(e.getMessage());
            return 153;
        } catch (IOException e) {
            Log.error(e.getMessage());
            return 153;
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
            return 153;
        }
        // The model name sits at characters 16 to 35 of the current version. Only its first
        // openDeviceName.length() characters are compared, ignoring case, so the open name may be
        // a prefix.
        String currentModeName = currentFWVersion.substring(FWVersionNameOffset + HardwareNameSize,FWVersionNameOffset + HardwareNameSize + ModelNameSize);
        if(currentModeName.length() > openDeviceName.length()){
            currentModeName = currentModeName.substring(0,openDeviceName.length());
        }
        if (!openDeviceName.equalsIgnoreCase(currentModeName)) {
            return 153;
        }
        return 0;
    }

    private int compareFWFileDevice(String fileFWVersion,String currentFWVersion){

        // The guard uses ModelNameSize while the substring uses CompareModelNameSize. It only
        // covers the substring while both are 20.
        if(currentFWVersion.length() < FWVersionNameOffset + HardwareNameSize + ModelNameSize){
            return 153;
        }

        // Takes hardware and model name together, characters 3 to 35 (33 characters). These are
        // compared to the first 33 characters of the file version, which has no prefix.
        String currentModeName = currentFWVersion.substring(FWVersionNameOffset, FWVersionNameOffset + HardwareNameSize + CompareModelNameSize);
        fileFWVersion = fileFWVersion.substring(0,currentModeName.length());
        // 型番チェック
        if (fileFWVersion.equalsIgnoreCase(currentModeName) == false) {
            return 153;
        }

        return 0;
    }

    private int hiLowVersion(String fileFWVersion, String currentFWVersion,boolean Updated) {

        int nRet = 106;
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
            if (Updated) {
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
            nRet = 153;
        }
        finally {
            Log.info("End nRet = " + nRet);
        }
        return (nRet);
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
                    return Util.resultCodeSetter(106, 0);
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
                        return Util.resultCodeSetter(106, 0);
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
            return Util.resultCodeSetter(0, 0);
        } catch (FileNotFoundException e) {
            Log.error(e.getMessage());
            return Util.resultCodeSetter(106, 0);
        } catch (UnsupportedEncodingException e) {
            Log.error(e.getMessage());
            return Util.resultCodeSetter(106, 0);
        } catch (IOException e) {
            Log.error(e.getMessage());
            return Util.resultCodeSetter(106, 0);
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
            return Util.resultCodeSetter(0, 0);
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
                    return Util.resultCodeSetter(106, 0);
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

    protected String connectAddress = "";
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

            return Util.resultCodeSetter(0, 0);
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
                return 107;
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
                return Util.resultCodeSetter(153, 0);
            }

            return configurationRead(false, "PCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                    int mode = 0;
                    // double read mode flag bit of PCW
                    int maskVal = readValue & 0x20000;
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
}
