package jp.co.talvito.callback;

import java.util.ArrayList;

/**
 * Receives the frequency channel, or 1001 and the list of channels in automatic mode.
 */
public interface FrequencyCallback {
    void onCallback(int channel, ArrayList<Integer> frequencyList, int resultCode, int resultCodeExtended);
}
