/*
 * Carries the outcome of one command to the code that delivers it. The constructor copies the
 * callback and its CommandBean.CallBackType from the request, and setters then fill only the
 * fields that command's reply uses. Getters return the stored objects themselves, so a map or list
 * handed to a setter is shared with whoever passed it.
 */
package jp.co.talvito;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.talvito.model.TagPack;

/**
 * 結果オブジェクトクラス.
 */
class AplResultBean {
    private CommandBean.CallBackType callbackType;
    private Object callback = null;
    /**
     * Starts as TecRfidSuite.OPOS_E_NEGO, so a bean whose result is never set reports that code,
     * not success.
     */
    private int resultCode = TecRfidSuite.OPOS_E_NEGO;
    private int resultCodeExtended = 0;
    /**
     * Package-private, unlike most fields, so same-package code can reach this map directly as
     * well as through getTagList and setTagList.
     */
    HashMap<String, TagPack> tagList = null;
    private String stringData;
    private int    intData = 0;
    private int individualIndex = 0;
    private ArrayList<Integer > frequencyChannelList = null;
    private HashMap<String, Integer> mapData = null;
    /**
     * Both trigger switch fields hold -1 until a setter writes them.
     */
    private int triggerSwStateNow = -1;
    private int triggerSwStateChange = -1;
    HashMap<String, String> barcodeData = null;
    /**
     * memoryData and memoryDataLong are separate fields: setting one leaves the other unchanged,
     * so readers must use the getter that matches the setter called.
     */
    private int memoryData = 0;
    private long memoryDataLong = 0;

    /**
     * コンストラクタ.
     * @param bean 電文オブジェクト
     */
    public AplResultBean(CommandBean bean) {
        // Only the callback and its type come from the request bean; every result field keeps its
        // default until set.
        callback = bean.getCallback();
        callbackType = bean.getCallbackType();
    }

    public CommandBean.CallBackType getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(CommandBean.CallBackType callbackType) {
        this.callbackType = callbackType;
    }

    public Object getCallback() {
        return callback;
    }

    public void setCallback(Object callback) {
        this.callback = callback;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * The main and extended codes are always written as a pair, so setting a new main code also
     * overwrites the extended one.
     */
    public void setResultCode(int resultCode,int resultCodeExtended) {
        this.resultCode = resultCode;
        this.resultCodeExtended = resultCodeExtended;
    }

    public int getResultCodeExtended() {
        return resultCodeExtended;
    }

    public HashMap<String, TagPack> getTagList() {
        return tagList;
    }

    public void setTagList(HashMap<String, TagPack> tagList) {
        this.tagList = tagList;
    }

    public String getStringData() {
        return  stringData;
    }

    public void setStringData(String stringData) {
        this.stringData = stringData;
    }

    public int getIntData() {
        return intData;
    }

    public void setIntData(int intData) {
        this.intData = intData;
    }

    public int getTriggerSwStateNow() {
        return triggerSwStateNow;
    }

    public void setTriggerSwStateNow(int triggerSwStateNow) {
        this.triggerSwStateNow = triggerSwStateNow;
    }

    public int getTriggerSwStateChange() {
        return triggerSwStateChange;
    }

    public void setTriggerSwStateChange(int triggerSwStateChange) {
        this.triggerSwStateChange = triggerSwStateChange;
    }

    public int getIndividualIndex() {
        return individualIndex;
    }

    public void setIndividualIndex(int individualIndex) {
        this.individualIndex = individualIndex;
    }

    public ArrayList<Integer> getFrequencyChannelList() {
        return frequencyChannelList;
    }

    public void setFrequencyChannelList(ArrayList<Integer> frequencyChannelList) {
        this.frequencyChannelList = frequencyChannelList;
    }

    public HashMap<String, Integer> getMapData() {
        return mapData;
    }

    public void setMapData(HashMap<String, Integer> mapData) { this.mapData = mapData; }

    public HashMap<String, String> getBarcodeData() {
        return barcodeData;
    }

    public void setBarcodeData(HashMap<String, String> barcodeData) { this.barcodeData = barcodeData; }

    public int getMemoryData() {
        return memoryData;
    }

    public void setMemoryData(int data){
        this.memoryData = data;
    }

    public long getMemoryDataLong(){
        return  memoryDataLong;
    }
    public void setMemoryDataLong(long data){
        this.memoryDataLong = data;
    }
}
