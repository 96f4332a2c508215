package jp.co.talvito;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TagReadModeCallback;

/**
 * Device class for the UF-2200 reader. It reads and rewrites the SDK settings file under
 * mStoragePath. It changes single bit fields of reader settings by reading the current value and
 * writing it back with only those bits replaced.
 */
class UF2200Device extends AbstractDevice {
    /** 位相値網羅セット */
    public int mPhaseReport = 0;
    /** 受信電界強度網羅セット */
    public int mRssiReport = 0;
    /** アンテナポート網羅セット */
    public int mAntennaReport = 0;
    /** 重複チェック実行 */
    public int mDuplicationCheck = 0;

    /** 旧FWバージョンフラグ */
    private Boolean mOldFWVersion = false;

    /** SDK設定ファイルの保存先ルート */
    public String mStoragePath = Environment.getExternalStorageDirectory() + "";

    /**
     * Fills sdkoptions only when every key from createDefaultHashMap was found in settings.txt. On
     * a missing file, a missing key or a read error, sdkoptions is left unchanged and the result
     * code carries 501.
     */
    @Override
    public int getSdkOptions(HashMap<String,String> sdkoptions) {

        Log.info("getSdkOptions() enter");
        int nRet = 0;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        HashMap<String,String> wksdkoptions = new HashMap<String,String>();

        // パラメータ有効性チェック
        if( sdkoptions == null ){
            Log.error("sdkoptionsがnull");
            Log.info("getSdkOptions() leave");
            return Util.resultCodeSetter(153, 0);
        }

        // 設定ファイル有無
        String filePath = mStoragePath + "/TEC/SDK/" + "settings.txt";
        File file = new File(filePath);
        // Unlike setSdkOptions, a missing file is an error here rather than being created.
        if( !file.exists() ) {
            Log.error("SDK用設定ファイルがない：" + filePath);
            Log.info("getSdkOptions() leave");
            return Util.resultCodeSetter(501, 0);
        }

        HashMap<String,String> hm = new HashMap<String,String>();
        createDefaultHashMap(hm);
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis,"UTF-8");
            br = new BufferedReader(isr);
            String line;
            int index = 0;
            String value= "";

            // 設定ファイルの読み取り
            // 1行読み、1項目の判定を繰り返す。
            while (br.ready()) {
                line = br.readLine();
                if (null != line) {
                    for(Map.Entry<String, String> entry : hm.entrySet()){
                        String key = entry.getKey();
                        Log.debug("key  " + key);
                        // A line matches when "key," appears anywhere in it, and the value is
                        // everything after the first occurrence, e.g. "SoundMode,1" gives "1".
                        // When one line holds several keys, HashMap order decides which one wins.
                        // A later line with the same key overwrites the earlier value.
                        if (line.indexOf(key + ",") != -1) {
                            index = line.indexOf(key + ",");
                            index += (key + ",").length();
                            value = line.substring(index);
                            Log.debug("value" + value);
                            wksdkoptions.put(key, value);
                            break;
                        }
                    }
                }
            }

            // まとめて単純な件数チェックだけ実施
            // 中身の有効チェックは受け取り側にまかせる。
            if (hm.size() != wksdkoptions.size() ) {   
                // wksdkoptions only ever holds keys taken from hm, so equal sizes mean each of the
                // three keys was present at least once. Values are not validated here.
                Log.error( "必要使用可能キー数：" + hm.size() + " 使用可能キー指定数：" +wksdkoptions.size() );
                Log.info("getSdkOptions() leave");
                return Util.resultCodeSetter(501, 0);
            }

