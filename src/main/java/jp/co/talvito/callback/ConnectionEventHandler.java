package jp.co.talvito.callback;

/**
 * Receives connection events: 1 connected, 2 disconnected.
 */
public interface ConnectionEventHandler {
    void onEvent(int event);
}
