package jp.co.talvito;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ResultCallback;

/**
 * Device class of the UF2200
 */
class UF2200Device extends AbstractDevice {

    private BluetoothConnection bluetoothConnection = null;

    /**
     * Semaphore used to wait for the saveMemory result
     */
    private Semaphore mSemaphore;

    /**
     * Storage root directory of the firmware file
     */
    public String mStoragePath = Environment.getExternalStorageDirectory() + "";

    /**
     * Whether barcode reading is stopped
     */
    protected boolean m_isStopReadBarcode = true;

    /**
     * Firmware version location in the program data
     */
    protected static int FWVER_SIZE = 52;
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
    protected static int CSUMDATA_SIZE = 2;
    protected static int SIZEINFO_ADDR = 308;
    protected static int WRTENDFLG_ADDR = 312;
    protected static int WRTENDFLG_DATA1 = 0x5A;
    protected static int WRTENDFLG_DATA2 = 0xA5;

    /**
     * Firmware version acquisition position information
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
                return Util.resultCodeSetter(153, 0);
            }

            // Check argument
            if ((callback == null) || (updateEvent == null)) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            // Exclusive control of API
            if (RfidProperty.isContinuousReadMode()) {
                // The first busy mode found decides the extended code: 0 continuous read, 1
                // barcode, 2 power automatic adjustment, 4 ContinuousReadModeEx.
                Log.error("isContinuousReadMode is true");
                return Util.resultCodeSetter(151, 0);
            }

            if (!m_isStopReadBarcode) {
                Log.error("reading barcode is running");
                return Util.resultCodeSetter(151, 1);
            }

            if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
                Log.error("isPowerAutomaticAdjustmentContinuousReadMode is true");
                return Util.resultCodeSetter(151, 2);
            }

            if (RfidProperty.isContinuousReadModeEx()) {
                Log.error("ContinuousReadModeEx is true.");
                return Util.resultCodeSetter(151, 4);
            }

            // Get each argument
            strFWfile = FWfile;
            // The worker thread reads these fields, so they are set before it starts.
            resultCallbackHandler = callback;
            updateEventHandler = updateEvent;

            // Start thread
            (new Thread(updateFWRunnable)).start();
            // 0 only means the thread started. The update result arrives through callback.
            return Util.resultCodeSetter(0, 0);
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
                HashMap<String, Integer> hmRegsterBackup = new HashMap<String, Integer>();

                nRet = backupFWRegister(hmRegsterBackup);
                if (nRet != 0) {
                    Log.error("backupFWRegister error" );
                    resultCallbackHandler.onCallback("", nRet,0);
                    return;
                }

                nRet = writeFWRegisterFile(hmRegsterBackup);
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

                nRet = restoreDeviceResisterSettings(hmRegsterBackup);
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
                resultCallbackHandler.onCallback("", 201, 0);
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

    long m_ulPGM_START = 0;
    long m_ulPGM_END_ADD;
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
                    return Util.resultCodeSetter(153, 0);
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
                    byte[] bytes1 = ByteBuffer.allocate(4).putInt((int) m_ulPGM_START + (int) m_ulPGM_END_ADD + 1)
                            .array();
                    // ByteBuffer writes big-endian, so the bytes are copied in reverse to store
                    // little-endian. The value is the absolute address one past the image end.
                    // With START 0x10000 and end 4103 it is 0x11008, stored as 08 10 01 00.
                    for (int i = 0; i < bytes1.length; i++) {
                        m_data[SIZEINFO_ADDR + i] = (char) bytes1[bytes1.length - 1 - i];
                    }
                    // Write end flag address (little endian)
                    byte[] bytes2 = ByteBuffer.allocate(4).putInt((int) m_ulPGM_START + (int) m_Last_Address + 1)
                            .array();
                    // This is the absolute address of the first end-flag byte, also stored
                    // little-endian.
                    for (int i = 0; i < bytes2.length; i++) {
                        m_data[WRTENDFLG_ADDR + i] = (char) bytes2[bytes2.length - 1 - i];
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
            return Util.resultCodeSetter(153, 0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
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
                mAsyncProcResultCode = 112;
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
            return 153;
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
                onReadConfigurationResultCode = 112;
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
                mAsyncProcResultCode = 112;
                mAsyncProcResultCodeExtended = 0;
            }
        } catch (InterruptedException e) {
            Log.error(e.getMessage());
        }
        Log.info("end");
        return mAsyncProcResultCode;
    }
}
