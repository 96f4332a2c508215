package jp.co.talvito;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TriggerSwModeCallback;

/**
 * Barcode reading and trigger switch settings for the UF2200. Each request is queued as a
 * CommandBean, and its result comes back through the callback stored in that bean.
 */
class UF2200Device extends AbstractDevice {

    /**
     * 通信処理クラス
     */
    private BluetoothConnection bluetoothConnection = null;

    /**
     * 入力バッファ
     */
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<CommandBean>();

    /**
     * 排他ロック用変数
     */
    static final Object mLock = new Object();

    /**
     * モード切替フラグ
     */
    private boolean modeChangingFlag = false;


    /**
     * Configuration commands with isPriority set are queued here instead of in inputQueue.
     */
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();



    /**
     * Sound files are read from this path plus "/TEC/sound/".
     */
    public String mStoragePath = Environment.getExternalStorageDirectory() + "";
    /**
     * サウンドファイルフォルダ
     */
    private static final String SOUND_PATH = "/TEC/sound/";
    /**
     * SDK設定ファイルフォルダ
     */
    private static final String SDK_SETTING_PATH = "/TEC/SDK/";
    /**
     * SDK設定ファイル名
     */
    private static final String SDK_SETTING_FILENAME = "settings.txt";
    /**
     * 「,」
     */
    private static final String COMMA = ",";

    /**
     * 改行
     */
    private static final String NEWLINE = "\n";

    /**
     * ReadBarcodeコールバック
     */
    private ReadBarcodeCallback m_ReadBarcodeCallback = null;

    /**
     * [フィールド]バーコード読取停止フラグ
     */
    protected boolean m_isStopReadBarcode = true;

    /**
     * [フィールド]読取成功時、新規/違うバーコードの場合のサウンドファイル名
     */
    private String m_soundfile1;

    /**
     * [フィールド]読取成功時、同じバーコードの場合のサウンドファイル名
     */
    private String m_soundfile2;

    /**
     * [フィールド]サウンドモード
     */
    private int m_soundmode;

    /**
     * [フィールド]前回読取成功したバーコード
     */
    private String preBarcodeData;

    /**
     * 同じバーコードの連続読取状態(0:違う 1:1回目 2:2回目以降)
     */
    private int isSameBarcode;

    /**
     * バーコード読取音データファイルの作成
     *
     * @param file
     * @param name
     * @param context
     */
    private void createBarcodeSoundFIle(File file, String name, Context context) {
        InputStream is = null;
        OutputStream os = null;

        try {
            String soundDirPath = mStoragePath + SOUND_PATH;
            File dir = new File(soundDirPath);

            if (!dir.exists()) {

                boolean isCreate = dir.mkdirs();
                // mkdirs may return false if the directory was created at the same moment, so
                // existence is checked again.
                if (!isCreate && !dir.exists()) {
                    Log.error("バーコード読取音デフォルト格納場所のディレクトリがない");
                    return;
                }
            }

            if (context == null) {
                Log.error("コンテキストがnullの時はバーコード読取音ファイルコピーできない");
                return;
            }

            // If the name is not a raw resource, the id is 0 and openRawResource throws. That is
            // caught below, before any output file is created.
            int resourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());

            is = context.getResources().openRawResource(resourceId);
            // An existing file is overwritten.
            os = new FileOutputStream(file);

            byte[] buffer = new byte[1024*4];
            int bytesRead = 0;
            while (-1 != (bytesRead = is.read(buffer))) {
                os.write(buffer, 0, bytesRead);
            }

            is.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != is) {
                    is.close();
                }

