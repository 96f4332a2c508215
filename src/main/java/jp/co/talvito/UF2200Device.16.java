package jp.co.talvito;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ResultCallback;

/**
 * UF2200系の処理クラス
 *
 */
class UF2200Device extends AbstractDevice{


	// 位相レポート設定
	public int mPhaseReport = 0;

	// RSSIレポート設定
	public int mRssiReport = 0;

	// アンテナ番号レポート設定
	public int mAntennaReport = 0;

	// セマフォ（位相系のAPIは同時実行不可）
	private Semaphore mPhaseSemaphore = new Semaphore(1);

	// 旧FWバージョンフラグ
	private Boolean mOldFWVersion = false;

	// RSSIレポート1(FRC)設定
	private Boolean mReportFRCrssi = false;

	// RSSIレポート2(SW0)設定
	private Boolean mReportSW0rssi = false;
	
	/**
	 * Validates the three flags, then runs the read-modify-write sequence on its own thread:
	 * version check, PCW, FRC, and SW0 on old firmware only. The result is delivered only through
	 * callback, which may be null.
	 */
	@Override
	public int setReportExtendedEPC(final int phase, final int rssi, final int antenna, final ResultCallback callback) {
		// phase/rssi/antennaは0,1のみ使用可能
		if ((phase != 0 && phase != 1) || (rssi != 0 && rssi != 1) || (antenna != 0 && antenna != 1)) {
			// A bad flag is reported only by this return value; callback is not called.
			Log.error("パラメータ checkedが範囲外");
			return Util.resultCodeSetter(153, 0);
		} else {
			// 1スレッド
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				executor.execute(new Runnable() {
					public void run() {
						try {
							Log.debug("Start waiting");
							// Holds the single permit shared with getReportExtendedEPC, so only
							// one phase-related sequence talks to the reader at a time. A second
							// caller's executor thread blocks here until the permit is released.
							UF2200Device.this.mPhaseSemaphore.acquire();
							Log.debug("Stop waiting");

							// 旧FWバージョンフラグ初期化
							mOldFWVersion = false;

							// RSSIレポート1(FRC)設定初期化
							mReportFRCrssi = false;

							// RSSIレポート2(SW0)設定初期化
							mReportSW0rssi = false;

							// バージョンチェック
							checkPhaseVersion(new FirmwareVerCallback() {
								@Override
								public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {
									// Every end of this callback chain, success or error, must
									// release the permit exactly once. A path that ends without
									// releasing leaves every later set or get call blocked in
									// acquire.
									if (resultCode != 0) {
										// コールバック エラー
										Log.error("getFirmwareVerコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
										if (callback != null) {
											Log.info("コールバック 開始");
											callback.onCallback(resultCode, resultCodeExtended);
											Log.info("コールバック 終了");
										}

										// セマフォを開放
										UF2200Device.this.mPhaseSemaphore.release();
									} else {
										// 旧FWバージョンで位相レポートを有効にしようとしている場合エラーコールバック
										if (phase == 1 && mOldFWVersion) {
											// Only enabling phase is refused on old firmware, with
											// 156. Phase 0 continues normally.
											Log.error("対応されていないFWバージョンのリーダで機能を実行しています。FWバージョン:" + firmVer);
											if (callback != null) {
												Log.info("コールバック 開始");
												callback.onCallback(156, 0);
												Log.info("コールバック 終了");
											}

											// セマフォを開放
											mPhaseSemaphore.release();
										} else {
											/*
											 * コンフィグレーション設定
											 * 取得するレジスタ：PCW
											 */
											configurationRead(false, "PCW", new ConfigurationReadListener() {
												@Override
												public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
													// On success, PCW bits 0x013D0000 (the complement of
													// 0xfec2ffff) are cleared and refilled. Phase on
													// sets 0x012D0000 (19726336) and antenna on sets
													// 0x00100000 (1048576). With both on, exactly the
													// cleared bits come back. All other PCW bits are
													// kept from readValue.
													if (resultCode != 0) {
														// コールバック エラー
														Log.error("onReadConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
														if (callback != null) {
															Log.info("コールバック 開始");
															callback.onCallback(resultCode, resultCodeExtended);
															Log.info("コールバック 終了");
														}

														// セマフォを開放
														UF2200Device.this.mPhaseSemaphore.release();
													} else {
														// レジスタ設定値変換（位相値）
														int writePhaseVal = phase == 1 ? 19726336 : 0;
														// レジスタ設定値変換（アンテナ番号値）
														int writeAntennaVal = antenna == 1 ? 1048576 : 0;
														// 位相・アンテナ番号のビットをクリアして設定値を反映
														int confWriteVal = (readValue & 0xfec2ffff) | writePhaseVal | writeAntennaVal;

														// コンフィグレーション設定
														// 書き込むレジスタ：PCW
														configurationWrite(true, "PCW", confWriteVal, new ConfigurationWriteListener() {
															@Override
															public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
																if (resultCode != 0) {
																	// コールバック エラー
																	Log.error("onWriteConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																	if (callback != null) {
																		Log.info("コールバック 開始");
																		callback.onCallback(resultCode, resultCodeExtended);
																		Log.info("コールバック 終了");
																	}

																	// セマフォを開放
																	UF2200Device.this.mPhaseSemaphore.release();
																} else {
																	// 位相とアンテナ番号の設定を変数に保存
																	mPhaseReport = phase;
																	// These fields are updated before the FRC step. They
																	// keep the new values even if the FRC or SW0 step
																	// later fails.
																	mAntennaReport = antenna;

																	/*
																	 * コンフィグレーション設定
																	 * 取得するレジスタ：FRC
																	 */
																	configurationRead(false, "FRC", new ConfigurationReadListener() {
																		@Override
																		public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
																			// Only bit 0 of FRC changes. For example, readValue
																			// 0x6 with rssi 1 writes 0x7, and with rssi 0 writes
																			// 0x6.
																			if (resultCode != 0) {
																				// コールバック エラー
																				Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																				if (callback != null) {
																					Log.info("コールバック 開始");
																					callback.onCallback(resultCode, resultCodeExtended);
																					Log.info("コールバック 終了");
																				}

																				// セマフォを開放
																				UF2200Device.this.mPhaseSemaphore.release();
																			} else {
																				// レジスタ設定値変換（RSSIレポート値）
																				int writeVal = rssi == 1 ? 1 : 0;
																				// RSSIのビットをクリアして設定値を反映
																				int confWriteVal = (readValue & ~1) | writeVal;

																				// コンフィグレーション設定
																				// 書き込むレジスタ：FRC
																				configurationWrite(true, "FRC", confWriteVal, new ConfigurationWriteListener() {
																					@Override
																					public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
																						if (resultCode != 0) {
																							// コールバック エラー
																							Log.error("onWriteConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																							if (callback != null) {
																								Log.info("コールバック 開始");
																								callback.onCallback(resultCode, resultCodeExtended);
																								Log.info("コールバック 終了");
																							}

																							// セマフォを開放
																							UF2200Device.this.mPhaseSemaphore.release();
																						} else {
																							// FRCのRSSIレポート設定を保存
																							mReportFRCrssi = rssi == 1;

																							// 旧FWバージョンの場合はSW0にも設定
																							if (mOldFWVersion) {
																								// Old firmware keeps a second RSSI switch in bit 1
																								// of SW0 memory. mRssiReport becomes 1 only when
																								// both this bit and FRC bit 0 are on.
																								readMemory(false, "SW0", new ReadMemoryListener() {

																									@Override
																									public void onReadMemory(int readValue, int resultCode, int resultCodeExtended) {
																										// Only bit 1 changes, and writeMemory takes the
																										// value as 8 upper-case hex digits. For example,
																										// readValue 0x5 with rssi 1 gives 0x7, sent as
																										// "00000007".
																										if (resultCode != 0) {
																											// コールバック エラー
																											Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																											if (callback != null) {
																												Log.info("コールバック 開始");
																												callback.onCallback(resultCode, resultCodeExtended);
																												Log.info("コールバック 終了");
																											}
																											// セマフォを開放
																											UF2200Device.this.mPhaseSemaphore.release();
																										} else {
                                                                                                            // レジスタ設定値変換（RSSIレポート値）
                                                                                                            int val = rssi == 1 ? 2 : 0;
                                                                                                            // RSSIのビットをクリアして設定値を反映
                                                                                                            int confWriteVal = (readValue & ~2) | val;
                                                                                                            // String型に変換（8桁）
                                                                                                            String writeStringVal = String.format("%08X",confWriteVal);
                                                                                                            writeMemory(false,"SW0", writeStringVal, new WriteMemoryListener() {
                                                                                                                @Override
                                                                                                                public void onWriteMemory(int resultCode, int resultCodeExtended) {
                                                                                                                    if (resultCode != 0) {
                                                                                                                        Log.error("onWriteConfiguration resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                                                                                    } else {
                                                                                                                        // mReportSW0rssi and mRssiReport are updated only
                                                                                                                        // after a successful SW0 write.
                                                                                                                        mReportSW0rssi = rssi == 1;

																														// RSSI設定
																														mRssiReport = (mReportFRCrssi && mReportSW0rssi) ? 1 : 0;

																														Log.debug("位相レポート設定=" + mPhaseReport + " アンテナ番号レポート設定=" + mAntennaReport + " AGCレポート設定=" + mRssiReport);
																													}
																													// コールバック
																													if (callback != null) {
																														Log.info("コールバック 開始");
																														callback.onCallback(0, 0);
																														Log.info("コールバック 終了");
																													}

																													// セマフォを開放
																													UF2200Device.this.mPhaseSemaphore.release();
																												}
																											});
																										}
																									}
																								});
																							} else {
																								// RSSI設定
																								mRssiReport = mReportFRCrssi ? 1 : 0;

																								Log.debug("位相レポート設定=" + mPhaseReport + " アンテナ番号レポート設定=" + mAntennaReport + " AGCレポート設定=" + mRssiReport);

																								// コールバック 正常
																								if (callback != null) {
																									Log.info("コールバック 開始");
																									callback.onCallback(0, 0);
																									Log.info("コールバック 終了");
																								}

																								// セマフォを開放
																								UF2200Device.this.mPhaseSemaphore.release();
																							}
																						}
																					}
																				});

																			}
																		}
																	});
																}
															}
														});
													}
												}
											});
										}
									}
								}
							});
						} catch (InterruptedException e) {
							// The permit was not acquired on this path, so nothing is released
							// here.
							e.printStackTrace();
							Log.error(e.getMessage());
							// コールバック
							if (callback != null) {
								Log.info("コールバック 開始");
								callback.onCallback(106, 0); // セマフォエラー
								Log.info("コールバック 終了");
							}
						}
					}
				});

				// シャットダウン
				executor.shutdown();

			} catch (RejectedExecutionException e) {
				// The executor is new and not yet shut down when execute is called. Code 106 is
				// returned directly, not through Util.resultCodeSetter.
				e.printStackTrace();
				Log.error(e.getMessage());
				return 106;
			}
		}
		// 0 means only that the task was queued. The outcome arrives later through callback.
		return 0;
	}

	/**
	 * Reads phase, antenna and RSSI report settings from the reader on its own thread. The
	 * callback is required because it is the only way the values are returned. On any error it
	 * receives 0, 0, 0 with the error codes.
	 */
	@Override
	public int getReportExtendedEPC(final ExtendedEPCCallback callback) {
		if (callback == null) {
			// パラメータ エラー
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(153, 0);
		} else {
			// 1スレッド
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				executor.execute(new Runnable() {
					public void run() {
						try {
							Log.debug("Start waiting");
							UF2200Device.this.mPhaseSemaphore.acquire();
							Log.debug("Stop waiting");

							// 旧FWバージョンフラグ初期化
							mOldFWVersion = false;

							// RSSIレポート1(FRC)設定初期化
							mReportFRCrssi = false;

							// RSSIレポート2(SW0)設定初期化
							mReportSW0rssi = false;

							// バージョンチェック
							checkPhaseVersion(new FirmwareVerCallback() {
								@Override
								public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {
									if (resultCode != 0) {
										// コールバック エラー
										Log.error("getFirmwareVerコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
										if (callback != null) {
											Log.info("コールバック 開始");
											callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);

											Log.info("コールバック 終了");
										}

										// セマフォを開放
										UF2200Device.this.mPhaseSemaphore.release();
									} else {
										/*
										 * 成功であれば、コンフィグレーション設定
										 * 取得するレジスタ：PCW
										 */
										configurationRead(false, "PCW", new ConfigurationReadListener() {
											@Override
											public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
												if (resultCode != 0) {
													// コールバック エラー
													Log.error("onReadConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
													if (callback != null) {
														Log.info("コールバック 開始");
														callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
														Log.info("コールバック 終了");
													}

													// セマフォを開放
													UF2200Device.this.mPhaseSemaphore.release();
												} else {
													// 位相レポート(ビット変換)
													int internalPhaseReport = (readValue & 0x12d0000);
													// Phase reports 1 only when all of 0x012D0000 is
													// set. A PCW with only some of those bits reports 0,
													// matching the pattern setReportExtendedEPC writes.
													if (internalPhaseReport == 19726336) {
														mPhaseReport = 1;
													} else {
														mPhaseReport = 0;
													}

													// アンテナ番号レポート(ビット変換)
													int internalAntennaReport = (readValue & 0x100000);
													// Antenna reports 1 exactly when bit 0x00100000 is
													// set.
													if (internalAntennaReport == 1048576) {
														mAntennaReport = 1;
													} else {
														mAntennaReport = 0;
													}

													/*
													 * コンフィグレーション設定
													 * 取得するレジスタ：FRC
													 */
													configurationRead(false, "FRC", new ConfigurationReadListener() {
														@Override
														public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
															// callback cannot be null here because null is
															// rejected before the task is queued, so it is
															// called without a check.
															if (resultCode != 0) {
																// コールバック エラー
																Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																Log.info("コールバック 開始");
																callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);

																Log.info("コールバック 終了");

																// セマフォを開放
																UF2200Device.this.mPhaseSemaphore.release();
															} else {
																// RSSIレポート設定
																mReportFRCrssi = (readValue & 1) == 1;

																// 旧FWバージョンの場合はSW0の設定も取得
																if (mOldFWVersion) {
																	// On old firmware RSSI reads as 1 only when FRC bit
																	// 0 and SW0 bit 1 (value 2) are both set. For
																	// example, FRC on with SW0 off reports 0.
																	readMemory(false, "SW0", new ReadMemoryListener() {

																		@Override
																		public void onReadMemory(int readValue, int resultCode, int resultCodeExtended) {
																			if (resultCode != 0) {
																				// コールバック エラー
																				Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
																				Log.info("コールバック 開始");
																				callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);

																				Log.info("コールバック 終了");
																				// セマフォを開放
																				UF2200Device.this.mPhaseSemaphore.release();
																			} else {
																				// SW0のRSSIレポート設定取得
																				mReportSW0rssi = (readValue & 2) == 2;

																				// RSSI設定
																				mRssiReport = (mReportFRCrssi && mReportSW0rssi) ? 1 : 0;

																				Log.debug("位相レポート設定=" + mPhaseReport + " アンテナ番号レポート設定=" + mAntennaReport + " AGCレポート設定=" + mRssiReport);

																				if (callback != null) {
																					Log.info("コールバック 開始");
																					callback.onCallback(mPhaseReport, mRssiReport, mAntennaReport, 0, 0);
																					Log.info("コールバック 終了");
																				}

																				// セマフォを開放
																				UF2200Device.this.mPhaseSemaphore.release();
																			}
																		}
																	});
																} else {
																	// RSSI設定
																	mRssiReport = mReportFRCrssi ? 1 : 0;
																	Log.debug("位相レポート設定=" + mPhaseReport + " アンテナ番号レポート設定=" + mAntennaReport + " AGCレポート設定=" + mRssiReport);

																	if (callback != null) {
																		Log.info("コールバック 開始");
																		callback.onCallback(mPhaseReport, mRssiReport, mAntennaReport, 0, 0);
																		Log.info("コールバック 終了");
																	}

																	// セマフォを開放
																	UF2200Device.this.mPhaseSemaphore.release();
																}
															}
														}
													});
												}
											}
										});
									}
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
							Log.error(e.getMessage());
							Log.info("コールバック 開始");
							// The permit was not acquired, so it is not released; code 106 reports
							// the interrupted wait.
							callback.onCallback(0, 0, 0, 106, 0); // セマフォエラー
							Log.info("コールバック 終了");
						}
					}
				});

				// シャットダウン
				executor.shutdown();

			} catch (RejectedExecutionException e) {
				e.printStackTrace();
				Log.error(e.getMessage());
				return 106;
			}
		}
		return 0;
	}
}
