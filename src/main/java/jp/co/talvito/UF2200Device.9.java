package jp.co.talvito;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.ResultCallback;

// Tag select and multiple-tag select operations. The single-tag select runs its
// configuration reads and writes on a single background executor.
class UF2200Device extends AbstractDevice {
	protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();
	public String mFirmwareVer;
	/**
	 * A single thread runs the select-enable and select-disable tasks one at a time, in submission
	 * order. This is what makes the shared mCallbackOccurred flag meaningful per task.
	 */
	private final ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();
	private boolean mCallbackOccurred;
	private int putSize;
	private int putByteSize;



	@Override
	public int selectTagEnable(final String filter, final int offset, final int size, final ResultCallback callback) {
		Log.debug("selectTagEnable start");

		int retVal;
		if(filter == null || filter.length() == 0) {
			Log.error("パラメタfilterは必須");
			retVal = Util.resultCodeSetter(153, 0);
			return retVal;
		}
		if ((filter.length() % 2) != 0) {
			Log.error("パラメタfilterが不正。値はバイト単位で指定。");
			retVal = Util.resultCodeSetter(153, 0);
			return retVal;
		}
		if (!Util.isHexString(filter)) {
			Log.error("パラメタfilterはHEXアスキー意外の文字列が含まれています");
			retVal = Util.resultCodeSetter(153, 0);
			return retVal;
		}
		if (offset > 0xFFFF) {
			Log.error("パラメタoffsetは大きすぎる");
			retVal = Util.resultCodeSetter(153, 1);
			return retVal;
		}
		if (size > 255) {
			Log.error("パラメタsizeは大きすぎる");
			retVal = Util.resultCodeSetter(153, 2);
			return retVal;
		}
		// This rounds bits up to whole bytes. For example, size 12 needs 2 bytes, so filter must
		// hold at least 4 hex characters.
		int needSize = (size/8) + ((size%8 != 0) ? 1 : 0);
		if ((filter.length()/2) < needSize) {
			Log.error("パラメタfilter長はsizeで指定した長さより小さいです");
			retVal = Util.resultCodeSetter(153, 11);
			return retVal;
		}

		int ret = 0;
		if(mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			ret = 106;
			retVal = Util.resultCodeSetter(ret, 0);
			return retVal;
		}
		try {
			mSingleExecutorService.submit(new Runnable() {
				public void run () {
					Log.debug("[async]selectTagEnable start");
					int confWriteVal;
					int ret;
					boolean waitRet = false;

					int timeout = CenterManager.getOptionValue("Timeout");
					if (timeout < 0) {
						timeout = 6000;
					}
					// One second is added to the device timeout so the device can report its own
					// timeout before this wait gives up. When the option is negative, 6000 ms is
					// used.
					timeout += 1000;
					// The flag is reset at the start of every task so that an earlier task's
					// result does not end this one.
					mCallbackOccurred = false;

					//Configuration Write S11
					int putOffset = offset;
					int putSize = size;
					// The register packs a flag at bit 26, the bit offset at bits 8-23 and the bit
					// length at bits 0-7. The earlier limits (offset at most 0xFFFF, size at most
					// 255) keep the fields from overlapping. For example, offset 32 and size 96
					// give 0x04000000 | 0x2000 | 0x60 = 0x04002060.
					confWriteVal = 1 << 26 | putOffset << 8 | putSize;
					CountDownLatch countDownLatch1 = new CountDownLatch(1);
					ret = configurationWrite(false, "S11", confWriteVal, new ConfigurationWriteListener() {
						public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
							// The count is read before countDown so that only the first signal on
							// this latch delivers the callback. A listener firing after a timeout
							// sees 0 and stays silent.
							long latchCnt = countDownLatch1.getCount();
							if (resultCode != 0) {
								if (callback != null && latchCnt > 0) {
									// Setting this tells the waiting thread the error has already
									// been reported, so it must not call back a second time.
									mCallbackOccurred = true;
								}
								countDownLatch1.countDown();
								currentExecCommandQueue.clear();
								if (callback != null && latchCnt > 0) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
							} else {
								countDownLatch1.countDown();
							}
						}
					});
					if (ret != 0) {
						Log.error("configurationWriteに失敗");
						// Releasing the latch here lets the wait return at once with the
						// synchronous error code.
						countDownLatch1.countDown();
					}
					try {
						Log.debug("countDownLatch wait start.");
						waitRet = countDownLatch1.await(timeout, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					// An interrupt also leaves waitRet false, so it is reported as timeout 112.
					// The latch is released so that a late listener will not call back.
					if (!waitRet) {
						Log.error("countDownLatch timeout");
						ret = 112;
						countDownLatch1.countDown();
					}
					if (mCallbackOccurred) {
						return;
					}
					// The intermediate stages never report success. Only a failure ends the task
					// here.
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
						return;
					}

					//Configuration Write T11
					confWriteVal = 0;
					CountDownLatch countDownLatch2 = new CountDownLatch(1);
					ret = configurationWrite(false, "T11", confWriteVal, new ConfigurationWriteListener() {
						public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
							long latchCnt = countDownLatch2.getCount();
							if (resultCode != 0) {
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								countDownLatch2.countDown();
								currentExecCommandQueue.clear();
								if (callback != null && latchCnt > 0) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
							} else {
								countDownLatch2.countDown();
							}
						}
					});
					if (ret != 0) {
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
						ret = 112;
						countDownLatch2.countDown();
					}
					if (mCallbackOccurred) {
						return;
					}
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
						return;
					}

					//Configuration Write P20-27
					final int P_START = 20;
					int putRestSize = size;
					int peeNo = P_START;
					int putByteSize = 0;
					int gettingPointer = 0;

					do {
						// The filter is written 32 bits per register, starting at P20, so the
						// largest size of 255 bits uses P20-P27. For example, size 40 writes 4
						// bytes to P20 and then 1 byte to P21. A size of 0 still runs the loop
						// once and writes 0 to P20.
						putSize = (putRestSize > 32) ? 32 : putRestSize;
						putByteSize = (putSize / 8) + (((putSize % 8) == 0) ? 0 : 1);
						String targetRegName = "P" + peeNo;
						StringBuilder hexStr = new StringBuilder("00000000");
						// gettingPointer counts bits, and /4 turns it into a hex-character index.
						// For size 40, the second pass takes characters 8-10. Filter characters
						// beyond the needed bytes are never read.
						String rep = filter.substring(gettingPointer / 4, (gettingPointer / 4) + (putByteSize * 2));

						// A partial chunk is left-aligned and padded with zeros on the right. For
						// example, one byte "AB" becomes "AB000000".
						hexStr.replace(0, putByteSize * 2, rep);
						// The value is parsed as a long and then narrowed, because chunks at or
						// above 0x80000000 do not fit a signed int parse. The cast keeps the same
						// 32 bits.
						confWriteVal = (int) Long.parseLong(hexStr.toString(), 16);
						final CountDownLatch countDownLatch3 = new CountDownLatch(1);
						ret = configurationWrite(false, targetRegName, confWriteVal, new ConfigurationWriteListener() {
							public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
								long latchCnt = countDownLatch3.getCount();
								if (resultCode != 0) {
									if (callback != null && latchCnt > 0) {
										mCallbackOccurred = true;
									}
									countDownLatch3.countDown();
									currentExecCommandQueue.clear();
									if (callback != null && latchCnt > 0) {
										Log.info("コールバック 開始");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
									}
								} else {
									countDownLatch3.countDown();
								}
							}
						});
						if (ret != 0) {
							Log.error("configurationWriteに失敗");
							countDownLatch3.countDown();
						}
						try {
							Log.debug("countDownLatch wait start.");
							waitRet = countDownLatch3.await(timeout, TimeUnit.MILLISECONDS);
							Log.debug("countDownLatch wait end.");
						} catch (InterruptedException e) {
							Log.error("Exception caught while countDownLatch waiting.");
						}
						if (!waitRet) {
							Log.error("countDownLatch timeout");
							ret = 112;
							countDownLatch3.countDown();
						}
						if (mCallbackOccurred) {
							return;
						}
						if (ret != 0) {
							if (callback != null) {
								Log.info("callback start");
								callback.onCallback(ret, 0);
								Log.info("callback end");
							}
							return;
						}

						putRestSize -= putSize;
						gettingPointer += putSize;
						peeNo++;
					} while (putRestSize > 0);

					//Configuration Read: PI1 -> set 30bit:1 -> Configuration Write: PI1
					final CountDownLatch countDownLatch4 = new CountDownLatch(1);
					ret = configurationRead(false, "PI1", new ConfigurationReadListener() {
						public void onReadConfiguration (int readValue, int resultCode, int resultCodeExtended) {
							if (resultCode != 0) {
								long latchCnt = countDownLatch4.getCount();
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								countDownLatch4.countDown();
								currentExecCommandQueue.clear();
								if (callback != null && latchCnt > 0) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}

								return;
							}
							// Only bit 30 is set; every other bit of the value read back is
							// written unchanged.
							int confWriteVal = readValue | (1 << 30);
							int ret = configurationWrite(true, "PI1", confWriteVal, new ConfigurationWriteListener() {
								public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
									long latchCnt = countDownLatch4.getCount();
									// This listener is the only place a successful select is
									// reported, passing result code 0. The flag stops the waiting
									// thread from reporting again.
									if (callback != null && latchCnt > 0) {
										mCallbackOccurred = true;
									}
									countDownLatch4.countDown();
									if (callback != null && latchCnt > 0) {
										Log.info("コールバック 開始");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
									}
								}
							});
							if (ret != 0) {
								long latchCnt = countDownLatch4.getCount();
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								countDownLatch4.countDown();
								if (callback != null && latchCnt > 0) {
									Log.info("callback start");
									callback.onCallback(ret, 0);
									Log.info("callback end");
								}
							}
						}
					});
					if (ret != 0) {
						countDownLatch4.countDown();
					}
					try {
						Log.debug("countDownLatch wait start.");
						// Twice the timeout is used because the read and the following write both
						// finish before this latch is released.
						waitRet = countDownLatch4.await(timeout * 2, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						Log.error("countDownLatch timeout");
						ret = 112;
						countDownLatch4.countDown();
					}
					if (mCallbackOccurred) {
						return;
					}
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
					}

