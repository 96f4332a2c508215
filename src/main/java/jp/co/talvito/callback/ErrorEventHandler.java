package jp.co.talvito.callback;

/**
 * Receives an error raised while a continuous job runs.
 */
public interface ErrorEventHandler {
    void onEvent(int resultCode, int resultCodeExtended);
}
