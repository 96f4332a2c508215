package jp.co.talvito.callback;

/**
 * Receives the trigger switch state (0 released, 1 pressed) and each change of it.
 */
public interface TriggerEventHandler {
    void onEvent(int triggerState);
}
