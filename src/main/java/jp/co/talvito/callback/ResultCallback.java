package jp.co.talvito.callback;

/**
 * Receives the result of a job.
 */
public interface ResultCallback {
    void onCallback(int resultCode, int resultCodeExtended);
}
