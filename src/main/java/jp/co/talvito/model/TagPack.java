/*
 * Holds one tag's data in mutable fields, each with a getter and a setter that store values as
 * given, without checks; until set, string fields and the list stay null and the RSSI 0.
 */
package jp.co.talvito.model;

import java.util.ArrayList;

/**
 * One tag as a job returns it: CRC, PC and tag ID (EPC) in hex, the extra EPC, TID, user and
 * reserved data a read asks for, the RSSI and the extended data of each read.
 */
public class TagPack {
    private String tagID = null;
    private String tagPC = null;
    private String tagCRC = null;
    private String tagEpcEx = null;
    private String tagTIDData = null;
    private String tagUserData = null;
    private String tagReservedData = null;
    /**
     * An unset RSSI reads as 0, the same as a reported 0.
     */
    private int tagRSSI = 0;
    /**
     * Null, not an empty list, until setTagEXData is called, so callers must check for null before
     * iterating.
     */
    private ArrayList<TagEX> tagEXData = null;

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public String getTagPC() {
        return tagPC;
    }

    public void setTagPC(String tagPC) {
        this.tagPC = tagPC;
    }

    public String getTagCRC() {
        return tagCRC;
    }

    public void setTagCRC(String tagCRC) {
        this.tagCRC = tagCRC;
    }

    public String getTagEpcEx() {
        return tagEpcEx;
    }

    public void setTagEpcEx(String tagEpcEx) {
        this.tagEpcEx = tagEpcEx;
    }

    public String getTagTIDData() {
        return tagTIDData;
    }

    public void setTagTIDData(String tagTIDData) {
        this.tagTIDData = tagTIDData;
    }

    public String getTagUserData() {
        return tagUserData;
    }

    public void setTagUserData(String tagUserData) {
        this.tagUserData = tagUserData;
    }

    public String getTagReservedData() {
        return tagReservedData;
    }

    public void setTagReservedData(String tagReservedData) {
        this.tagReservedData = tagReservedData;
    }

    public int getTagRSSI() {
        return tagRSSI;
    }

    public void setTagRSSI(int tagRSSI) {
        this.tagRSSI = tagRSSI;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this pack.
     */
    public ArrayList<TagEX> getTagEXData() {
        return tagEXData;
    }

    /**
     * Keeps the caller's list; later changes the caller makes to it show in this pack.
     */
    public void setTagEXData(ArrayList<TagEX> tagEXData) {
        this.tagEXData = tagEXData;
    }
}
