package jp.co.talvito;

/**
 * 各Connectionオブジェクトが継承する接続確立後の動作をするクラス.
 */
abstract class AbstractConnection {

    /**
     * コネクション状態取得.
     *
     * @return int コネクション状態取得処理結果
     */
    public abstract int getState();

    /**
     * コネクション状態設定.
     *
     * @param address 接続先アドレス
     * @return boolean 接続処理結果
     */
    public abstract boolean connect(String address);

    /**
     * セッション切断.
     */
    public abstract void dissconnect();

    /**
     * ライトデータ.
     *
     * @param out データバイト列
     * @param timeoutTime タイムアウト時間
     * @return boolean ライト処理結果
     */
    public abstract boolean write(byte[] out, int timeoutTime);

    /**
     * コネクション状態リスナのセッター.
     *
     * @param l リスナオブジェクト
     */
    public abstract void setListener(ConnectionListener l);
}
