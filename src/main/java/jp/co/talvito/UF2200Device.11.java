package jp.co.talvito;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.ResultCallback;

/**
 * UF2200インターフェースのClassです
 */
class UF2200Device extends AbstractDevice {

	/**
	 * Holds the PI register name chosen in the MS1 read callback so that the nested PI write can
	 * target the same register.
	 */
	String mTarget;
	private int putByteSize;
	private int putSize;

	/**
	 * The single worker thread runs one queued operation at a time, and each task blocks on its
	 * latch until it finishes, so register sequences from different calls never interleave.
	 */
	private final ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();

	/**
	 * マルチフィルタの設定処理を別スレッドで実行します。
	 *
	 */
	private int selectTagMultiProc(final int indexer, final String filter, final int offset, final int size, final int condition, final ResultCallback callback, final int multiFilterEnsure) {
		Log.debug("selectTagMultiProc start");
		int result = 0;
		if (mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			return Util.resultCodeSetter(106, 0);
		}

		try {
			mSingleExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					Log.debug("[async]selectTagMultiProc start");

					// Every completion path counts this latch down, and the caller's callback runs
					// only when the count was still 1. So at most one path reports through the
					// listeners, and any later listener stays silent.
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					// With indexer 0 only PI1 is read, and MSS and MS1 are left alone. With
					// indexer 2 the keys are MSS, MS3 and PI3.
					final List<String> readList = new ArrayList<String>();
					// indexerが0(無効)の場合は無視
					if (indexer != 0) {
						// MSSを読込
						readList.add("MSS");
						// MS1-8を読込
						readList.add("MS" + (indexer+1));
					}
					// PI1-8
					readList.add("PI" + (indexer+1));

					// 一括指定読込
					int ret = configurationMultiRead(false,readList, new ConfigurationMultiReadListener() {

						@Override
						public void onReadConfiguration(final HashMap<String, Integer> readValue, final int resultCode, final int resultCodeExtended) {
							Log.debug("read callback");

							String confWriteKey = "";

							// 読取結果取得異常
							if (resultCode != 0) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.info("callback start");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("callback end");
								}
								return;
							}
							// 読取データ異常
							if (readValue == null) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.error("configurationMultiRead readValue null");
									callback.onCallback(154, 0);
								}
								return;
							}

							HashMap<String, Integer> writeList = new HashMap<String, Integer>();

							// MS1-8
							// indexerが0(無効)の場合は無視
							if (indexer != 0) {
								// MSSを変更し一括指定書込
								//ビット操作で対象フィルタを有効にする
								confWriteKey = "MSS";
								if (!readValue.containsKey(confWriteKey)) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.error(confWriteKey + " no data");
										callback.onCallback(154, 0);
									}
									return;
								}
								// Sets the bit for this filter and keeps the other filters' bits.
								// For indexer 3 this ORs in 0x8.
								int confWriteVal = (1 << indexer) | readValue.get(confWriteKey);
								writeList.put(confWriteKey, confWriteVal);

								Log.debug("MS1〜MS8 write data");

