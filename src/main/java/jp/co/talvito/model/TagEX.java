package jp.co.talvito.model;

/**
 * Extended data of one tag read: RSSI, antenna (a bitmask), power, frequency channel, phase and
 * read time. A value stays 0 unless the reader reports it.
 */
public class TagEX {
    private int tagRSSI = 0;
    private int tagAntenna = 0;
    private int tagPower = 0;
    private int tagFrequency = 0;
    private int tagPhase = 0;
    private int tagReadTime = 0;

    public int getTagRSSI() {
        return tagRSSI;
    }

    public void setTagRSSI(int tagRSSI) {
        this.tagRSSI = tagRSSI;
    }

    public int getTagAntenna() {
        return tagAntenna;
    }

    public void setTagAntenna(int tagAntenna) {
        this.tagAntenna = tagAntenna;
    }

    public int getTagPower() {
        return tagPower;
    }

    public void setTagPower(int tagPower) {
        this.tagPower = tagPower;
    }

    public int getTagFrequency() {
        return tagFrequency;
    }

    public void setTagFrequency(int tagFrequency) {
        this.tagFrequency = tagFrequency;
    }

    public int getTagPhase() {
        return tagPhase;
    }

    public void setTagPhase(int tagPhase) {
        this.tagPhase = tagPhase;
    }

    public int getTagReadTime() {
        return tagReadTime;
    }

    public void setTagReadTime(int tagReadTime) {
        this.tagReadTime = tagReadTime;
    }
}
