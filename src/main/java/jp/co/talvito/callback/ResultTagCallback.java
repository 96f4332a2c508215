package jp.co.talvito.callback;

import java.util.HashMap;
import jp.co.talvito.model.TagPack;

/**
 * Receives the tags a read job returns, keyed by tag ID.
 */
public interface ResultTagCallback {
    void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList);
}
