package jp.co.talvito.callback;

/**
 * Receives one trigger switch state read with its result.
 */
public interface TriggerEventResultHandler {
    void onEvent(int triggerState, int resultCode, int resultCodeExtended);
}
