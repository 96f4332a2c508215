package jp.co.talvito;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.ResultCallback;

class UF2200Device extends AbstractDevice {

    /**
     * There is one worker thread, so queued selectTagSingleProc runs execute strictly one after
     * another.
     */
    private final ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();
    private int putSize = 0;
    private int putByteSize = 0;
    /**
     * This is set by a listener that has already passed a failure to the caller. It tells the
     * background thread to stop without calling back again.
     */
    private boolean mCallbackOccurred = false;
    private Semaphore mSemaphore;

    /*
     * Runs the chain of configuration reads and writes for one select filter on the
     * single background thread and reports the outcome through the result callback.
     */
    private int selectTagSingleProc(final int indexer, final String filter, final int offset, final int size, final int condition, final ResultCallback callback, final int multiFilterEnsure) {
        Log.debug("selectTagSingleProc start");
        // A return of 0 only means the work was queued. The real outcome always arrives later
        // through the callback.
        int result = 0x00000000;

        if (mSingleExecutorService == null) {
            Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
            // No task is queued in this case, so the callback is never invoked and the caller only
            // sees this return code.
            return Util.resultCodeSetter(106, 0);
        }

        try {
            mSingleExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    Log.debug("[async]selectTagSingleProc start");
                    int targetResultCode = 0;
                    boolean waitRet = false;
                    // A negative option value falls back to 6000 ms. One second is then added to
                    // every wait, so the default per-operation wait is 7000 ms.
                    int timeout = CenterManager.getOptionValue("Timeout");
                    if (timeout < 0) {
                        timeout = 6000;
                    }
                    timeout += 1000;

                    // The flag is shared by every run, so it is cleared at the start of each one.
                    // Because the executor has one thread, runs never overlap.
                    mCallbackOccurred = false;

                    Log.debug("S11～S81 write");
                    // The fields are ORed without masking. Size sits in the low bits, offset from
                    // bit 8, and condition from bit 24 alongside the fixed 0x04000000. For
                    // example, offset 32, size 16 and condition 1 give 0x05002010. A size above
                    // 0xFF or an offset above 0xFFFF would overlap the next field.
                    int writeVal = 0x04000000 | (offset << 8) | size | (condition << 24);
                    // The register name comes from the indexer. Indexer 0 gives "S11", indexer 2
                    // gives "S31", and indexer 7 gives "S81".
                    String sTarget = "S" + ((indexer + 1) * 10 + 1);

                    final CountDownLatch countDownLatch1 = new CountDownLatch(1);
                    targetResultCode = configurationWrite(false, sTarget, writeVal, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                            Log.debug("S11～S81 write callback");
                            // The count is read before countDown, so only the first report for
                            // this step can call back. A report that arrives after a timeout or an
                            // immediate failure sees 0 here and stays silent.
                            long latchCnt = countDownLatch1.getCount();
                            if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                // The flag is set before countDown. Actions before countDown
                                // happen-before await returns, so the waiting thread is sure to
                                // see it and skip its own callback.
                                mCallbackOccurred = true;
                            }
                            countDownLatch1.countDown();
                            if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("callback end");
                            }
                        }
                    });
                    if (targetResultCode != 0) {
                        Log.error("S11～S81 write failed");
                        countDownLatch1.countDown();
                    }
                    try {
                        Log.debug("countDownLatch wait start.");
                        waitRet = countDownLatch1.await(timeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!waitRet) {
                        Log.error("countDownLatch timeout");
                        // 112 is the code reported when a step gets no answer within the timeout.
                        // Counting down afterwards makes any late listener see a zero count and
                        // stay silent.
                        targetResultCode = 112;
                        countDownLatch1.countDown();
                    }

                    // A listener has already reported the failure to the caller, so returning here
                    // keeps the caller from getting a second callback for the same run.
                    if (mCallbackOccurred) {
                        return;
                    }

                    if (targetResultCode != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(targetResultCode, 0);
                            Log.info("callback end");
                        }
                        return;
                    }

                    Log.debug("T11～T81 write");
                    // For example, indexer 2 with multiFilterEnsure 64 writes 128.
                    writeVal = (int) (indexer * multiFilterEnsure);
                    String tTarget = "T" + ((indexer + 1) * 10 + 1);

                    final CountDownLatch countDownLatch2 = new CountDownLatch(1);
                    targetResultCode = configurationWrite(false, tTarget, writeVal, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                            Log.debug("T11～T81 write callback");
                            long latchCnt = countDownLatch2.getCount();
                            if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                mCallbackOccurred = true;
                            }
                            countDownLatch2.countDown();
                            if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("callback end");
                            }
                        }
                    });
                    if (targetResultCode != 0) {
                        Log.error("T11～T81 write failed");
                        countDownLatch2.countDown();
                    }
                    try {
                        Log.debug("countDownLatch wait start.");
                        waitRet = countDownLatch2.await(timeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!waitRet) {
                        Log.error("countDownLatch timeout");
                        targetResultCode = 112;
                        countDownLatch2.countDown();
                    }

                    if (mCallbackOccurred) {
                        return;
                    }

                    if (targetResultCode != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(targetResultCode, 0);
                            Log.info("callback end");
                        }
                        return;
                    }

                    if (indexer != 0) {
                        Log.debug("MSS read");
                        final CountDownLatch countDownLatch3 = new CountDownLatch(1);
                        targetResultCode = configurationRead(false, "MSS", new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                                Log.debug("MSS read callback");
                                if (resultCode != 0) {
                                    final long latchCnt = countDownLatch3.getCount();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    countDownLatch3.countDown();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("callback end");
                                    }
                                    return;
                                }
                                int confWriteVal = readValue;
                                // This is a read-modify-write that keeps the bits of other filters
                                // and sets only this filter's bit. For example, indexer 3 ORs in
                                // 0x8. The step is skipped for indexer 0.
                                confWriteVal |= (1 << indexer);
                                Log.debug("MSS write");
                                int ret = configurationWrite(true, "MSS", confWriteVal, new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                        Log.debug("MSS write callback");
                                        long latchCnt = countDownLatch3.getCount();
                                        if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                            mCallbackOccurred = true;
                                        }
                                        countDownLatch3.countDown();
                                        if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                            Log.info("callback start");
                                            callback.onCallback(resultCode, resultCodeExtended);
                                            Log.info("callback end");
                                        }
                                    }
                                });
                                if (ret != 0) {
                                    Log.error("MSS write failed");
                                    final long latchCnt = countDownLatch3.getCount();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    countDownLatch3.countDown();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(ret, 0);
                                        Log.info("callback end");
                                    }
                                }
                            }
                        });
                        if (targetResultCode != 0) {
                            Log.error("MSS setting failed");
                            countDownLatch3.countDown();
                        }
                        try {
                            Log.debug("countDownLatch wait start.");
                            // This step is a read followed by a write, with one latch for both, so
                            // it is given twice the per-operation timeout.
                            waitRet = countDownLatch3.await(timeout * 2, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException e) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }
                        if (!waitRet) {
                            Log.error("countDownLatch timeout");
                            targetResultCode = 112;
                            countDownLatch3.countDown();
                        }

                        if (mCallbackOccurred) {
                            return;
                        }

                        if (targetResultCode != 0) {
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(targetResultCode, 0);
                                Log.info("callback end");
                            }
                            return;
                        }
                    }

                    if (indexer != 0) {
                        final String msTarget = "MS" + (indexer + 1);

                        Log.debug("MS1\u301cMS8 read");
                        final CountDownLatch countDownLatch4 = new CountDownLatch(1);
                        targetResultCode = configurationRead(false, msTarget, new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                                Log.debug("MS1\u301cMS8 read callback");
                                if (resultCode != 0) {
                                    long latchCnt = countDownLatch4.getCount();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    countDownLatch4.countDown();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("callback end");
                                    }
                                    return;
                                }
                                // Bits 12 to 15 are replaced with indexer + 1, and every other bit
                                // read back is kept. For example, indexer 2 writes 0x3000 into
                                // that field of "MS3". An indexer + 1 above 15 would spill into
                                // bit 16.
                                int confWriteVal = (indexer + 1) << 12;
                                confWriteVal |= readValue & 0xFFFF0FFF;
                                Log.debug("MS1\u301cMS8 write");
                                int ret = configurationWrite(true, msTarget, confWriteVal, new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                        Log.debug("MS1\u301cMS8 write callback");
                                        long latchCnt = countDownLatch4.getCount();
                                        if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                            mCallbackOccurred = true;
                                        }
                                        countDownLatch4.countDown();
                                        if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                            Log.info("callback start");
                                            callback.onCallback(resultCode, resultCodeExtended);
                                            Log.info("callback end");
                                        }
                                    }
                                });
                                if (ret != 0) {
                                    mSemaphore.release();
                                    Log.error("MS1\u301cMS8 write failed");
                                    long latchCnt = countDownLatch4.getCount();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    countDownLatch4.countDown();
                                    if ((callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(ret, 0);
                                        Log.info("callback end");
                                    }
                                }
                            }
                        });
                        if (targetResultCode != 0) {
                            Log.error("MS1\u301cMS8 setting failed");
                            countDownLatch4.countDown();
                        }
                        try {
                            Log.debug("countDownLatch wait start.");
                            waitRet = countDownLatch4.await(timeout * 2, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException e) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }
                        if (!waitRet) {
                            Log.error("countDownLatch timeout");
                            targetResultCode = 112;
                            countDownLatch4.countDown();
                        }

                        if (mCallbackOccurred) {
                            return;
                        }

                        if (targetResultCode != 0) {
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(targetResultCode, 0);
                                Log.info("callback end");
                            }
                            return;
                        }
                    }

                    final String piTarget = "PI" + (indexer + 1);

                    Log.debug("PI read start");
                    final CountDownLatch countDownLatch5 = new CountDownLatch(1);
                    targetResultCode = configurationRead(false, piTarget, new ConfigurationReadListener() {
                        @Override
                        public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
                            Log.debug("PI read callback");
                            if (resultCode != 0) {
                                long latchCnt = countDownLatch5.getCount();
                                if ((callback != null) && (latchCnt > 0)) {
                                    mCallbackOccurred = true;
                                }
                                countDownLatch5.countDown();
                                if ((callback != null) && (latchCnt > 0)) {
                                    Log.info("callback start");
                                    callback.onCallback(resultCode, resultCodeExtended);
                                    Log.info("callback end");
                                }
                                return;
                            }

                            // Only bit 30 is forced on, and every other bit of the value read back
                            // is kept.
                            int confWriteVal = (readValue | 0x40000000);
                            Log.debug("PI write");
                            int ret = configurationWrite(true, piTarget, confWriteVal, new ConfigurationWriteListener() {
                                @Override
                                public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                    Log.debug("PI write callback");
                                    long latchCnt = countDownLatch5.getCount();
                                    if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                        mCallbackOccurred = true;
                                    }
                                    countDownLatch5.countDown();
                                    if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultCodeExtended);
                                        Log.info("callback end");
                                    }
                                }
                            });
                            if (ret != 0) {
                                Log.error("PI write failed");
                                long latchCnt = countDownLatch5.getCount();
                                if ((callback != null) && (latchCnt > 0)) {
                                    mCallbackOccurred = true;
                                }
                                countDownLatch5.countDown();
                                if ((callback != null) && (latchCnt > 0)) {
                                    Log.info("callback start");
                                    callback.onCallback(ret, 0);
                                    Log.info("callback end");
                                }
                            }
                        }
                    });
                    if (targetResultCode != 0) {
                        Log.error("PI setting failed");
                        countDownLatch5.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        waitRet = countDownLatch5.await(timeout * 2, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!waitRet) {
                        Log.error("countDownLatch timeout");
                        targetResultCode = 112;
                        countDownLatch5.countDown();
                    }

                    if (mCallbackOccurred) {
                        return;
                    }

                    if (targetResultCode != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(targetResultCode, 0);
                            Log.info("callback end");
                        }
                        return;
                    }


                    // Each filter owns multiFilterEnsure / 32 consecutive P registers, numbered
                    // from 0x20. For example, indexer 1 with multiFilterEnsure 64 starts at 0x22,
                    // which is register "P22".
                    int peeNo = indexer * (multiFilterEnsure / 32) + 0x20;
                    int gettingPointer = 0;
                    int remSize = size;
                    int putSize = 0;
                    int putByteSize = 0;

                    // Write the filter pattern 32 bits at a time into consecutive P registers
                    do {
                        if (remSize > 32) {
                            putSize = 32;
                        } else {
                            putSize = remSize;
                        }

                        // The bit count is rounded up to whole bytes. For example, putSize 12
                        // gives 2 bytes, which is 4 hex characters.
                        putByteSize = (putSize / 8) + ((putSize % 8 != 0) ? 1 : 0);

                        String pTarge;
                        // String.format("%X") would turn 0x30 into "P30", but that register is
                        // addressed as "P2G", so 0x30 is mapped by hand. Numbers above 0x30 are
                        // still formatted as plain hex.
                        if (peeNo != 0x30) {
                            pTarge = "P" + String.format("%X", peeNo);
                        } else {
                            pTarge = "P2G";
                        }

                        StringBuilder hexStr = new StringBuilder("00000000");
                        // The filter is read as hex, four bits per character, and gettingPointer
                        // counts bits. Every chunk except the last is exactly 32 bits, so
                        // gettingPointer / 4 is always a whole character index. The filter must
                        // hold at least ceil(size / 8) * 2 characters. A shorter string makes
                        // substring throw inside the task, which then ends without any callback.
                        String rep = filter.substring(gettingPointer / 4, (gettingPointer / 4) + (putByteSize * 2));
                        // A short last chunk is left-aligned and padded with zeros on the right.
                        // For size 40, the second chunk is 8 bits, so 2 characters, and "AB"
                        // becomes "AB000000".
                        hexStr.replace(0, putByteSize * 2, rep);
                        // Eight hex digits can exceed Integer.MAX_VALUE, so the text is parsed as
                        // a long and then narrowed, which keeps the 32-bit pattern. For example,
                        // "FFFFFFFF" becomes -1.
                        long longVal = Long.parseLong(hexStr.toString(), 16);
                        int confWriteVal = (int) longVal;

                        Log.debug("P20～P2G write ");
                        final CountDownLatch countDownLatch6 = new CountDownLatch(1);
                        targetResultCode = configurationWrite(false, pTarge, confWriteVal, new ConfigurationWriteListener() {
                            @Override
                            public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                Log.debug("P20～P2G write callback");
                                long latchCnt = countDownLatch6.getCount();
                                if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                    mCallbackOccurred = true;
                                }
                                countDownLatch6.countDown();
                                if ((resultCode != 0) && (callback != null) && (latchCnt > 0)) {
                                    Log.info("callback start");
                                    callback.onCallback(resultCode, resultCodeExtended);
                                    Log.info("callback end");
                                }
                            }
                        });
                        if (targetResultCode != 0) {
                            Log.error("P20～P2G write failed");
                            countDownLatch6.countDown();
                        }
                        try {
                            Log.debug("countDownLatch wait start.");
                            waitRet = countDownLatch6.await(timeout, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException e) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }
                        if (!waitRet) {
                            Log.error("countDownLatch timeout");
                            targetResultCode = 112;
                            countDownLatch6.countDown();
                        }

                        if (mCallbackOccurred) {
                            return;
                        }

                        if (targetResultCode != 0) {
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(targetResultCode, 0);
                                Log.info("callback end");
                            }
                            return;
                        }

                        // The register number and the bit pointer advance together, so chunk n of
                        // the filter always goes to register start + n.
                        remSize -= putSize;
                        gettingPointer += putSize;
                        peeNo++;

                    } while (remSize > 0);

                    // Success is reported only after every step and every P register write has
                    // completed.
                    if (callback != null) {
                        Log.info("callback start");
                        callback.onCallback(0, 0);
                        Log.info("callback end");
                    }
                    Log.debug("[async]selectTagSingleProc end");
                }
            });
        } catch (RejectedExecutionException ex) {
            Log.error("mSingleExecutorService.submit(reject) failed:" + ex.getMessage());
            // A rejected submit also runs nothing, so no callback follows this return code.
            result = 106;
        }

        Log.debug("selectTagSingleProc end");
        return result;
    }
}