					Log.debug("[async]selectTagEnable end");
				}
			});
		} catch(RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			ret = 106;
		}
		Log.debug("selectTagEnable end");
		// The return value only tells whether the task was queued. A queued request reports its
		// outcome through callback, and a rejected one returns 106 with no callback.
		retVal = Util.resultCodeSetter(ret, 0);
		return retVal;
	}


	@Override
	public int selectTagDisable(final ResultCallback callback) {
		Log.debug("selectTagDisable start");

		int ret = 0;
		if(mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			ret = 106;
			int retVal = Util.resultCodeSetter(ret, 0);
			return retVal;
		}
		try {
			mSingleExecutorService.submit(new Runnable() {
				public void run () {
					Log.debug("[async]selectTagDisable start");
					int ret;
					boolean waitRet = false;

					int timeout = CenterManager.getOptionValue("Timeout");
					if (timeout < 0) {
						timeout = 6000;
					}
					timeout += 1000;
					mCallbackOccurred = false;

					//Configuration Read: PI1 -> set 30bit:0 -> Configuration Write: PI1
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					ret = configurationRead(false, "PI1", new ConfigurationReadListener() {
						public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
							if (resultCode != 0) {
								long latchCnt = countDownLatch.getCount();
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								countDownLatch.countDown();

								if (callback != null && latchCnt > 0) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
								return;
							}

							// This clears only bit 30 and keeps the rest of the value read,
							// undoing the bit set by selectTagEnable.
							int confWriteVal = readValue & 0xBFFFFFFF;
							int ret = configurationWrite(true, "PI1", confWriteVal, new ConfigurationWriteListener() {
								public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
									long latchCnt = countDownLatch.getCount();
									if (callback != null && latchCnt > 0) {
										mCallbackOccurred = true;
									}
									countDownLatch.countDown();

									if (callback != null && latchCnt > 0) {
										Log.info("コールバック 開始");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
									}
								}
							});
							if (ret != 0) {
								Log.error("PI1 write failed");
								long latchCnt = countDownLatch.getCount();
								if (callback != null && latchCnt > 0) {
									mCallbackOccurred = true;
								}
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.info("callback start");
									callback.onCallback(ret, 0);
									Log.info("callback end");
								}
							}
						}
					});
					if (ret != 0) {
						Log.error("PI1 read failed");
						countDownLatch.countDown();
					}
					try {
						Log.debug("countDownLatch wait start.");
						waitRet = countDownLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						Log.error("countDownLatch timeout");
						ret = 112;
						countDownLatch.countDown();
					}
					if (mCallbackOccurred) {
						return;
					}
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
					}
					Log.debug("[async]selectTagDisable end");
				}
			});
		} catch(RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			ret = 106;
		}
		Log.debug("selectTagDisable end");
		int retVal = Util.resultCodeSetter(ret, 0);
		return retVal;
	}



	// タグデータフィルタの複数同時設定
	@Override
	public int selectMultipleTagEnable(final int indexer, final String filter, final int offset, final int size, final int condition, final ResultCallback callback) {
		int multiFilterEnsure = CenterManager.getOptionValue("MultiFilterEnsure"); // 複数フィルタの最大数保証値を取得

		// パラメタ確認
		int maxIndexer = calcMaxIndexer(multiFilterEnsure);
		// indexer is accepted from 0 up to and including the value derived from MultiFilterEnsure.
		if (indexer < 0 || indexer > maxIndexer) {
			Log.error("パラメタindexerが不正");
			int ret = Util.resultCodeSetter(153, 3);
			return ret;
		}
		if (offset < 0) {
			Log.error("パラメタoffsetが不正");
			int ret = Util.resultCodeSetter(153, 1);
			return ret;
		}
		// size must be at least 1 here. It is bounded both by MultiFilterEnsure and, further down,
		// by 255.
		if (size < 1 || size > multiFilterEnsure) {
			Log.error("パラメタsizeが不正");
			int ret = Util.resultCodeSetter(153, 2);
			return ret;
		}
		// Only condition values 0 and 2 are accepted.
		if (condition != 0 && condition != 2) {
			Log.error("パラメタconditionが不正");
			int ret = Util.resultCodeSetter(153, 0);
			return ret;
		}
		if (filter == null || filter.length() == 0) {
			Log.error("パラメタfilterは必須");
			int ret = Util.resultCodeSetter(153, 0);
			return ret;
		}
		if ((filter.length() % 2) != 0) {
			Log.error("パラメタfilterが不正。値はバイト単位で指定。");
			int ret = Util.resultCodeSetter(153, 0);
			return ret;
		}
		if (!Util.isHexString(filter)) {
			Log.error("パラメタfilterはHEXアスキー以外の文字列が含まれています");
			int ret = Util.resultCodeSetter(153, 0);
			return ret;
		}
		if (offset > 0xffff) {
			Log.error("パラメタoffsetは大きすぎる");
			int ret = Util.resultCodeSetter(153, 1);
			return ret;
		}
		if (size > 255) {
			Log.error("パラメタsizeは大きすぎる");
			int ret = Util.resultCodeSetter(153, 2);
			return ret;
		}
		// This uses the same bit-to-byte rounding as selectTagEnable. For example, size 9 requires
		// at least 2 bytes, which is 4 hex characters.
		int needSize = (size / 8) + ((size % 8 != 0) ? 1 : 0); // size(ビット)から必要バイト数取得
		if ((filter.length() / 2) < needSize) {
			Log.error("パラメタfilter長はsizeで指定した長さより小さいです");
			int ret = Util.resultCodeSetter(153, 11);
			return ret;
		}

		int ret;
		// compareToIgnoreCase compares the version strings character by character without regard
		// to case, so "#00d" passes and "#00C" does not.
		if (isAvailableUF3000() && (mFirmwareVer != null && mFirmwareVer.compareToIgnoreCase("#00D") >= 0)) {
			// UF3000でファームウェアが#00D以上であれば、複数フィルタ対応の処理を使用
			ret = selectTagMultiProc(indexer, filter, offset, size, condition, callback, multiFilterEnsure);
			if (ret != 0) {
				Log.error("selectTagMultiProc failed");
			}
		}
		else {
			// それ以外は単一処理で設定
			ret = selectTagSingleProc(indexer, filter, offset, size, condition, callback, multiFilterEnsure);
			if (ret != 0) {
				Log.error("selectTagSingleProc failed");
			}
		}
		ret = Util.resultCodeSetter(ret, 0);
		return ret;
	}
}
