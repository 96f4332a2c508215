package jp.co.talvito.callback;

/**
 * Receives the progress of a firmware update in percent.
 */
public interface FWUpdateEventHandler {
    void onCallback(long progress);
}
