package jp.co.talvito;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.FilterInfoCallback;

class UF2200Device extends AbstractDevice {

    // パラメータ保持用
    private Semaphore mSemaphore;
    /**
     * Runs getFilterInfo tasks one at a time in submission order, so the shared fields are not
     * used by two tasks at once.
     */
    private final ExecutorService mSingleExecutorService = Executors
            .newSingleThreadExecutor();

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
            return Util.resultCodeSetter(153, 0);
        }

        // Indexes outside 0–7 are rejected with 153 before any task is queued.
        if (indexer >= 0 && indexer <= 7) {
            int result = 0;

            if (mSingleExecutorService == null) {
                Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
                return Util.resultCodeSetter(106, 0);
            }

            // Final copy so the anonymous Runnable and listeners can capture it.
            final int iTmpIndexer = indexer;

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
                        putSize = 0;
                        putByteSize = 0;
                        offset = 0;
                        filterAll = "";
                        filterDisable = false;

                        // Index 0 skips the MSS enable check and goes straight to its MS register.
                        if (iTmpIndexer != 0) {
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
                                    readMSSVal = (value & (1 << iTmpIndexer)) >> iTmpIndexer;

                                    if (readMSSVal != 1) {
                                        Log.info("MS" + (iTmpIndexer + 1) + "無効");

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

                        target = "MS" + (iTmpIndexer + 1);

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

                                        String rep = filter.substring(size * 2, size * 2 + hexStr.length());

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
                                        int ifilterValue = Integer.parseInt(hexStr, 16);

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

                                            int ifilterEndValue = Integer.parseInt(endWord, 16);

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
                        callback.onCallback("", 0, 0, 0, 153, 0);
                        Log.info("callback end");
                    }

                });
            } catch (RejectedExecutionException e) {
                Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
                // submit throws this when the executor no longer accepts tasks.
                result = 106;
            }

            Log.debug("getFilterInfo end");
            // Reports only whether the task was queued (0) or rejected (106); the filter and read
            // status arrive through the callback.
            return Util.resultCodeSetter(result, 0);
        } else {
            Log.error("パラメタindexerが不正");
            return Util.resultCodeSetter(153, 0);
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
}
