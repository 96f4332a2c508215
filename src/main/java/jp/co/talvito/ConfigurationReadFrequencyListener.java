package jp.co.talvito;

import java.util.ArrayList;

/**
 * Reports the frequencies read for one individual frequency slot index. A resultCode of 0 means
 * success, and any other value an error.
 */
interface ConfigurationReadFrequencyListener {
    /**
     * 設定読み取り(周波数用)<br>
     * <p>
     *  RFモジュールの周波数用の設定情報の読み取りを行う。<br>
     * </p>
     * @param individualIndex 周波数が格納されている個別周波数スロットのパラメータ
     * @param frequencyChannelList 読み取った周波数の一覧
     * @param resultCode 実行結果コード :
     *                   成功時は0が返る。<br>
     *                   エラー時は0以外の値が返る。
     * @param errorCode エラーコード
     */
    void onReadConfigurationFrequency( int individualIndex, ArrayList<Integer> frequencyChannelList, int resultCode, int errorCode );

}
