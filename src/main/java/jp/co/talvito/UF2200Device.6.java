package jp.co.talvito;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {
	protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<CommandBean>();
	protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();
	private HashMap<String, TagPack> dataEventBuffar = new HashMap<String, TagPack>();
	protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<String, Date>();
	protected DataEventHandler dataEventHandler = null;
	private ResultCallback stopCallback = null;
	private boolean stopReqFlg = false;
	protected ErrorEventHandler errorEventHandler = null;
	static final Object mLock = new Object();
	private boolean modeChangingFlag = false;
	
	
	private boolean sendCommandRunnableAbortFlag = false;
	protected boolean m_isStopReadBarcode = true;
	
	
	@Override
	public int startReadTags(String filterID, String filterMask, int timeout, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
		synchronized(mLock) {
			Log.info("startReadTags start");
			
			// m_isStopReadBarcode is false while a continuous barcode read is running.
			if(m_isStopReadBarcode != true) {
				Log.error("既にバーコード継続リード実行中");
				return Util.resultCodeSetter(151, 1);
			}
			
			//電波出力自動調整連続読取モード時は実行しない。
			if(RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() || modeChangingFlag) {
				Log.error("電波出力自動調整連続読取モード中");
				return Util.resultCodeSetter(151, 3);
			}
			
			//パラメータチェック
			// filterID : 省略可、1文字以上で、奇数文字数ならエラー
			byte[] filterIDbyte = null;
			
			// These are reset before the parameters are checked, so a call rejected below still
			// clears a pending stop request and the duplicate history.
			stopReqFlg = false;
			twiceDuplicateBuffar.clear();
			
			if(filterID != null && filterID.length() > 0 ) {

				if(!Util.isHexString(filterID)) {
					Log.error("filterIDにHEXアスキー意外の文字列が含まれています " + filterID);
					return Util.resultCodeSetter(153, 1);
				}
				
				if(filterID.length() % 2 != 0) {
					Log.error("filterIDの長さが2の倍数ではありません。 " + filterID);
					return Util.resultCodeSetter(153, 1);
				}
				
				filterIDbyte = Util.asByteArray(filterID);
			}
			else {
				filterIDbyte = null;
			}
			
			// filtermask : 省略可、1文字以上で、奇数文字数ならエラー
			
			byte[] filterMaskbyte = null;
			if(filterMask != null && filterMask.length() > 0 ) {
				if(!Util.isHexString(filterMask)) {
					Log.error("filtermaskにHEXアスキー意外の文字列が含まれています " + filterMask);
					return Util.resultCodeSetter(153, 2);
				}
				
				if(filterMask.length() % 2 != 0) {
					Log.error("filtermaskの長さが2の倍数ではありません。 " + filterMask);
					return Util.resultCodeSetter(153, 2);
				}
				
				filterMaskbyte = Util.asByteArray(filterMask);
			}
			else {
				filterMaskbyte = null;
			}
			
			// timeout : -1 または 6000～600000
			if((timeout != -1 && timeout < 6000) || timeout > 600000) {
				Log.error("タイムアウトのパラメータ異常 = " + timeout);
				return Util.resultCodeSetter(153, 3);
			}

			// パラメータチェックOK //
			dataEventHandler = dataEvent;
			Timer timer = new Timer();
			// The task reads the mode flags under mLock, so it cannot run ahead of
			// setContinuousReadMode(true) below.
			timer.schedule(new ContinuousReadTask(timeout,filterIDbyte,filterMaskbyte,errorEvent), 1);
			
			RfidProperty.setContinuousReadMode(true);
			
			Log.info("startReadTags end");
			return Util.resultCodeSetter(0, 0);
		}
	}
	
	
	/**
	 * 連続読取を1回分実行し、終了後に次回の読取を予約するタスク。
	 * 停止要求中の場合は停止用の読取を行い、停止コールバックを通知する。
	 */
	private class ContinuousReadTask extends TimerTask {

		private ErrorEventHandler errorEventHandler = null;
		private int timeout = -1;
		// filterIDがnullなら有効にならない。それ以外は有効にする //
		private byte[] filterID = null;
		// filterMaskがnullなら有効にならない。それ以外は有効にする //
		private byte[] filterMask = null;

		public ContinuousReadTask(int timeout, final byte[] filterID, final byte[] filterMask,
				ErrorEventHandler errorEventHandler) {
			super();
			if (timeout == -1)
				this.timeout = 600000;
			else
				this.timeout = timeout;

			this.filterID = filterID;
			this.filterMask = filterMask;
			this.errorEventHandler = errorEventHandler;
		}

		@Override
		public void run() {
			
			Log.debug("ContinuousReadTask run!");
			
			boolean isPowerAutomaticAdjustmentContinuousReadMode = false;
			boolean isContinuousReadMode = false;
			boolean isStopReq = false;
			synchronized(mLock) { //現在の状態をロック内で取得する
				isPowerAutomaticAdjustmentContinuousReadMode=RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode();
				isContinuousReadMode = RfidProperty.isContinuousReadMode();
				isStopReq = stopReqFlg;
			}
			
			// If no continuous mode is active and no stop was requested, the task does nothing and
			// no further read is scheduled.
			if(isStopReq || isContinuousReadMode || isPowerAutomaticAdjustmentContinuousReadMode) {
				
				if(isStopReq == false) {
					
					int mode = 1;
					if(isPowerAutomaticAdjustmentContinuousReadMode) {
						mode = 5;
					}
					int ret = readTagIDs(false, mode, filterID, filterMask, timeout, new ResultTagCallback() {
						
						@Override
						public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
							// ２重読み防止を有効にするかどうかのFlag //
							boolean twiceDuplicateEnable = false;

							// 取得したタグリストのコピー（ワーク変数）//
							HashMap<String, TagPack> workTaglist = null;
							
							if (tagList != null) {
								// The tag list is copied, so filtering below never changes the
								// caller's map.
								workTaglist = new HashMap<String, TagPack>(tagList);
							}

							// 処理開始 //

							// GeneralOption 2重読み防止をチェック //
							if(CenterManager.getOptionValue("TwiceDuplicateEnable") == 0){
								twiceDuplicateEnable = false;
							}else{
								twiceDuplicateEnable = true;
							}
							

							if (twiceDuplicateEnable == true) {
								
								// リードした件数のみループ //
								// 2重読込をチェック //
								// データアベイラブルイベントのパラメータを作成する //
								HashMap<String, TagPack> deleteList = new HashMap<String, TagPack>();

								if (workTaglist != null) {
									// A tag is only passed on the second time it is seen. On the
									// first sighting it is recorded in twiceDuplicateBuffar and
									// dropped. On the next it is reported and removed, so a third
									// sighting starts the pair again.
									for (Map.Entry<String, TagPack> entry : workTaglist.entrySet()) {
										if (twiceDuplicateBuffar.containsKey(entry.getKey()) == false) {
											// バッファに無いので追加する //
											twiceDuplicateBuffar.put(entry.getKey(), new Date());
										}
										else{
											deleteList.put(entry.getKey(), workTaglist.get(entry.getKey()));
											twiceDuplicateBuffar.remove(entry.getKey());
										}
									}
									
									//カットしたリストをセット
									workTaglist = new HashMap<String,TagPack>(deleteList);
								}

								// バッファを最適化する //
								optimizeBuffar();
								
								// 処理終了 //
							}

							// タグ読み取りごとにブロック（同期オブジェクトで作る）となる //
							synchronized (mLock) {
								//dataEventBufferに溜める
								if(workTaglist != null){
									// Once the total would reach 3000, tags are added one by one
									// until the buffer exceeds 3000, and the rest of this read is
									// dropped. For example, with 2990 buffered and 20 new keys, 11
									// are added (size 3001) and 9 are lost.
									if(dataEventBuffar.size() + workTaglist.size() >= 3000 ){
										for(Map.Entry<String, TagPack> e: workTaglist.entrySet() ) {
											dataEventBuffar.put(e.getKey(), e.getValue());
											//3000を超えたらループを抜ける
											if(dataEventBuffar.size() > 3000) {
												Log.info("バッファリング中のタグ数が3000を超えています。");
												break;
											}
										}
									}
									else{
										Log.debug("取得したタグの数 = " + workTaglist.size() );
										Log.debug("現在のdataEventBuffar = " + dataEventBuffar.size() );
										dataEventBuffar.putAll(workTaglist);
									}
								}
								//DataAvailableイベントを通知する
								if(RfidProperty.isDataEventEnabled()){
									if(dataEventHandler != null){
										// With an empty buffer the event is skipped only when
										// ZeroFire is 0. Otherwise the handler is called with an
										// empty map.
										if(dataEventBuffar.size() == 0 && CenterManager.getOptionValue("ZeroFire") == 0) {
											// dataEventが無い、ZeroFireが0で何もしない。
											Log.debug("バッファリング中のデータイベントが0でzeroFireが0なのでイベント通知しない");
										}
										else {
											// The data event is switched off before the handler
											// runs, so nothing more is delivered until it is
											// enabled again. The handler gets a copy, and the
											// buffer is cleared afterwards.
											RfidProperty.setDataEventEnabled(false);
											HashMap<String,TagPack> hash = new HashMap<String, TagPack>(dataEventBuffar);
											//dataEventをあげる
											Log.info("コールバック 開始");
											dataEventHandler.onEvent(hash);
											Log.info("コールバック 終了");
											dataEventBuffar.clear();
										}
									}
								}
							}

							// エラー時はエラーイベントを通知する
							if (resultCode != 0){
								// Errors are reported every cycle, but reading continues unless
								// the code is 107.
								if (errorEventHandler != null)
									errorEventHandler.onEvent(resultCode, resultCodeExtended);
							}
							
							// Each cycle schedules the next one on a new Timer. The chain ends on
							// result 107, on abort, or when the next run finds no mode or stop
							// flag set.
							if(resultCode == 107 || sendCommandRunnableAbortFlag == true) {
								//107の時、または中断時は次回の読取を予約しない
							}
							else {
								long period = RfidProperty.getReadTimerInterval();
								// A zero or negative interval becomes 1 ms, so the delay passed to
								// Timer.schedule is never negative.
								if(period <= 0) period = 1;
								Log.debug("インターバル = " + period);
								Timer timer = new Timer();
								timer.schedule(new ContinuousReadTask(timeout,filterID,filterMask,errorEventHandler), period);
							}
						}
					});
					// A nonzero return means the read did not start. Reading stops and the error
					// goes out with extended code 0.
					if (ret != 0) {
						stopContinuousTask();
						if (errorEventHandler != null) {
							Log.info("コールバック 開始");
							errorEventHandler.onEvent(ret, 0);
							Log.info("コールバック 終了");
						} 
					}
				} else {
					// A pending stop runs one last read in mode 2. Its tags are buffered but no
					// data event is raised here, and stopCallback is called at most once before
					// being cleared.
					int ret = readTagIDs(false, 2, filterID, filterMask, timeout, new ResultTagCallback() {
						
						@Override
						public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
							if(resultCode != 0){
								synchronized(mLock) {
									if(stopCallback != null){
										Log.info("コールバック 開始");
										stopCallback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
										stopCallback = null;
									}
								}
							} else {
								synchronized(mLock) {
									if(tagList != null) {
										if(dataEventBuffar.size() + tagList.size() >= 3000) {
											for(Map.Entry<String, TagPack> e: tagList.entrySet()) {
												dataEventBuffar.put(e.getKey(), e.getValue());
												if(dataEventBuffar.size() > 3000) {
													Log.info("バッファリング中のタグ数が3000を超えています。");
													break;
												}
											}
										}
										else {
											Log.debug("取得したタグの数 = " + tagList.size());
											Log.debug("現在のdataEventBuffar = " + dataEventBuffar.size());
											dataEventBuffar.putAll(tagList);
										}
									}
								}
								synchronized(mLock) {
									if(stopCallback != null) {
										Log.info("コールバック 開始");
										stopCallback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
										stopCallback = null;
									}
								}
							}
						}
					});
					

					if(ret != 0) {
						stopContinuousTask();
						synchronized(mLock) {
							if(stopCallback != null) {
								Log.info("コールバック 開始");
								stopCallback.onCallback(ret, 0);
								Log.info("コールバック 終了");
								stopCallback = null;
							}
						}
					}
					else {
						// The continuous state is torn down after the stop read whether it
						// succeeded or not.
						stopContinuousTask();
					}
				}
			}
		}

	}

	@Override
	public int stopReadTags(ResultCallback callback){
		synchronized(mLock){
			Log.info("stopReadTags start");
			// Only one stop may be pending. A second request is refused with 106.
			if(stopReqFlg == true) {
				Log.error("今継続リードを止めている途中");
				return Util.resultCodeSetter(106, 0x0000);
			}
			
			// 停止要求を設定する
			stopReqFlg = true;
			stopCallback = callback;
			Log.info("stopReadTags end");
			// 0 only records the request. The stop takes effect in the next ContinuousReadTask
			// run, which then calls stopCallback.
			return 0;
		}
	}

	/**
	 * Clears the handler and every continuous-read flag, so the next task run ends the chain.
	 */
	private void stopContinuousTask()
	{
		synchronized(mLock){
			dataEventHandler = null;
			RfidProperty.setContinuousReadMode(false);
			stopReqFlg = false;
			
			RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(false);
			
			modeChangingFlag = false;
		}
	}

	@Override
	public int writeTagData(String tagID, String userData, int start, int timeout, String password, ResultCallback callback) {
	
		
		if(tagID != null && tagID.length() > 0 && !Util.isHexString(tagID)) {
			Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + tagID);
			return Util.resultCodeSetter(153,0);
		}

		if(userData != null && userData.length() > 0 ) {
			if(userData.length() % 2 != 0) {
				Log.error("パラメータ userDataはHEXアスキーなので、長さが2の倍数でないとおかしい " + userData);
				return Util.resultCodeSetter(153,1);
			}
			
			if(!Util.isHexString(userData)) {
				Log.error("パラメータ userDataにHEXアスキー以外の文字が含まれています " + userData);
				return Util.resultCodeSetter(153,1);
			}
		}
		else {
			Log.error("パラメータ userDataが無い");
			return Util.resultCodeSetter(153,1);
		}

		if((timeout != -1 && timeout < 6000) || timeout > 600000) {
			Log.error("タイムアウトのパラメータ異常 = " + timeout);
			return Util.resultCodeSetter(153,3);
		}

		if(password != null && password.length() > 0 ) {
			if(!Util.isHexString(password)) {
				Log.error("パラメータ passwordにHEXアスキー以外の文字が含まれています");
				return Util.resultCodeSetter(153,4);
			}
		}

		// start is limited to 0 to 254.
		if(start < 0 || start >= 0xFF) {
			Log.error("パラメータ start不正 " + start);
			return Util.resultCodeSetter(153,2);
		}

		int[] objDevPos = {0};
		int[] objDevBlocks = {0};
		int[] objRemStart = {0};
		int[] objRemEnd = {0};

		// The results are limited below to position 0x7F and size 0xFF. Nonzero remainders mean
		// the range needs the surrounding data read first.
		userScaleToDeviceScale(start, userData.length()/2,2 , 0, objDevPos, objDevBlocks, objRemStart, objRemEnd);

		Log.debug("ユーザデータ読み込み開始ポイントWord=" + objDevPos[0] + " サイズWord=" + objDevBlocks[0]);

		// ポジションの範囲を指定 //
		if(objDevPos[0] > 0x7F){
			Log.error("オフセットが最大を超えています");
			return Util.resultCodeSetter(153,2);
		}
		if(objDevBlocks[0] > 0xFF){
			Log.error("書き込みサイズが最大を超えています");
			return Util.resultCodeSetter(153,1);
		}

		final int devPos = objDevPos[0];
		final int devBlocks = objDevBlocks[0];
		final int remStart = objRemStart[0];

		// When there are no remainders, the data is written directly without a prior read.
		if(remStart <= 0 && objRemEnd[0] <= 0){
			
			//前後にパディングが無いので読み取りが無い
			String com = CommandGenerator.genWriteTagCommand(tagID, devPos, devBlocks, userData, password);
			CommandBean bean = new CommandBean(com,CommandBean.CommandType.CommandTypeWriteTagData,callback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeout);

			if (inputQueue.offer(bean) == false) {
				Log.error("キュー追加に失敗");
				return Util.resultCodeSetter(106, 0x0000);
			}
			return Util.resultCodeSetter(0,0);
		}
		else{
			
			// 先に前後分のデータを読み取る
			return readTagUserData(false, tagID, devPos, devBlocks, timeout, 
					new ReadUserDataListener() {
				
					@Override
					public void onReadUserData(String userReadData, int resultCode, int resultCodeExtended) {
						
						if(resultCode != 0) {
							if (callback != null) {
								Log.info("コールバック 開始");
								callback.onCallback(resultCode, resultCodeExtended);
								Log.info("コールバック 終了");
							}
							return;
						}
						
						// dataを入れ替える
						StringBuilder sb = new StringBuilder(userReadData);
						// remStart is doubled to give a hex-character index. With remStart 1 and
						// userData "ABCD", characters 2 to 5 of the read block are replaced.
						sb.replace(remStart*2, remStart*2+userData.length(),userData);
						String devWriteData = sb.toString();
						
						// このデータで書き込みを行う
						String com = CommandGenerator.genWriteTagCommand(tagID, devPos, devBlocks, devWriteData, password);
						CommandBean bean = new CommandBean(com,CommandBean.CommandType.CommandTypeWriteTagData,
								callback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeout);

						// The merged write goes to currentExecCommandQueue. A rejected offer is
						// reported through the callback as 106.
						if (currentExecCommandQueue.offer(bean) == false) {
							if (callback != null) {
								Log.info("コールバック 開始");
								callback.onCallback(106, 0);
								Log.info("コールバック 終了");
							}
						}
					}
			});
		}
	}
}
