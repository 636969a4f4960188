/*
 * Holds the state of one device: name, source, volume, channel, DSP, five EQ band gains, standby
 * and LED modes, and version fields. The fields are plain values with no checks, and they read as
 * zero or null until set. match compares the EQ bands against a preset row, and getFwType derives
 * a firmware type from the Bluetooth version.
 */
package com.renridor.archtone.data;

public class ArchtOneSettings {
    private String name;
    private byte source;
    private int volume;
    private byte channel;
    private byte dsp;
    private int eq60;
    private int eq120;
    private int eq1k;
    private int eq2dot5k;
    private int eq8k;
    private byte standbyMode;
    private byte ledMode;
    private int fwVersion;
    private int btVersion;
    private String firewareString;

    public byte getLedMode() {
        return ledMode;
    }

    public void setLedMode(byte ledMode) {
        this.ledMode = ledMode;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public byte getStandbyMode() {
        return standbyMode;
    }

    public void setStandbyMode(byte standbyMode) {
        this.standbyMode = standbyMode;
    }

    public int getEq60() {
        return eq60;
    }

    public void setEq60(int eq60) {
        this.eq60 = eq60;
    }

    public int getEq120() {
        return eq120;
    }

    public void setEq120(int eq120) {
        this.eq120 = eq120;
    }

    public int getEq1k() {
        return eq1k;
    }

    public void setEq1k(int eq1k) {
        this.eq1k = eq1k;
    }

    public int getEq2dot5k() {
        return eq2dot5k;
    }

    public void setEq2dot5k(int eq2dot5k) {
        this.eq2dot5k = eq2dot5k;
    }

    public int getEq8k() {
        return eq8k;
    }

    public void setEq8k(int eq8k) {
        this.eq8k = eq8k;
    }

    public byte getChannel() {
        return channel;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public byte getDsp() {
        return dsp;
    }

    public void setDsp(byte dsp) {
        this.dsp = dsp;
    }

    /**
     * The preset must have at least five entries, ordered by the PresetEQ dB_ indices, and all
     * five bands must be equal for true; for example, bands 0,0,0,0,0 match the Flat row.
     */
    public boolean match(int[] preset) {
        return eq60 == preset[PresetEQ.dB_60] && eq120 == preset[PresetEQ.dB_120] &&
                eq1k == preset[PresetEQ.dB_1K] && eq2dot5k == preset[PresetEQ.dB_2dot5K] &&
                eq8k == preset[PresetEQ.dB_8K];
    }

    /**
     * A btVersion below 8 gives TYPE_1, and 8 or above gives TYPE_8; an unset btVersion is 0 and
     * so reads as TYPE_1.
     */
    public FirmwareType getFwType() {
        return btVersion < 8 ? FirmwareType.TYPE_1 : FirmwareType.TYPE_8;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getSource() {
        return source;
    }

    public void setSource(byte source) {
        this.source = source;
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(int fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getBtVersion() {
        return btVersion;
    }

    public void setBtVersion(int btVersion) {
        this.btVersion = btVersion;
    }

    public String getFirewareString() {
        return firewareString;
    }

    public void setFirewareString(String firewareString) {
        this.firewareString = firewareString;
    }

    public enum FirmwareType {TYPE_1, TYPE_8}
}
