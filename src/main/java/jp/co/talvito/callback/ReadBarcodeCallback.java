package jp.co.talvito.callback;

import java.util.HashMap;

/**
 * Receives one barcode read: keys Type, Length, Barcode and BarcodeHex.
 */
public interface ReadBarcodeCallback {
    void onCallback(HashMap<String, String> barcodeData, int resultCode, int resultCodeExtended);
}
