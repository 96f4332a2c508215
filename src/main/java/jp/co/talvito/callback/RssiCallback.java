package jp.co.talvito.callback;

import java.util.HashMap;

/**
 * Receives the measured level of each channel, keyed RssiChNN.
 */
public interface RssiCallback {
    void onCallback(HashMap<String, Integer> rssiPack, int resultCode, int resultCodeExtended);
}
