package jp.co.talvito.callback;

/**
 * Receives the tag read mode: tag speed and Miller subcarrier.
 */
public interface TagReadModeCallback {
    void onCallback(int tagSpeed, int millerSubcarrier, int resultCode, int resultCodeExtended);
}