                if (null != os) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * バーコード設定ファイル作成
     *
     * @param filePath
     */
    private void createBarcodeSoundSettingFIle(String filePath) {

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;

        try {
            //ファイル情報作成
            String writeDate = "SoundFile1" + COMMA + "default1.mp3" + NEWLINE
                    + "SoundFile2" + COMMA + "default2.mp3" + NEWLINE
                    + "SoundMode" + COMMA + "0";

            //ファイル出力ストリーム作成
            fos = new FileOutputStream(filePath, true);
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);

            //ファイルに書き込む
            bw.write(writeDate);
            bw.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != osw) {
                    osw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != bw) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int startReadBarcode(ReadBarcodeCallback callback, Context context) {

        synchronized (mLock) {

            Log.info("startReadBarcode start");

            if (callback == null) {
                Log.error("パラメータ callbackが無い");
                return Util.resultCodeSetter(153, 0);
            }

            // Each busy state returns 151 with its own extended code: 1 for barcode reading, 0 for
            // continuous RFID reading, 3 for power adjustment or a mode change.
            if (m_isStopReadBarcode == false) {
                Log.error("既にバーコード継続リード実行中");
                return Util.resultCodeSetter(151, 1);
            }

            // 継続リード実行中の場合
            if (RfidProperty.isContinuousReadMode() == true) {
                Log.error("既に継続リード実行中");
                return Util.resultCodeSetter(151, 0);
            }

            // 電波出力自動調整実行中の場合
            if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == true || modeChangingFlag == true) {
                Log.error("電波出力自動調整連続読取モード中");
                return Util.resultCodeSetter(151, 3);
            }

            ReadBarcodeCallback myCallback = callback;

            // UF2200設定ファイルの読み込み
            getReadBarcodeConfig(context);

            // An empty previous value means the first read of a session is treated as a new
            // barcode. isSameBarcode is not reset here, but the first comparison sets it to 0.
            preBarcodeData = "";

            m_isStopReadBarcode = false;
            m_ReadBarcodeCallback = myCallback; //コールバック

            Log.info("startReadBarcode Timer start");
            // 新タイマー生成
            new Timer().schedule(new ContinuousReadBarcode(), 1);
            Log.info("startReadBarcode Timer end");

            Log.info("startReadBarcode end");
            return Util.resultCodeSetter(0, 0);
        }
    }

    /**
     * This player is shared by every ContinuousReadBarcode instance.
     */
    MediaPlayer mp = null;
    /**
     * [内部クラス]バーコード読み取り継続処理
     */
    private class ContinuousReadBarcode extends TimerTask {

        @Override
        public void run() {

            Log.info("ContinuousReadBarcode run start");

            // This is the only place the read loop ends. Every result, success or error, schedules
            // a new ContinuousReadBarcode, and the loop stops only when a run finds
            // m_isStopReadBarcode set.
            synchronized (UF2200Device.mLock) {

                // 停止要求が来てたら停止する
                if (m_isStopReadBarcode == true) {
                    Log.info("ContinuousReadBarcode run end");
                    return;
                }
            }

            ReadBarcode(new ReadBarcodeCallback() {
                @Override
                public void onCallback(HashMap<String, String> barcodeData, int resultCode, int resultCodeExtended) {
                    // A read counts as successful only with result 0 and a non-null "Barcode"
                    // entry. Everything else goes to the error path.
                    if (resultCode == 0 && barcodeData != null && barcodeData.get("Barcode") != null) {

                        // Mode 0 always plays sound file 1. Mode 1 plays file 2 only on the first
                        // repeat of the same barcode. Any other mode plays nothing. Example in
                        // mode 1: reads A, A, A, B give sounds 1, 2, 1, 1.
                        if(m_soundmode == 0 || m_soundmode == 1) {

                            if(m_soundmode == 1) {
                                if(barcodeData.get("Barcode").equals(preBarcodeData) == true) {
                                    switch (isSameBarcode) {
                                        case 0:
                                            isSameBarcode = 1;
                                            break;
                                        case 1:
                                            isSameBarcode = 2;
                                            break;
                                        case 2:
                                            isSameBarcode = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    isSameBarcode = 0;
                                }
                            } else {
                                isSameBarcode = 0;
                            }

                            if (isSameBarcode == 1) {
                                startBarcodeReadSound(1);
                            } else {
                                startBarcodeReadSound(0);
                            }
                        }
                        // 今回読み取ったバーコードの値を記憶してコールバックする
                        preBarcodeData = barcodeData.get("Barcode");
                        Log.info("ReadBarcodeコールバック 開始");
                        m_ReadBarcodeCallback.onCallback(barcodeData, resultCode, resultCodeExtended);
                        Log.info("ReadBarcodeコールバック 終了");
                    } else {
                        synchronized (UF2200Device.mLock) {

                            // stopReadBarcode holds mLock while it sets the stop flag and aborts
                            // Bluetooth. So a 112 result seen here after the stop is swallowed
                            // rather than passed to the caller. Any other error still reaches the
                            // callback.
                            if (m_isStopReadBarcode == true && resultCode == 112) {
                                // コールバックしない
                                Log.info("not return callback");

                            } else {
                                // エラーコードコールバック
                                m_ReadBarcodeCallback.onCallback(null, resultCode, resultCodeExtended);
                            }
                        }
                    }

                    // 継続読取のため再度タイマー生成
                    new Timer().schedule(new ContinuousReadBarcode(), 1);
                }
            });

            Log.info("ContinuousReadBarcode run end");
        }

        private void startBarcodeReadSound(int type) {
            try{
                // Only one MediaPlayer is kept, so a sound still playing is cut off when the next
                // read arrives.
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
                String filePath;

                switch (type) {
                    case 0:
                        filePath = mStoragePath + SOUND_PATH + m_soundfile1;
                        break;
                    case 1:
                        filePath = mStoragePath + SOUND_PATH + m_soundfile2;
                        break;
                    default:
                        filePath = mStoragePath + SOUND_PATH + m_soundfile1;
                        break;
                }

                mp = new MediaPlayer();
                mp.setDataSource(filePath);
                mp.prepare();

                mp.start();
            } catch(IllegalStateException e){
                e.printStackTrace();
            } catch(FileNotFoundException e){
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * [メソッド]バーコードデータ取得(1回)
     *
     * @param callback バーコード読取コールバック
     */
    public int ReadBarcode(ReadBarcodeCallback callback) {

        Log.info("ReadBarcode start");

        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        // バーコード読取用のコマンドを生成する
        String com = CommandGenerator.genStartReadBarcodeCommand();

        // 入力バッファーに格納
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeStartReadBarcode, callback, CommandBean.CallBackType.CallBackTypeStartReadBarcodeCallback, -1);

        // 入力バッファーに追加
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        Log.info("ReadBarcode end");
        return Util.resultCodeSetter(0, 0);
    }


    /**
     * [メソッド]バーコード読み取り停止
     *
     * @param callback
     * @return
     */
    @Override
    public int stopReadBarcode(ReadBarcodeCallback callback) {

        synchronized (UF2200Device.mLock) {
            Log.info("stopReadBarcode start");

            if (callback == null) {
                Log.error("パラメータ callbackが無い");
                return Util.resultCodeSetter(153, 0);
            }

            // バーコード連続読取モードでない場合
            if (m_isStopReadBarcode == true) {
                Log.error("バーコード連続読取モードではありません");
                return Util.resultCodeSetter(106, 1);
            }

            // The flag is set before the abort so that the read callback and the next run both see
            // the stop request.
            m_isStopReadBarcode = true;

            // 入力バッファーをクリアして最後のコマンドを追加する
            inputQueue.clear();

            // ブルートゥース通信を中断する
            if (bluetoothConnection != null) {
                bluetoothConnection.abort();
            }

            // バーコード読取停止用のコマンド生成
            String com = CommandGenerator.genStopReadBarcodeCommand();

            // 入力バッファーに格納
            CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeStopReadBarcode, callback, CommandBean.CallBackType.CallBackTypeStopReadBarcodeCallback, CenterManager.getOptionValue("Timeout"));

            // 入力バッファーに追加
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }

            Log.info("stopReadBarcode end");
            return Util.resultCodeSetter(0, 0);
        }
    }

    @Override
    public int getTriggerSwModeBarcode(final TriggerSwModeCallback callback) {
        // Unlike setTriggerSwModeBarcode, this does not refuse while continuous barcode reading is
        // running.
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationReadBarcode(false, "GCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                // 対象ビットを抜き出す
                int maskVal = readValue & 0xc0000;

                // ビットシフト
                int moveVal = maskVal >> 18;

                // 00の場合
                int trigVal = moveVal == 0 ? 3 : moveVal;

                Log.info("コールバック 開始");
                callback.onCallback(trigVal, resultCode, resultCodeExtended);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * isPriority chooses currentExecCommandQueue; otherwise the command joins inputQueue behind
     * earlier commands.
     */
    private int configurationReadBarcode(boolean isPriority, String register, ConfigurationReadListener listener) {

        // コマンド生成
        String com = CommandGenerator.genConfigurationReadCommand(register);

        // 入力バッファーに格納
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeReadConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationRead, CenterManager.getOptionValue("Timeout"));

        // 入力バッファーに追加
        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int setTriggerSwModeBarcode(final int trigMode, final ResultCallback callback) {

        // 引数の値が正しいかのチェック
        if (trigMode != 1 &&
                trigMode != 2 &&
                trigMode != 3) {
            Log.error("パラメータ trigModeが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        // The lock covers only this check. Continuous reading could start after the lock is
        // released and before the read below is processed.
        synchronized (UF2200Device.mLock) {

            // バーコード連続読取モードをチェック
            if (m_isStopReadBarcode == false) {
                Log.error("既にバーコード継続リード実行中");
                return Util.resultCodeSetter(151, 0);
            }
        }

        // 既存の設定をリードし受け取る
        return configurationReadBarcode(false, "GCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                // If the read fails, no write is attempted and the read's error goes to the
                // callback.
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // 18-19ビットを変更する
                int writeVal = (readValue & (~0xc0000)) | (0xc0000 & (trigMode << 18));

                // ライトコマンド
                configurationWriteBarcode(true, "GCW", writeVal, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    private int configurationWriteBarcode(boolean isPriority, String register, int writeVal, ConfigurationWriteListener listener) {

        // コマンドを生成する
        String com = CommandGenerator.genConfigurationWriteCommand(register, writeVal);

        // 入力バッファーに格納
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationWrite, CenterManager.getOptionValue("Timeout"));

        // 入力バッファーに追加
        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
    }
}