								// MS1-8を変更
								//0xf000を対象フィルタが対象とするインデクサに設定
								confWriteKey = "MS" + (indexer + 1);
								if (!readValue.containsKey(confWriteKey)) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.error(confWriteKey + " no data");
										callback.onCallback(154, 0);
									}
									return;
								}
								// Replaces bits 12-15 with indexer+1 and keeps the rest. For
								// indexer 2, MS3 gets 0x3000 in that field.
								int confWriteVal1 = ((indexer + 1) << 12) | (readValue.get(confWriteKey) & ~(0xf << 12));
								writeList.put(confWriteKey, confWriteVal1);
							}

							Log.debug("PI1〜PI8 write data");

							// PI1-8を変更
							//bit30(フィルタ有効)を設定
							confWriteKey = "PI" + (indexer + 1);
							if (!readValue.containsKey(confWriteKey)) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.error(confWriteKey + " no data");
									callback.onCallback(154, 0);
								}
								return;
							}
							// Bit 30 is set and every other bit of the PI register is kept.
							int confWriteVal = readValue.get(confWriteKey) | (0x40000000);
							writeList.put(confWriteKey, confWriteVal);


							Log.debug("S11〜S18 write data");

							// S11-S18をセット
							//bit26を設定
							//bit24以降に条件を設定
							//bit8以降にオフセットを設定
							//bit0以降にデータ長を設定
							confWriteKey = "S" + ((indexer + 1) * 10 + 1);
							// Shift binds tighter than OR, so each field is shifted before the
							// merge. A size over 255 spills into the offset field, and a condition
							// of 4 or more lands on bit 26. For offset 2, size 32 and condition 1
							// the value is 0x05000220.
							int confWriteVal1 = (0x4000000) | offset << 8 | size | condition << 24;
							writeList.put(confWriteKey, confWriteVal1);

							Log.debug("T11〜T18 write data");

							// T11-T18をセット
							confWriteKey = "T" + ((indexer + 1) * 10 + 1);
							// For indexer 1 the key is "T21", and the value is indexer times
							// multiFilterEnsure.
							confWriteVal1 = indexer * multiFilterEnsure;
							writeList.put(confWriteKey, confWriteVal1);

							Log.debug("P20〜P2G write data");

							// P20-P2G
							//filterを32ビットごとに分割
							int peeNo = indexer * (multiFilterEnsure / 32) + 32;

							int remSize = size;
							int putSize = 0;
							int putByteSize = 0;
							int gettingPointer = 0;
							do {
								//最大32ビットずつ取り出す
								putSize = (remSize > 32) ? 32 : remSize;
								// Bits are rounded up to whole bytes. 12 bits take 2 bytes, which
								// is 4 hex characters.
								putByteSize = (putSize / 8) + ((putSize % 8 != 0) ? 1 : 0);

								String pTarge;
								// Numbers are formatted as hex, so 32 becomes "P20". 48 is written
								// as "P2G" rather than "P30".
								if (peeNo != 48) {
									pTarge = "P" + String.format("%X", peeNo);
								} else {
									pTarge = "P2G";
								}

								StringBuilder hexStr = new StringBuilder("00000000");
								// filterを指定サイズで切り取り、4バイトを超える部分は切り捨て
								final String rep = filter.substring(gettingPointer / 4, (gettingPointer / 4) + (putByteSize * 2));
								//8桁に満たない部分は0パディング
								hexStr.replace(0, putByteSize * 2, rep);

								//16進数として書き込む
								confWriteVal1 = (int)Long.parseLong(hexStr.toString(), 16);
								writeList.put(pTarge, confWriteVal1);

								remSize -= putSize;
								gettingPointer += putSize;
								peeNo ++;
							} while (remSize > 0);

							// 一括指定書込
							int ret = configurationMultiWrite(true, writeList, new ConfigurationMultiWriteListener() {

								@Override
								public void onWriteConfiguration(final int resultCode, final int resultCodeExtended) {
									Log.debug("write callback");
									// 終了
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.info("callback start");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("callback end");
									}
								}
							});

							// 書込み結果確認
							if (ret != 0) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									Log.info("callback start");
									callback.onCallback(ret, 0);
									Log.info("callback end");
								}
							}
						}
					});
					// 読込み結果確認
					if (ret != 0) {
						// The read was never started, so the listener will not fire. Counting down
						// here lets await return at once, and the error is reported below.
						countDownLatch.countDown();
					}

					//ConfigurationMultiWriteListenerの処理が完了するのを待つ
					int addTimeOut = 2000;
					// The wait covers a read plus a write. A Timeout of 3000 gives 8000 ms, and a
					// negative option gives 12000+2000 = 14000 ms.
					int timeOutValue = (CenterManager.getOptionValue("Timeout") * 2);
					if (timeOutValue < 0) timeOutValue = 12000;
					timeOutValue += addTimeOut;
					boolean waitRet = false;
					try {
						Log.debug("countDownLatch wait start.");
						waitRet = countDownLatch.await(timeOutValue, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						// 時間内に呼ばれなかったらタイムアウト扱いにして先に処理
						Log.error("countDownLatch timeout");
						// A listener that arrives after this point finds the count at 0 and skips
						// its callback, so only the 112 is reported.
						ret = 112;
						countDownLatch.countDown();
					}
					// This path reports read-submit failures and timeouts. Listener outcomes were
					// already reported inside the listeners.
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
					}
					Log.debug("[async]selectTagMultiProc end");
				}

			});
		} catch (RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			result = 106;
		}

		Log.debug("selectTagMultiProc end");

		// A return of 0 only means the task was queued. The register result arrives later through
		// callback.
		return result;
	}

	@Override
	public int selectMultipleTagDisable(final int indexer, final ResultCallback callback) {
		Log.debug("selectMultipleTagDisable start");
		//マルチフィルタ選択フラグ(SelectのMultiTag_On(選択フラグ)を0にする
		//indexerの指定範囲が0〜7以外の場合エラー
		if (indexer < 0 || indexer > 7) {
			Log.error("パラメタindexerが不正");
			int returnCodeExt = 0;
			int returnCode = 153;
			return Util.resultCodeSetter(returnCode,returnCodeExt);
		}

		int result = 0;
		if (mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			return Util.resultCodeSetter(106, 0);
		}

		try {
			mSingleExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					Log.debug("[async]selectMultipleTagDisable start");

					// The base wait is Timeout+1000 ms, or 7000 ms when the option is negative.
					int timeOutValue = CenterManager.getOptionValue("Timeout");
					if (timeOutValue < 0) timeOutValue = 6000;
					int addTimeout = 1000;

					timeOutValue += addTimeout;
					boolean waitRet = false;

					final CountDownLatch countDownLatch = new CountDownLatch(1);
					int ret = 0;

					// A nonzero indexer clears its MSS bit. Indexer 0 instead clears bit 30 of the
					// PI register that MS1 points to.
					if (indexer != 0) {
						Log.debug("MSS読込");
						ret = configurationRead(false, "MSS", new ConfigurationReadListener() {

							@Override
							public void onReadConfiguration(int readValue, final int resultCode, final int resultCodeExtended) {
								Log.debug("MSS読込コールバック");
								int confWriteVal = 0;
								// 読取結果取得異常
								if (resultCode != 0) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										callback.onCallback(resultCode,resultCodeExtended);
									}
									return;
								} else {
									//対象のマルチフィルタを無効化(AND)したものに入れ替え
									confWriteVal = readValue & ~((1) * (1 << indexer));
									Log.debug("MSS書込み");

									int ret = configurationWrite(true, "MSS", confWriteVal, new ConfigurationWriteListener() {

										@Override
										public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
											Log.debug("MSS書込みコールバック");
											//書き込み完了通知処理
											long latchCnt = countDownLatch.getCount();
											countDownLatch.countDown();
											if (callback != null && latchCnt > 0) {
												callback.onCallback(resultCode,resultCodeExtended);
											}
										}
									});
									//MSS書込み結果確認
									if (ret != 0) {
										long latchCnt = countDownLatch.getCount();
										countDownLatch.countDown();
										if (callback != null && latchCnt > 0) {
											callback.onCallback(ret, 0);
										}
									}
									return;
								}
							}
						});
						// MSS読込み結果確認
						if (ret != 0) {
							countDownLatch.countDown();
						}

						//ConfigurationWriteListenerの処理が完了するのを待つ
						try {
							Log.debug("countDownLatch wait start.");
							// The doubled wait covers one read and one write, which is 14000 ms
							// with the default.
							waitRet = countDownLatch.await(timeOutValue * 2, TimeUnit.MILLISECONDS);
							Log.debug("countDownLatch wait end.");
						} catch (InterruptedException e) {
							Log.error("Exception caught while countDownLatch waiting.");
						}
						if (!waitRet) {
							// 時間内に呼ばれなかったらタイムアウト扱いにして先に処理
							Log.error("countDownLatch timeout");
							ret = 112;
							countDownLatch.countDown();
						}
						if (ret != 0) {
							if (callback != null) {
								Log.info("callback start");
								callback.onCallback(ret, 0);
								Log.info("callback end");
							}
							return;
						}
					} else {
						Log.debug("MS1読込");
						ret = configurationRead(false, "MS1", new ConfigurationReadListener() {

							@Override
							public void onReadConfiguration(int readMS1Value, final int resultCode, final int resultCodeExtended) {
								Log.debug("MS1読込コールバック");
								int tmpMs1value;
								// 読取結果取得異常
								if (resultCode != 0) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										Log.info("コールバック 開始");
										callback.onCallback(resultCode,resultCodeExtended);
										Log.info("コールバック 終了");
									}
									return;
								} else {
									// PI選択
									//0xf000から対象フィルタが有効とするインデクサを読み出す
									if (readMS1Value != 0x0) {
										// Bits 12-15 of MS1 name the PI register. 0x3000 selects
										// PI3, and a zero field falls back to PI1.
										tmpMs1value = (readMS1Value&0xf000) >> 12;
										if (tmpMs1value == 0) tmpMs1value = 1;
										mTarget = "PI" + tmpMs1value;
									} else {
										//MS1の値が0ならPI1を読み出し対象にする
										mTarget = "PI1";
									}

									Log.debug("PI読込");
									int ret = configurationRead(false, mTarget, new ConfigurationReadListener() {

										@Override
										public void onReadConfiguration(int readValue, final int resultCode, final int resultCodeExtended) {
											Log.debug("PI読込コールバック ");
											// 読取結果取得異常
											if (resultCode != 0) {
												long latchCnt = countDownLatch.getCount();
												countDownLatch.countDown();
												if (callback != null && latchCnt > 0) {
													Log.info("コールバック 開始");
													callback.onCallback(resultCode,resultCodeExtended);
													Log.info("コールバック 終了");
												}
												return;
											} else {
												//bit30を変更(AND)
												final int confWriteVal = readValue & 0xbfffffff;

												Log.debug("PI書込");

												int ret = configurationWrite(true, mTarget, confWriteVal, new ConfigurationWriteListener() {

													@Override
													public void onWriteConfiguration(final int resultCode, final int resultCodeExtended) {
														Log.debug("PI書込コールバック ");
														//書き込み完了通知処理
														long latchCnt = countDownLatch.getCount();
														countDownLatch.countDown();
														if (callback != null && latchCnt > 0) {
															Log.info("コールバック 開始");
															callback.onCallback(resultCode,resultCodeExtended);
															Log.info("コールバック 終了");
														}
													}
												});
												//PI書込み結果確認
												if (ret != 0) {
													long latchCnt = countDownLatch.getCount();
													countDownLatch.countDown();
													if (callback != null && latchCnt > 0) {
														callback.onCallback(ret, 0);
													}
												}
											}
										}
									});
									//PI読込み結果確認
									if (ret != 0) {
										long latchCnt = countDownLatch.getCount();
										countDownLatch.countDown();
										if (callback != null && latchCnt > 0) {
											callback.onCallback(ret,0);
										}
									}
								}
							}
						});

						// MS1読込み結果確認
						if (ret != 0) {
							//読込み処理でエラーがあった場合これ以降の処理を行わない
							countDownLatch.countDown();
						}

						try {
							Log.debug("countDownLatch wait start.");
							// The tripled wait covers two reads and one write, which is 21000 ms
							// with the default.
							waitRet = countDownLatch.await(timeOutValue * 3, TimeUnit.MILLISECONDS);
							Log.debug("countDownLatch wait end.");
						} catch (InterruptedException e) {
							Log.error("Exception caught while countDownLatch waiting.");
						}
						if (!waitRet) {
							// 時間内に呼ばれなかったらタイムアウト扱いにして先に処理
							Log.error("countDownLatch timeout");
							ret = 112;
							countDownLatch.countDown();
						}
						if (ret != 0) {
							if (callback != null) {
								Log.info("callback start");
								callback.onCallback(ret, 0);
								Log.info("callback end");
							}
							return;
						}
					}

					Log.debug("[async]selectMultipleTagDisable end");
				}

			});
		} catch (RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			result = 106;
		}

		Log.debug("selectMultipleTagDisable end");

		return Util.resultCodeSetter(result, 0);
	}

	@Override
	public int selectMultipleTagAllDisable(final ResultCallback callback) {
		Log.debug("selectMultipleTagAllDisable start");

		//マルチフィルタ選択フラグ(SelectのMultiTag_On(選択フラグ))を0にする
		//マルチフィルタをすべて無効にするため、無効/有効のみを現す条件を無視する
		//bit30=0にする

		int result = 0;
		if (mSingleExecutorService == null) {
			Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
			return Util.resultCodeSetter(106, 0);
		}

		try {
			mSingleExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					Log.debug("[async]selectMultipleTagAllDisable start");

					int timeOutValue = CenterManager.getOptionValue("Timeout");
					if (timeOutValue < 0) timeOutValue = 6000;
					int addTimeout = 1000;

					timeOutValue += addTimeout;
					boolean waitRet = false;

					Log.debug("MS1レジスタ読込");
					final CountDownLatch countDownLatch = new CountDownLatch(1);

					int ret = configurationRead(false, "MS1", new ConfigurationReadListener() {

						@Override
						public void onReadConfiguration(int readMS1Value, final int resultCode, final int resultCodeExtended) {
							Log.debug("MS1レジスタ読込コールバック");
							int tmpMs1value;
							// 読取結果取得異常
							if (resultCode != 0) {
								long latchCnt = countDownLatch.getCount();
								countDownLatch.countDown();
								if (callback != null && latchCnt > 0) {
									callback.onCallback(resultCode,resultCodeExtended);
								}
								return;
							} else {
								// PI選択
								if (readMS1Value != 0x0) {
									tmpMs1value = (readMS1Value&0xf000) >> 12;
									//0xf000の値が0ならば1にする
									if (tmpMs1value == 0) tmpMs1value = 1;
									mTarget = "PI" + tmpMs1value;
								} else {
									mTarget = "PI1";
								}

								Log.debug("PIレジスタ読込");

								int ret = configurationRead(false, mTarget, new ConfigurationReadListener() {

									@Override
									public void onReadConfiguration(int readValue, final int resultCode, final int resultCodeExtended) {
										Log.debug("PIレジスタ読込コールバック");
										// 読取結果取得異常
										if (resultCode != 0) {
											long latchCnt = countDownLatch.getCount();
											countDownLatch.countDown();
											if (callback != null && latchCnt > 0) {
												callback.onCallback(resultCode,resultCodeExtended);
											}
											return;
										} else {
											//選択フラグをoffにする
											final int confWriteVal = readValue & 0xbfffffff;

											Log.debug("PIレジスタ書込み");

											int ret = configurationWrite(true, mTarget, confWriteVal, new ConfigurationWriteListener() {

												@Override
												public void onWriteConfiguration(final int resultCode, final int resultCodeExtended) {
													// A successful PI write does not count down.
													// Completion is left to the MSS write listener, so a
													// failed PI write is the only report from here.
													if (resultCode != 0) {
														long latchCnt = countDownLatch.getCount();
														countDownLatch.countDown();
														if (callback != null && latchCnt > 0) {
															callback.onCallback(resultCode,resultCodeExtended);
														}
													}
												}
											});

											if (ret != 0) {
												//PI書込み結果確認
												long latchCnt = countDownLatch.getCount();
												countDownLatch.countDown();
												if (callback != null && latchCnt > 0) {
													callback.onCallback(ret, 0);
												}
												return;
											}

											Log.debug("MSSレジスタ書込み");

											//MSSに1を書込む
											ret = configurationWrite(true, "MSS", 1, new ConfigurationWriteListener() {

												@Override
												public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
													Log.debug("MSSレジスタ書込みコールバック");
													//書き込み完了通知処理
													long latchCnt = countDownLatch.getCount();
													countDownLatch.countDown();
													if (callback != null && latchCnt > 0) {
														callback.onCallback(resultCode,resultCodeExtended);
													}
												}
											});

											//MSS書込み結果確認
											if (ret != 0) {
												long latchCnt = countDownLatch.getCount();
												countDownLatch.countDown();
												if (callback != null && latchCnt > 0) {
													callback.onCallback(ret, 0);
												}
											}
										}
									}
								});

								//PI読込み結果確認
								if (ret != 0) {
									long latchCnt = countDownLatch.getCount();
									countDownLatch.countDown();
									if (callback != null && latchCnt > 0) {
										callback.onCallback(ret,0);
									}
									return;
								}
							}
						}
					});

					// MS1読込み結果確認
					if (ret != 0) {
						// MS1 read submission failed and no listener will run, so the wait is
						// released at once.
						countDownLatch.countDown();
					}

					try {
						Log.debug("countDownLatch wait start.");
						waitRet = countDownLatch.await(timeOutValue * 3, TimeUnit.MILLISECONDS);
						Log.debug("countDownLatch wait end.");
					} catch (InterruptedException e) {
						Log.error("Exception caught while countDownLatch waiting.");
					}
					if (!waitRet) {
						// 時間内に呼ばれなかったらタイムアウト扱いにして先に処理
						Log.error("countDownLatch timeout");
						ret = 112;
						countDownLatch.countDown();
					}
					if (ret != 0) {
						if (callback != null) {
							Log.info("callback start");
							callback.onCallback(ret, 0);
							Log.info("callback end");
						}
						return;
					}
					Log.debug("[async]selectMultipleTagAllDisable end");
				}
			});
		} catch (RejectedExecutionException e) {
			Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
			result = 106;
		}

		Log.debug("selectMultipleTagAllDisable end");

		return Util.resultCodeSetter(result, 0);
	}

}
