package jp.co.talvito;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.DoubleReadModeCallback;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FilterInfoCallback;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TagReadModeCallback;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.callback.USBChargingCallback;
import jp.co.talvito.model.TagPack;

/**
 * デバイス操作の基底クラス.
 */
abstract class AbstractDevice {

    /**
     * デバイス接続処理.
     *
     * @param address 接続先デバイスアドレス
     * @return boolean 接続結果
     */
    public abstract boolean connect(String address);

    /**
     * セッション切断処理.
     */
    public abstract void dissconnect();

    /**
     * 入力バッファクリア.
     * @return int 結果コード
     */
    public abstract int clearInput();

    /**
     * 出力バッファクリア.
     * @return int 結果コード
     */
    public abstract int clearOutput();

    /**
     * タグデータ廃棄処理.
     * @param tagID 第1パラメータ
     * @param timeout 第2パラメータ
     * @param killPassword 第3パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int disableTag(String tagID, int timeout, String killPassword, ResultCallback resultHandler);

    /**
     * タグデータロック処理.
     * @param tagID 第1パラメータ
     * @param timeout 第2パラメータ
     * @param accessPassword 第3変数
     * @param lockFieldType 第4変数
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int lockTag(String tagID, int timeout, String accessPassword, int lockFieldType, ResultCallback resultHandler);

    /**
     * タグデータアンロック処理.
     * @param tagID 第1パラメータ
     * @param timeout 第2パラメータ
     * @param accessPassword 第3変数
     * @param lockFieldType 第4変数
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int unlockTag(String tagID, int timeout, String accessPassword, int lockFieldType, ResultCallback resultHandler);

    /**
     * 任意タグ単一読み取り.
     * @param cmd 第1パラメータ
     * @param tagID 第2パラメータ
     * @param start 第3パラメータ
     * @param length 第4パラメータ
     * @param filterID 第5パラメータ
     * @param filterMask 第6パラメータ
     * @param timeout 第7パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int readTags(int cmd, String tagID, int start, int length, String filterID,
                String filterMask, int timeout, ResultTagCallback resultHandler);

    /**
     * タグ読み取り開始.
     * @param filterID 第1パラメータ
     * @param filterMask 第2パラメータ
     * @param timeout 第3パラメータ
     * @param dataHandler コールバック
     * @param errorHandler コールバック
     * @return int 結果コード
     */
    public abstract int startReadTags(String filterID, String filterMask, int timeout,
                  DataEventHandler dataHandler, ErrorEventHandler errorHandler);

    /**
     * タグ読み取り停止.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int stopReadTags(ResultCallback resultHandler);

    /**
     * タグデータ書き込み.
     * @param tagID 第1パラメータ
     * @param userData 第2パラメータ
     * @param start 第3パラメータ
     * @param timeout 第4パラメータ
     * @param password 第5パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int writeTagData(String tagID, String userData, int start, int timeout, String password, ResultCallback resultHandler);

    /**
     * ワード単位でタグ ID を書き込む.
     * @param sourceID 第1パラメータ
     * @param destID 第2パラメータ
     * @param start 第3パラメータ
     * @param timeout 第4パラメータ
     * @param password 第5パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int writeTagID(String sourceID, String destID, int start, int timeout, String password, ResultCallback resultHandler);

    /**
     * アクセスパスワード書き込み.
     * @param tagID 第1パラメータ
     * @param accessPassword 第2パラメータ
     * @param timeout 第3パラメータ
     * @param oldPassword 第4パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int writeTagAccessPassword(String tagID, String accessPassword, int timeout, String oldPassword, ResultCallback resultHandler);

    /**
     * キルパスワード書き込み.
     * @param tagID 第1パラメータ
     * @param killPassword 第2パラメータ
     * @param timeout 第3パラメータ
     * @param accessPassword 第4パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int writeTagKillPassword(String tagID, String killPassword, int timeout, String accessPassword,
                                    ResultCallback resultHandler);

    /**
     * 連続読み取りタグ情報取得.
     * @param tags 第1パラメータ
     * @return int 結果コード
     */
    public abstract int takeContinuousTag(Map<String, TagPack> tags);

