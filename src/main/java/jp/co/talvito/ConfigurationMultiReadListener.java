package jp.co.talvito;

import java.util.HashMap;

/**
 * Receives several settings at once, keyed by setting name. A resultCode of 0 means success.
 */
interface ConfigurationMultiReadListener {
    /**
     * 設定読み取り<br>
     * <p>
     *  複数の設定情報を読み取る。<br>
     * </p>
     * @param responseDataMap 各設定項目の結果（key：設定項目、Value：設定値）
     * @param resultCode 実行結果コード :
     *                   成功時は0が返る。<br>
     *                   エラー時は0以外の値が返る。
     * @param errorCode エラーコード
     */
    void onReadConfiguration( HashMap<String, Integer> responseDataMap, int resultCode, int errorCode);
}
