package jp.co.talvito.callback;

/**
 * Called when a job has ended.
 */
public interface EndCallback {
    void onCallback();
}