    /**
     * バッテリー残量取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getBatteryLevel(BatteryLevelCallback resultHandler);

    /**
     * トリガースイッチモード問い合わせ.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getTriggerSwMode(TriggerSwModeCallback resultHandler);

    /**
     * トリガースイッチモード設定.
     * @param triggerSwMode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setTriggerSwMode(int triggerSwMode, ResultCallback resultHandler);

    /**
     * RF 出力調整デジタル値取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getPower(PowerCallback resultHandler);

    /**
     * RF 出力調整.
     * @param powValue 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setPower(int powValue, ResultCallback resultHandler);

    /**
     * Q 値取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getQValue(QValueCallback resultHandler);

    /**
     * Q 値設定.
     * @param qValue 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setQValue(int qValue, ResultCallback resultHandler);

    /**
     * 動作チャンネル取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getFrequency(FrequencyCallback resultHandler);

    /**
     * 動作チャンネル設定.
     * @param frequencyChannel 第1パラメータ
     * @param autoFrequencyList 第2パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setFrequency(int frequencyChannel, ArrayList<Integer> autoFrequencyList, ResultCallback resultHandler);

    /**
     * RSSI 値取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getRssi(RssiCallback resultHandler);

    /**
     * RSSI 値取得(extended).
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getRssiEx(RssiCallback resultHandler);

    /**
     * ファームバージョン取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getFirmwareVer(FirmwareVerCallback resultHandler);

    /**
     * タグフィルタ設定.
     * @param filter 第1パラメータ
     * @param offset 第2パラメータ
     * @param size 第3パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int selectTagEnable(String filter, int offset, int size, ResultCallback resultHandler);

    /**
     * タグフィルタクリア.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int selectTagDisable(ResultCallback resultHandler);

    /**
     * 省エネルギーモード状態取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getSavingEnergy(SavingEnergyCallback resultHandler);

    /**
     * 複数タグフィルタ設定.
     * @param indexer 第1パラメータ
     * @param filter 第2パラメータ
     * @param offset 第3パラメータ
     * @param size 第4パラメータ
     * @param condition 第5パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int selectMultipleTagEnable(int indexer, String filter, int offset, int size, int condition,
                                       ResultCallback resultHandler);

    /**
     * 複数タグフィルタクリア.
     * @param index 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int selectMultipleTagDisable(int index, ResultCallback resultHandler);

    /**
     * 複数タグフィルタ全クリア.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int selectMultipleTagAllDisable(ResultCallback resultHandler);

    /**
     * 複数タグフィルタ情報問い合わせ.
     * @param page 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getFilterInfo(int page, FilterInfoCallback resultHandler);

    /**
     * 省エネルギーモード設定.
     * @param mode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setSavingEnergy(int mode, ResultCallback resultHandler);

    /**
     * メモリ保存.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int saveMemory(ResultCallback resultHandler);

    /**
     * サプリメント設定.
     * @param mode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setReportSuppliment(int mode, ResultCallback resultHandler);

    /**
     * セッション ID 設定.
     * @param sessionID 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setSessionID(int sessionID, ResultCallback resultHandler);

    /**
     * セッション ID 取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getSessionID(SessionIDCallback resultHandler);

    /**
     * キャリアセンス値取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getCarrierSenseLevel(RssiCallback resultHandler);

    /**
     * 必要に応じてデータイベントを通知.
     */
    public abstract void fireDataEvntIfNeed();

    /**
     * トリガースイッチ状態通知プロセスを開始.
     * @param interval 第1パラメータ
     * @param triggerHandler コールバック
     * @param errorHandler コールバック
     * @return int 結果コード
     */
    public abstract int startMonitoringTriggerSwState(int interval, TriggerEventHandler triggerHandler, ErrorEventHandler errorHandler);

    /**
     * トリガースイッチ状態通知プロセスを停止.
     * @param resultHandler コールバック
     */
    public abstract void stopMonitoringTriggerSwState(EndCallback resultHandler);

    /**
     * バーコードデータ読み取り開始.
     * @param readBarcodeCallback コールバック
     * @param context コンテキスト
     * @return int 結果コード
     */
    public abstract int startReadBarcode(ReadBarcodeCallback readBarcodeCallback, Context context);

    /**
     * バーコードデータ読み取り停止.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int stopReadBarcode(ReadBarcodeCallback resultHandler);

    /**
     * トリガースイッチモード問い合わせ（バーコード用）.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getTriggerSwModeBarcode(TriggerSwModeCallback resultHandler);

    /**
     * トリガースイッチモード設定（バーコード用）.
     * @param triggerSwModeBarcode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setTriggerSwModeBarcode(int triggerSwModeBarcode, ResultCallback resultHandler);

    /**
     * SDK オプション取得.
     * @param sdkOptions 第1パラメータ
     * @return int 結果コード
     */
    public abstract int getSdkOptions(HashMap<String, String> sdkOptions);

    /**
     * SDK オプション設定.
     * @param sdkOptions 第1パラメータ
     * @return int 結果コード
     */
    public abstract int setSdkOptions(HashMap<String, String> sdkOptions);

    /**
     * タグ検出モード取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getTagReadMode(TagReadModeCallback  resultHandler);

    /**
     * タグ検出モード設定.
     * @param tagSpeed 第1パラメータ
     * @param millerSubCarrier 第2パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setTagReadMode(int tagSpeed, int millerSubCarrier, ResultCallback  resultHandler);

    /**
     * 電波強度段階設定.
     * @param mode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setWaveStrengthStage(int mode, ResultCallback  resultHandler);

    /**
     * フラグ AB 設定.
     * @param mode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setFlagAB(int mode, ResultCallback  resultHandler);

    /**
     * フラグ AB 取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getFlagAB(FlagABCallback resultHandler);

    /**
     * 拡張 EPC 出力設定を初期化.
     */
    public abstract void initExtendedEPCSetting();