            //　呼び出し元への返却をまとめて実施
            for(Map.Entry<String, String> entry : wksdkoptions.entrySet()){
                // Copied only after the count check passes, so the caller never sees a partial
                // set.
                sdkoptions.put(entry.getKey(), entry.getValue());
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            // An exception while reading also skips the copy, so sdkoptions stays as it was.
            nRet = 501;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            nRet = 501;
        } catch (IOException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            nRet = 501;
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
                if (null != isr) {
                    isr.close();
                }
                if (null != fis) {
                    fis.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        Log.info("getSdkOptions() leave ret:" + nRet);
        return Util.resultCodeSetter(nRet, 0);
    }

    /**
     * Merges sdkoptions into settings.txt and rewrites the whole file. Keys not in
     * createDefaultHashMap are ignored and null values keep the current value. Every I/O failure,
     * including one while closing, returns 502.
     */
    @Override
    public int setSdkOptions(HashMap<String,String> sdkoptions) {

        Log.info("setSdkOptions() enter");
        ArrayList<String> arrayLines = new ArrayList<String>();
        HashMap<String,String> hm = new HashMap<String,String>();

        boolean error = false;

        // パラメータ有効性チェック
        if( sdkoptions == null ){
            Log.error("sdkoptionsがnull");
            Log.info("getSdkOptions() leave");
            return Util.resultCodeSetter(153, 0);
        }

        // 設定ファイル有無
        String filePath = mStoragePath + "/TEC/SDK/" + "settings.txt";
        File file = new File(filePath);

        // hm starts with the defaults, which are overwritten by values found in the file. When the
        // file is absent, the three default lines become the file content.
        createDefaultHashMap(hm);

        // settings.txtが既存でない場合は、デフォルト値で新規作成する。
        if( file.exists() ) {

            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, "UTF-8");
                br = new BufferedReader(isr);
                String line;
                int index = 0;
                String value = "";

                // 設定ファイルの読み取り
                // 1行読み、 1項目の判定を繰り返す。
                while (br.ready()) {
                    // Every line read, whether or not it holds a key, is kept in arrayLines in
                    // file order, so unknown lines are written back unchanged.
                    line = br.readLine();

                    for( Map.Entry<String, String> entry : hm.entrySet() ){
                        String search = entry.getKey() + ",";
                        if (line.indexOf(search) == -1) {
                            continue;
                        }
                        index = line.indexOf(search);
                        index += search.length();
                        value = line.substring(index);
                        Log.debug("value" + value);

                        // 更新のためhmへ保持
                        hm.put( entry.getKey(), value );
                        break;
                    }

                    // ファイル更新のためarrayLinesへ保持
                    arrayLines.add(line);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                return Util.resultCodeSetter(502, 0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                return Util.resultCodeSetter(502, 0);
            } catch (IOException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                return Util.resultCodeSetter(502, 0);
            } finally {
                try {
                    if (null != br) {
                        br.close();
                    }
                    if (null != isr) {
                        isr.close();
                    }
                    if (null != fis) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    error = true;
                }
            }

            if (error) {
                return Util.resultCodeSetter(502, 0);
            }
        }
        else{
            // デフォルト値で生成
            arrayLines.add( "SoundFile1," + hm.get("SoundFile1") );
            arrayLines.add( "SoundFile2," + hm.get("SoundFile2") );
            arrayLines.add( "SoundMode,"  + hm.get("SoundMode") );
        }

        // 指定された値でhmを更新
        for( Map.Entry<String, String> entry : hm.entrySet() ){
            // sdkoptions takes precedence over the file and the defaults, and only the three known
            // keys are looked up.
            String value = sdkoptions.get( entry.getKey() );
            if( value !=null ){
                hm.put( entry.getKey(), value );
            }
        }

        // ファイル書き込み
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        OutputStreamWriter osw = null;
        try {
            // FileOutputStream truncates the existing file before writing. A missing TEC/SDK
            // directory makes this throw FileNotFoundException, which returns 502. A failure part
            // way through leaves only the lines already written.
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            for (String line : arrayLines) {
                String newline = line;
                for( Map.Entry<String, String> entry : hm.entrySet() ) {
                    String search = entry.getKey() + ",";
                    if( line.indexOf(search) != -1 ) {
                        // A line containing "key," is replaced by exactly "key,value". Any text
                        // before the key is dropped, and every line holding the same key gets the
                        // same value.
                        newline = search + entry.getValue();
                        break;
                    }
                }
                // Lines end with "\n" regardless of the platform line separator.
                bw.write(newline + "\n");
                bw.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return Util.resultCodeSetter(502, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return Util.resultCodeSetter(502, 0);
        } catch (IOException e) {
            e.printStackTrace();
            Log.error(e.getMessage());
            return Util.resultCodeSetter(502, 0);
        } finally {
            try {
                if (null != bw) {
                    bw.close();
                }
                if (null != osw) {
                    osw.close();
                }
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                error = true;
            }
        }

        if (error) {
            return Util.resultCodeSetter(502, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }

    /** settings.txt用のHashMap作成 */
    private void createDefaultHashMap(HashMap<String,String> hm)
    {
        // A null map is ignored.
        if( hm != null ){
            hm.put( "SoundFile1", "default1.mp3");
            hm.put( "SoundFile2", "default2.mp3");
            hm.put( "SoundMode" , "0");
        }
    }


    /****************************************************************************************************************************************
     * UHFリーダライタ設定
     * *******************************************************************************************************************************************/
    /**
     * タグ送受信設定取得(UHF通信速度、Millerサブキャリア)
     * @param callback コールバックインターフェース
     */
    @Override
    public int getTagReadMode(final TagReadModeCallback callback) {

        if(callback == null){
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PP1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                // Tag speed is bits 8-10 and the Miller subcarrier is bits 16-17. For example,
                // readValue 0x00020100 gives tagSpeed 1 and millerSubCarrier 2. The callback
                // receives these even when resultCode is non-zero.
                int maskTagSpeedVal = readValue & 0x0700;
                int moveTagSpeedVal = maskTagSpeedVal >> 8;

                int maskMillerSubCarrierVal = readValue & 0x30000;
                int moveMillerSubCarrierVal = maskMillerSubCarrierVal >> 16;

                Log.info("コールバック 開始");
                callback.onCallback(moveTagSpeedVal, moveMillerSubCarrierVal,resultCode, resultCodeExtended);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * UHF Gen2チューニング パラメータ設定
     * @param tagSpeed タグ通信速度
     * @param millerSubCarrier Millerサブキャリア
     * @param callback コールバックインターフェース
     */
    @Override
    public int setTagReadMode(int tagSpeed, int millerSubCarrier, final ResultCallback callback) {

        if(!checkTagReadMode(tagSpeed)){
            Log.error("tagSpeed is invalid. tagSpeed:" + tagSpeed);
            return Util.resultCodeSetter(153, 0);
        }

        //パラメータチェック
        if(RfidProperty.getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt()){
            Log.debug("available truncate");
        } else if ((tagSpeed == TecRfidSuite.TagReadSpeedType.LOW_SPEED_TYPE.getInt()) || (tagSpeed == TecRfidSuite.TagReadSpeedType.FM0_MEDIUM_SPEED_TYPE.getInt()) ) {
            Log.error("パラメータ 3or4は誤読防止機能未対応のため指定不可");
            return Util.resultCodeSetter(156, 0);
        } else if (tagSpeed > TecRfidSuite.TagReadSpeedType.HIGH_SPEED_TYPE.getInt() ||
                tagSpeed < TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {
            Log.error("パラメータ tagSpeedは0以上2以下");
            return Util.resultCodeSetter(153, 0);
        }

        if (millerSubCarrier > TecRfidSuite.TagReadMillerType.MILLER8_TYPE.getInt() ||
                millerSubCarrier < TecRfidSuite.TagReadMillerType.MILLER2_TYPE.getInt()) {
            Log.error("パラメータ millerSubCarrierは1以上3以下");
            // Extended code 1 marks millerSubCarrier as the bad parameter, where tagSpeed errors
            // use 0.
            return Util.resultCodeSetter(153, 1);
        }

        // PP1 Read/Write
        return configurationRead( false, "PP1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                if( resultCode !=  0){
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // ビット8-10にタグ通信速度、ビット16-17にMillerサブキャリアを設定
                int confWriteVal = ((readValue & ~0x30700) | (0x700 & ( tagSpeed << 8 )) |(0x30000 & ( millerSubCarrier << 16 )));
                // Only bits 8-10 and 16-17 of PP1 are replaced and the rest is kept. For example,
                // readValue 0x12345678 with tagSpeed 2 and millerSubCarrier 3 writes 0x12375278.
                // The masks also drop any input bits beyond those two fields.
                configurationWrite(true, "PP1", confWriteVal, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration( int resultCode, int resultCodeExtended) {

                        if(RfidProperty.getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt()){

                            // In the truncate state the callback is handed to setPCWD70. This
                            // listener calls it back itself only when setPCWD70 returns non-zero.
                            int nRet = setPCWD70(0, callback);
                            if( nRet != 0){
                                Log.error("setPCWD70 error:" + nRet);
                                if( callback != null ){
                                    Log.info("callback start");
                                    callback.onCallback(nRet, 0);
                                    Log.info("callback end");
                                    return;
                                }
                            }

                        } else {

                            if( callback != null ){
                                Log.info("コールバック 開始");
                                callback.onCallback(resultCode, resultCodeExtended);
                                Log.info("コールバック 終了");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * リーダ無線波出力設定
     * @param stage : 0または1
     * @param callback コールバックインターフェース
     */
    @Override
    public int setWaveStrengthStage(int stage, final ResultCallback callback) {

        //パラメータ有効チェック
        if( stage != 0 && stage != 1 ){
            Log.error("パラメータ stagesの設定異常");
            return Util.resultCodeSetter(153, 0);
        }

        // SW0 Read/Write

        return readMemory( false, "SW0", new ReadMemoryListener() {
            @Override
            public void onReadMemory(int readValue, int resultCode, int resultCodeExtended) {

                if( resultCode !=  0){
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                int val =0;
                if( stage == 1){
                    val = 32;
                }
                // Bit 5 (0x20) is the only bit changed: stage 1 sets it and stage 0 clears it.
                // %08X gives eight uppercase hex digits, e.g. 0x1F with stage 1 becomes
                // "0000003F". A negative value is formatted as its 32-bit pattern.
                int confWriteVal = ((readValue & ~0x20) | (0x20 & ( val )));
                String writeStringVal = String.format("%08X", confWriteVal);

                writeMemory(false, "SW0", writeStringVal, new WriteMemoryListener() {
                    @Override
                    public void onWriteMemory( int resultCode, int resultCodeExtended) {

                        if( callback != null ){
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });

    }

    /**
     * Gen2チューニング　インベントリ繰り返し動作設定。
     * @param flag 0、1、2のいずれか
     * @param callback コールバックインターフェース
     */
    @Override
    public int setFlagAB(int flag, final ResultCallback callback) {

        // パラメータ有効チェック
        if (flag != 1 && flag != 2 && flag != 0) {
            Log.error("パラメータ flagが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        // PI1 Read/Write
        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                if( resultCode !=  0){
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // val is 0x00800000 (bit 23) for flag 1 and 0x10800000 (bits 23 and 28) for flag
                // 2. The mask 0xef7fffff clears both bits first, so flag 0 leaves both cleared,
                // and every other PI1 bit is kept.
                int val =0;
                switch (flag){
                    case 0:
                        break;
                    case 1:
                        val = 8388608;
                        break;
                    case 2:
                        val = 276824064;
                        break;
                    default:
                        break;
                }

                //PI1 : FLAG AB はビット23とビット28
                int confWriteVal = ((readValue & 0xef7fffff) | (0x10800000 & ( val )));

                configurationWrite(true, "PI1", confWriteVal, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration( int resultCode, int resultCodeExtended) {
                        if( callback != null ){
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });

    }

    /**
     * Gen2チューニング　インベントリ繰り返し動作取得。
     * @param callback コールバックインターフェース
     */
    @Override
    public int getFlagAB(final FlagABCallback callback) {

        //パラメータチェック
        if(callback == null){
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        // PI1 Read
        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

                //PI1 : FLAG AB はビット23とビット28
                int val = readValue & 0x10800000;
                // Maps bits 23 and 28 back to 0, 1 or 2. Bit 28 set on its own matches no case, so
                // the raw 0x10000000 (268435456) reaches the callback. The callback is called even
                // when resultCode is non-zero.
                switch (val){
                    case 0:
                        val = 0;
                        break;
                    case 8388608:
                        val = 1;
                        break;
                    case 276824064:
                        val = 2;
                        break;
                    default:
                        break;
                }

                Log.info("コールバック 開始");
                callback.onCallback(val, resultCode, resultCodeExtended);
                Log.info("コールバック 終了");
            }
        });

    }




    /****************************************************************************************************************************************
     *  UHFリーダライタ設定
     * *******************************************************************************************************************************************/

    /**
     * タグデータ追加属性設定初期化
     */
    @Override
    public void initExtendedEPCSetting() {
        // Resets the four report and duplication fields to 0.
        mPhaseReport = 0;
        mRssiReport = 0;
        mAntennaReport = 0;
        mDuplicationCheck = 0;
    }

    /**
     * 位相オプションバージョンをチェックする
     * @param callback : コールバックインターフェース
     */
    private void checkPhaseVersion(final FirmwareVerCallback callback) {
        // Sets mOldFWVersion from the firmware string and reports the trimmed version. The string
        // is read at fixed positions: model 16-35, region 36-38, version 41-44. A shorter string
        // ends in IndexOutOfBoundsException and result 106.
        getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {

                if (resultCode != 0){
                    // A failure passes a null version along with the original result codes.
                    if (callback != null)
                        callback.onCallback(null, resultCode, resultCodeExtended);
                    return;
                }

                try {
                    String modelName = firmVer.substring(16,36).trim();
                    String region = firmVer.substring(36,39).trim();
                    String firmWareVer = firmVer.substring(41, 45).trim();

                    //フラグ設定
                    if (isAvailableUF3000()) {
                        //新FW
                        mOldFWVersion = false;
                        // When isAvailableUF3000() is true, the firmware is treated as new without
                        // checking model or region.
                        callback.onCallback(firmWareVer, 0, 0);
                        return;
                    }

                    // Old firmware is #00A-#00B for UF-2200-HxB in JP4-JP6, and #00A-#00E for
                    // UF-2200 in JP1-JP3. Every other model, region or version counts as new.
                    if (modelName.equals("UF-2200-HxB") && (region.equals("JP4") || region.equals("JP5") || region.equals("JP6"))) {
                        if (firmWareVer.equals("#00A") || firmWareVer.equals("#00B") ) {
                            //旧FW
                            mOldFWVersion = true;
                        } else {
                            //新FW
                            mOldFWVersion = false;
                        }
                    } else if (modelName.equals("UF-2200") && (region.equals("JP1") || region.equals("JP2") || region.equals("JP3"))) {
                        if (firmWareVer.equals("#00A") || firmWareVer.equals("#00B") || firmWareVer.equals("#00C") ||
                                firmWareVer.equals("#00D") || firmWareVer.equals("#00E") ) {
                            //旧FW
                            mOldFWVersion = true;
                        } else {
                            //新FW
                            mOldFWVersion = false;
                        }
                    } else {
                        //新FW
                        mOldFWVersion = false;
                    }
                    callback.onCallback(firmWareVer, 0, 0);

                } catch( IndexOutOfBoundsException e ){
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    if (callback != null) {
                        callback.onCallback(null, 106, 0);
                    }
                }
            }
        });
    }

}
