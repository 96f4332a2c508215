package jp.co.talvito;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.BatteryReadCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.TriggerEventResultHandler;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {
	
	
	/**
	 * Bluetooth 接続コネクション
	 */
	private BluetoothConnection bluetoothConnection = null;
	
	
	/**
	 * デバイスリスナ
	 */
	protected DeviceListener listener = null;
	
	/**
	 * コマンド入力キュー
	 */
	protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<CommandBean>();
	
	/**
	 * コマンド実行中キュー
	 */
	protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();
	
	
	
	/**
	 * HashMap<TagID, TagData>
	 */
	private HashMap<String, TagPack> dataEventBuffar = new HashMap<>();
	
	/**
	 * TwiceDuplicateタグバッファー
	 */
	protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<String, Date>();
	
	
	/**
	 * T+(), T※()コマンドのタイムアウト(ミリ秒)
	 */
	protected int startReadTagsExTimeout = 600000;
	
	/**
	 * T+, T※ コマンド用タイムアウトタイマ
	 */
	protected Timer timeoutTimer = null;
	
	/**
	 * 汎用エラーコールバック
	 */
	protected ErrorEventHandler errorEventHandler = null;
	
	/**
	 * T+, T※ コマンドのstartReadTagsEx()処理中フラグ
	 */
	protected boolean startReadTagsExStartingFlag = false;
	
	/**
	 * スレッド間コントロール用ロックオブジェクト
	 */
	static final Object mLock = new Object();
	/**
	 * 処理中断要求時にtrueとなります
	 */
	protected boolean requestBreak = false;
	
	
	/**
	 * デバイスストレージのパス
	 */
	public String mStoragePath = Environment.getExternalStorageDirectory() + "";
	
	
	/**
	 * トリガ状態を保持します
	 */
	private int triggerSwState = -1;
	
	
	/**
	 * Bluetooth接続時のデバイスアドレスを保持するプロパティ
	 */
	protected String connectAddress = "";

	
	
	/**
	 * APLからのコールバックをメソットを発行し、コールバックを発生させます
	 * @param aplResultBean
	 */
	private void fireCallback(AplResultBean aplResultBean){
		
		// Sends one device result to the application callback selected by the callback type. A
		// null callback is skipped silently, and an unknown type does nothing.
		Log.debug("fireCallback コールバック発行");
		
		// デバイスから受け取った結果を更新
		int resultCode = aplResultBean.getResultCode();
		// The code is stored before the break override, so RfidProperty keeps the device's result
		// even when the callback is told 155.
		RfidProperty.setResultCode(resultCode);
		int resultCodeExtended = aplResultBean.getResultCodeExtended();
		RfidProperty.setResultCodeExtended(resultCodeExtended);
		
		// 処理中断要求時の処理
		if(requestBreak){
			// Only the bean is overwritten here. Most cases below pass the resultCode and
			// resultCodeExtended locals read above, so they report the device's own code. The log
			// line and the cases that read the bean again (multi read, multi write,
			// StartReadTagsEx) report 155 instead.
			aplResultBean.setResultCode(155, 0);
		}
		
		if(aplResultBean.getResultCode()!=0){
			Log.error("ResultCode = " + aplResultBean.getResultCode() 
					+ ", ResultCodeExtended = " + aplResultBean.getResultCodeExtended());
		}
		
		
		switch (aplResultBean.getCallbackType()) {
		/**
		 * 結果のみ
		 */
		case CallBackTypeResultCallbackHandler:
			ResultCallback resultCallbackHandler = (ResultCallback) aplResultBean.getCallback();
			if (resultCallbackHandler != null) {
				Log.info("コールバック 開始");
				resultCallbackHandler.onCallback(resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * 結果とタグリスト
		 */
		case CallBackTypeResultTagCallbackHandler:
			ResultTagCallback callback = (ResultTagCallback) aplResultBean.getCallback();
			if (callback != null) {
				Log.info("コールバック 開始");
				callback.onCallback(resultCode, resultCodeExtended, aplResultBean.getTagList());
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeStartReadBarcodeCallback:
			Log.debug("CallBackTypeStartReadBarcodeCallback");
			ReadBarcodeCallback barcodeCallback = (ReadBarcodeCallback) aplResultBean.getCallback();
			if (barcodeCallback != null) {
				// 返却データのバーコードとTYPEの変換を行う
				HashMap<String, String> barcodeData = aplResultBean.getBarcodeData();
				if(barcodeData != null){
					String barcodeType = barcodeData.get("Type");
					String barcodeLength = barcodeData.get("Length");
					String barcode = barcodeData.get("Barcode");
					
					if( (barcodeType != null) && (barcodeLength != null) && (barcode != null) ){
						// Integer.parseInt throws NumberFormatException if Length is not a decimal
						// number. If any of Type, Length or Barcode is missing, the map is passed
						// on unchanged. A null map also reaches the callback as null.
						String barcodeData2 = convertUF2200BarcodeData(
								barcodeType, Integer.parseInt(barcodeLength), barcode);
						// The conversion result replaces the fields only when it differs. Length
						// and BarcodeHex are then recomputed from the new text.
						if(! barcode.equals(barcodeData2)){
							// 変化があったときだけ変更する
							barcode = barcodeData2;
							// Lengthプロパティを更新
							barcodeData.put("Length", Integer.valueOf(barcodeData2.length()).toString());
							// Barcodeプロパティを更新
							barcodeData.put("Barcode", barcodeData2);
							// BarcodeHexプロパティを更新
							barcodeData.put("BarcodeHex", Util.asHex(barcodeData2.getBytes()));
						}
						// The type is derived from the original Length value, parsed again,
						// together with the possibly converted barcode. The Length entry may have
						// just been updated, but it is not used here.
						barcodeType = convertUF2200BarcodeType(
								barcodeType, Integer.parseInt(barcodeLength), barcode);
						// Typeプロパティを更新
						barcodeData.put("Type", barcodeType);
					}
				}
				Log.info("コールバック 開始");
				barcodeCallback.onCallback(barcodeData, resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeStopReadBarcodeCallback:
			Log.debug("CallBackTypeStopReadBarcodeCallback");
			ReadBarcodeCallback stopBarcodeCallback = (ReadBarcodeCallback) aplResultBean.getCallback();
			if (stopBarcodeCallback != null) {
				// Unlike the start case, stop passes the barcode map through without conversion.
				HashMap<String, String> barcodeData = aplResultBean.getBarcodeData();
				Log.info("コールバック 開始");
				stopBarcodeCallback.onCallback(barcodeData, resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		
		/**
		 * ユーザデータ読込
		 */
		case CallBackTypeReadUserData:
			ReadUserDataListener readUserDataListener = (ReadUserDataListener) aplResultBean.getCallback();
			if (readUserDataListener != null) {
				Log.info("コールバック 開始");
				readUserDataListener.onReadUserData(aplResultBean.getStringData(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * TID付きユーザメモリ読込
		 */
		case CallBackTypeReadTIDData:
			ReadTIDDataListener readTIDDataListener = (ReadTIDDataListener) aplResultBean.getCallback();
			if (readTIDDataListener != null) {
				Log.info("Callback Start.");
				readTIDDataListener.onReadTIDData(aplResultBean.getStringData(), 
						resultCode, resultCodeExtended);
				Log.info("Callback Ended.");
			}
			break;
		/**
		 * コンフィグレーションの読み込み
		 */
		case CallBackTypeConfigurationRead:
			ConfigurationReadListener configurationReadListener = (ConfigurationReadListener) aplResultBean.getCallback();
			if (configurationReadListener != null) {
				Log.info("コールバック 開始");
				configurationReadListener.onReadConfiguration(aplResultBean.getIntData(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * コンフィグレーションの書き込み
		 */
		case CallBackTypeConfigurationWrite:
			ConfigurationWriteListener configurationWriteListener = (ConfigurationWriteListener) aplResultBean.getCallback();
			if (configurationWriteListener != null) {
				Log.info("コールバック 開始");
				configurationWriteListener.onWriteConfiguration(
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * コンフィグレーションの周波数チャネル指定、個別読み込み
		 */
		case CallBackTypeConfigurationReadForFrequency:
			ConfigurationReadFrequencyListener frequencyReadListener = (ConfigurationReadFrequencyListener) aplResultBean.getCallback();
			if (frequencyReadListener != null) {
				Log.info("コールバック 開始");
				frequencyReadListener.onReadConfigurationFrequency(
						aplResultBean.getIndividualIndex(), 
						aplResultBean.getFrequencyChannelList(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * コンフィグレーションの周波数チャネル指定、個別書き込み
		 */
		case CallBackTypeConfigurationWriteForFrequency:
			ConfigurationWriteFrequencyListener frequencyWriteListener = (ConfigurationWriteFrequencyListener) aplResultBean.getCallback();
			if (frequencyWriteListener != null) {
				Log.info("コールバック 開始");
				frequencyWriteListener.onWriteConfigurationFrequency(
						aplResultBean.getIndividualIndex(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		
		/**
		 * RSSIコールバック
		 */
		case CallBackTypeRssiCallback:
			RssiCallback rssiCallback = (RssiCallback) aplResultBean.getCallback();
			if (rssiCallback != null) {
				HashMap<String, Integer> rssiPack = null;
				HashMap<String, Integer> mapData = aplResultBean.getMapData();
				if(mapData != null){
					// The callback gets its own copy, or an empty map when no data came back, so
					// it never receives null.
					rssiPack = new HashMap<String, Integer>(mapData);
				}else{
					rssiPack = new HashMap<String, Integer>();
				}
				Log.info("コールバック 開始");
				rssiCallback.onCallback(rssiPack, resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		/**
		 * ファームウェアバージョンのコールバック
		 */
		case CallBackTypeFirmwareVerCallback:
			FirmwareVerCallback firmwareVerCallback = (FirmwareVerCallback) aplResultBean.getCallback();
			if (firmwareVerCallback != null) {
				Log.info("コールバック 開始");
				firmwareVerCallback.onCallback(aplResultBean.getStringData(), 
						resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeWriteMemory:
			WriteMemoryListener writeMemoryListener = (WriteMemoryListener) aplResultBean.getCallback();
			if (writeMemoryListener != null) {
				Log.info("コールバック 開始");
				writeMemoryListener.onWriteMemory(resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeReadMemory:
			ReadMemoryListener readMemoryListener = (ReadMemoryListener) aplResultBean.getCallback();
			if (readMemoryListener != null) {
				Log.info("コールバック 開始");
				readMemoryListener.onReadMemory(aplResultBean.getMemoryData(), resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeBatteryLevelCallback:
			BatteryLevelCallback batteryLevelCallback = (BatteryLevelCallback) aplResultBean.getCallback();
			if (batteryLevelCallback != null) {
				Log.info("コールバック 開始");
				batteryLevelCallback.onCallback(aplResultBean.getIntData(), resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeTriggerSwStateCallback:
			// 初回のコール時とトリガ状態が変化した場合のみコールバック実行
			TriggerEventResultHandler triggerEventResult = (TriggerEventResultHandler) aplResultBean.getCallback();
			if (triggerEventResult != null) {
				// A failure reports state 0 and leaves triggerSwState unchanged, so the next
				// successful event is compared with the last good state.
				if(resultCode != 0){
					// 失敗の場合は0を返却
					Log.info("コールバック 開始");
					triggerEventResult.onEvent(0,
							resultCode, resultCodeExtended);
					Log.info("コールバック 終了");
					break;
				}
				int triggerSwStateNow =  aplResultBean.getTriggerSwStateNow();
				// 初回のコールバック
				if(triggerSwState == -1){
					// 今回の状態を保持
					Log.debug("初回トリガ状態");
					triggerSwState = triggerSwStateNow;
					Log.info("コールバック 開始");
					triggerEventResult.onEvent(triggerSwStateNow,
							resultCode, resultCodeExtended);
					Log.info("コールバック 終了");
					break;
				}
				// 2回目以降
				int triggerSwStateChange =  aplResultBean.getTriggerSwStateChange();
				// (b)がある前回イベントと(a)を比較し変化がある場合
				if(triggerSwStateChange != -1 &&
						triggerSwState != triggerSwStateChange){
					Log.debug("bがある前回イベントとaを比較し変化がある場合");
					// 今回の状態を保持
					triggerSwState = triggerSwStateChange;
					Log.info("コールバック 開始");
					triggerEventResult.onEvent(triggerSwStateChange,
							resultCode, resultCodeExtended);
					Log.info("コールバック 終了");
				}
				// (b)がない前回イベントと(a)を比較し変化がある場合
				if(triggerSwState != triggerSwStateNow){
					Log.debug("bがない前回イベントとaを比較し変化がある場合");
					// 今回の状態を保持
					triggerSwState = triggerSwStateNow;
					Log.info("コールバック 開始");
					triggerEventResult.onEvent(triggerSwStateNow,
							resultCode, resultCodeExtended);
					Log.info("コールバック 終了");
				}
			}
			break;
		case CallBackTypeBatteryReadCallback:
			BatteryReadCallback batteryReadCallback = (BatteryReadCallback) aplResultBean.getCallback();
			if (batteryReadCallback != null) {
				Log.info("Callback Start.");
				batteryReadCallback.onCallback(aplResultBean.getIntData(), resultCode, resultCodeExtended);
				Log.info("Callback Ended.");
			}
			break;
		case CallBackTypeReadMemoryLong:
			ReadMemoryLongListener readMemoryLongListener = (ReadMemoryLongListener) aplResultBean.getCallback();
			if (readMemoryLongListener != null) {
				Log.info("コールバック 開始");
				readMemoryLongListener.onReadMemory(aplResultBean.getMemoryDataLong(), resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeWriteMemoryLong:
			WriteMemoryLongListener writeMemoryLongListener = (WriteMemoryLongListener) aplResultBean.getCallback();
			if (writeMemoryLongListener != null) {
				Log.info("コールバック 開始");
				writeMemoryLongListener.onWriteMemory(resultCode, resultCodeExtended);
				Log.info("コールバック 終了");
			}
			break;
		case CallBackTypeConfigurationMultiRead:
			ConfigurationMultiReadListener configurationMultiReadListener
					= (ConfigurationMultiReadListener) aplResultBean.getCallback();
			if (configurationMultiReadListener != null) {
				Log.info("callback start");
				configurationMultiReadListener.onReadConfiguration(
						aplResultBean.getMapData(),
						aplResultBean.getResultCode(),
						aplResultBean.getResultCodeExtended()
				);
				Log.info("callback end");
			}
			break;
		case CallBackTypeConfigurationMultiWrite:
			ConfigurationMultiWriteListener configurationMultiWriteListener
					= (ConfigurationMultiWriteListener) aplResultBean.getCallback();
			if(configurationMultiWriteListener != null){
				Log.info("callback start");
				configurationMultiWriteListener.onWriteConfiguration(
						aplResultBean.getResultCode(),
						aplResultBean.getResultCodeExtended()
				);
				Log.info("callback end");
			}
			break;
		case CallBackTypeStartReadTagsEx:
			// T+, T※コマンド用
			ErrorEventHandler errorEventHandler = (ErrorEventHandler) aplResultBean.getCallback();
			if (errorEventHandler != null) {
				// タイマ開始
				if(timeoutTimer != null){
					timeoutTimer.cancel();
					timeoutTimer = null;
					Log.debug("Cancel T+ Timeout.");
				}
				timeoutTimer = new Timer();
				// This is a repeating schedule: the first run and every later run come
				// startReadTagsExTimeout ms apart (600000 ms, which is 10 minutes, by default).
				// While the device stays claimed, error 112 is raised every period. The first run
				// that finds it not claimed cancels the timer.
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.debug("T+ Timeout occurred.");
						if(RfidProperty.isClaimed()){
							// すでにclaim済みならタイムアウトのエラーを返す
							if(UF2200Device.this.errorEventHandler != null){
								Log.error("ErrorEvent callback start [ResultCode=112, ResultCodeExtended=0]");
								UF2200Device.this.errorEventHandler.onEvent(112, 0);
								Log.error("ErrorEvent callback end");
							}
						}else{
							// すでにclaim済み以外は何もせずタイマのみ開放
							if(UF2200Device.this.timeoutTimer != null){
								UF2200Device.this.timeoutTimer.cancel();
								UF2200Device.this.timeoutTimer = null;
								Log.debug("Cancel T+ Timeout.");
							}
						}
						
					}
				}, startReadTagsExTimeout, startReadTagsExTimeout);
				
				// The timer is already running before the application callback is invoked, so the
				// timeout counts from this result.
				Log.error("ErrorEvent callback start [ResultCode="+aplResultBean.getResultCode()+
						", ResultCodeExtended=" + aplResultBean.getResultCodeExtended() + "]");
				// コールバック実行
				errorEventHandler.onEvent(aplResultBean.getResultCode(), aplResultBean.getResultCodeExtended());
				Log.error("ErrorEvent callback end");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Drops duplicate-check entries older than TwiceDuplicateTime ms. For example, with 1000, an
	 * entry stored 1500 ms ago is removed. If more than TwiceDuplicateBufLen entries are still
	 * left, the whole buffer is emptied.
	 */
	private void optimizeBuffar(){
		// Buffarの整理 TwiceDuplicateTimeより古いデータを削除
		int twiceDuplicateTime = CenterManager.getOptionValue("TwiceDuplicateTime");
		Date nowTime = new Date();
		// The loop runs over a copy because removing from the map being iterated would throw
		// ConcurrentModificationException.
		HashMap<String,Date> epcBuffar = new HashMap<String,Date>(twiceDuplicateBuffar);
		for(Map.Entry<String,Date> entry : epcBuffar.entrySet()){
			if(nowTime.getTime() - entry.getValue().getTime() > twiceDuplicateTime){
				twiceDuplicateBuffar.remove(entry.getKey());
			}
		}
		int twiceDuplicateBufLen = CenterManager.getOptionValue("TwiceDuplicateBufLen");
		if(twiceDuplicateBuffar.size() > twiceDuplicateBufLen) {
			// オプションで定義された最大容量を超えたら一度すべて削除
			twiceDuplicateBuffar.clear();
		}
	}
	
	/**
	 * The storage path must be final before setStoragePath is called. From API 30 (Android 11) on,
	 * the app-specific external directory is used. With a null context, the shared external
	 * storage root is kept.
	 */
	public UF2200Device(Context context, DeviceListener listener) {
		// Bluetooth 接続インスタンス生成
		bluetoothConnection = new BluetoothConnection(context, bluetoothConnectionListener);
		// Android 11以降はコンテキストのパスを使用する
		if(context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			mStoragePath = context.getExternalFilesDir(null) +"";
		}
		// BTコネクションにパスを格納
		bluetoothConnection.setStoragePath(mStoragePath);
		// Deviceリスナーを保持
		this.listener = listener;
		inputQueue.clear();
		currentExecCommandQueue.clear();
		// FWダウンロード用のパラメータ設定
		setFWDownLoadParam();
	}

	/* (非 Javadoc)
	 * @see jp.co.talvito.AbstractDevice#connect(java.lang.String)
	 */
	@Override
	public boolean connect(String address) {
		// 接続
		this.connectAddress = address;
		// Clears a flag left over from an earlier session, so each new connection starts outside
		// startReadTagsEx.
		this.startReadTagsExStartingFlag = false;
		return bluetoothConnection.connect(address);
	}

	/* (非 Javadoc)
	 * @see jp.co.talvito.AbstractDevice#dissconnect()
	 */
	@Override
	public void dissconnect() {
		// 切断
		bluetoothConnection.dissconnect();
		// T+, T*のタイマを解除
		if(timeoutTimer != null){
			// タイマが動いていたら止める
			timeoutTimer.cancel();
			// Stops the T+ timer so no timeout error is raised after disconnecting.
			timeoutTimer = null;
			Log.debug("Cancel T+ Timeout.");
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.talvito.AbstractDevice#clearInput()
	 */
	@Override
	public int clearInput() {
		// mLock is static, so this waits on every UF2200Device instance that holds it.
		synchronized (mLock) {
			dataEventBuffar.clear();
		}
		// 成功
		return Util.resultCodeSetter(0, 0);
	}
	
	/* (非 Javadoc)
	 * @see jp.co.talvito.AbstractDevice#clearOutput()
	 */
	@Override
	public int clearOutput() {
		// すべての処理全てを中断する
		requestBreak = true;
		// 処理中断コマンド生成
		CommandBean commandBean = new CommandBean("", CommandBean.CommandType.CommandTypeBreakEnd, null, null, 0);
		// コマンドをキューに入れる
		if(! inputQueue.offer(commandBean)){
			// 入れれなければ、requestBreakフラグをもとにもどし失敗を返す
			requestBreak = false;
			// The flag is restored only when queuing fails. After a successful clearOutput,
			// requestBreak stays true here, and fireCallback keeps reporting 155.
			return Util.resultCodeSetter(106, 0);
		}
		// Bluetoothコネクションの読み込みを中断する
		if(bluetoothConnection != null){
			// The break command is queued before the read is aborted, so the queue already holds
			// it when the blocked read returns.
			bluetoothConnection.abort();
		}
		// 成功
		return Util.resultCodeSetter(0, 0);
	}

	
	
	
}