    /**
     * 拡張 EPC 出力設定.
     * @param phase 第1パラメータ
     * @param rssi 第2パラメータ
     * @param antenna 第3パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setReportExtendedEPC(int phase, int rssi, int antenna, ResultCallback resultHandler);

    /**
     * 拡張 EPC 出力設定読み出し.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getReportExtendedEPC(ExtendedEPCCallback resultHandler);

    /**
     * アンテナ重複チェック設定.
     * @param mode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setAntennaDuplicateCheck(int mode, ResultCallback resultHandler);

    /**
     * アンテナ重複チェック設定取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getAntennaDuplicateCheck(AntennaDuplicateCheckCallback resultHandler);

    /**
     * 誤読防止設定読出し.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getMisreadingPreventionSettings(MisreadingPreventionSettingsCallback resultHandler);

    /**
     * 誤読防止設定書き込み.
     * @param id 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setMisreadingPreventionSettings(int id, ResultCallback resultHandler);

    /**
     * Start power automatic adjustment continuous read mode.
     * @param timeout 第1パラメータ
     * @param resultHandler コールバック
     * @param dataHandler コールバック
     * @param errorHandler コールバック
     * @return int 結果コード
     */
    public abstract int startPowerAutomaticAdjustmentContinuousReadMode(int timeout,
                                                               ResultCallback resultHandler,
                                                               DataEventHandler dataHandler,
                                                               ErrorEventHandler errorHandler);

    /**
     * Stop power automatic adjustment continuous read mode.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback resultHandler);

    /**
     * 連続読み出しモード変更.
     * @param readMode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int changeContinuousReadMode(int readMode, ResultCallback resultHandler);

    /**
     * USB接続・充電状態取得コマンド.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getUSBCharging(USBChargingCallback resultHandler);

    /**
     * USB充電設定コマンド.
     * @param charging 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setUSBCharging(int charging, ResultCallback resultHandler);

    /**
     * アンテナ偏波角度取得コマンド.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getAntennaPolarization(AntennaPolarizationCallback resultHandler);

    /**
     * アンテナ偏波角度設定コマンド.
     * @param polarization 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setAntennaPolarization(int polarization, ResultCallback resultHandler);

    /**
     * 熱保護設定取得コマンド.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getThermalControl(ThermalControlCallback resultHandler);

    /**
     * 熱保護設定コマンド.
     * @param control 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setThermalControl(int control, ResultCallback resultHandler);

    /**
     * 充電・バッテリー関連拡張情報取得コマンド.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getBatteryExtendedData(BatteryExtendedDataCallback resultHandler);

    /**
     * ファームファイルのバージョン取得.
     * @param firmLoadPath ファイルパス
     * @param fwVer バージョン
     * @return int 結果コード
     */
    public abstract int getFWFileVersion(String firmLoadPath, ArrayList<String> fwVer);

    /**
     * ファームアップデート.
     * @param firmLoadPath ファイルパス
     * @param resultHandler コールバック
     * @param eventHandler コールバック
     * @return int 結果コード
     */
    public abstract int updateFW(String firmLoadPath, FWUpdateResultCallbackHandler resultHandler, FWUpdateEventHandler eventHandler);

    /**
     * 接続先のデバイス名設定.
     * @param deviceName デバイス名
     */
    public abstract void setOpenDeviceName(String deviceName);

    /**
     * 重複読み取り設定取得.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int getDoubleReadMode(DoubleReadModeCallback resultHandler);

    /**
     * タグデータ重複読み取り設定.
     * @param mode 第1パラメータ
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int setDoubleReadMode(int mode, ResultCallback resultHandler);

    /**
     * タグデータ読み込み開始（フィルター有り）.
     * @param cmd 第1パラメータ
     * @param filterID 第2パラメータ
     * @param filterMask 第3パラメータ
     * @param start 第4パラメータ
     * @param length 第5パラメータ
     * @param timeout 第6パラメータ
     * @param password 第7パラメータ
     * @param dataHandler コールバック
     * @param errorHandler コールバック
     * @return int 結果コード
     */
    public abstract int startReadTagsEx(int cmd, String filterID, String filterMask, int start, int length, int timeout,
        String password, DataEventHandler dataHandler, ErrorEventHandler errorHandler);

    /**
     * タグデータ読み込み停止（フィルター有り）.
     * @param resultHandler コールバック
     * @return int 結果コード
     */
    public abstract int stopReadTagsEx(ResultCallback resultHandler);
}
