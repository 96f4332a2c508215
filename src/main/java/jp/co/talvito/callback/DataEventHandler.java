package jp.co.talvito.callback;

import java.util.HashMap;
import jp.co.talvito.model.TagPack;

/**
 * Receives the tags a continuous read delivers, keyed by tag ID.
 */
public interface DataEventHandler {
    void onEvent(HashMap<String, TagPack> tagList);
}
