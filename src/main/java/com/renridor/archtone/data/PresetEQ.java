/*
 * Defines six named EQ presets as rows of five band gains and finds which preset, if any, a
 * device's current EQ equals.
 */
package com.renridor.archtone.data;

public class PresetEQ {
    public static final int PRESET_NUMS = 6;

    public static final int INDEX_FLAT = 0;
    public static final int INDEX_POP = 1;
    public static final int INDEX_ROCK = 2;
    public static final int INDEX_JAZZ = 3;
    public static final int INDEX_CLASSICAL = 4;
    public static final int INDEX_VOCAL = 5;

    public static final int dB_60 = 0;
    public static final int dB_120 = 1;
    public static final int dB_1K = 2;
    public static final int dB_2dot5K = 3;
    public static final int dB_8K = 4;

    public static final String FLAT_NAME = "Flat";
    public static final String POP_NAME = "Pop";
    public static final String ROCK_NAME = "Rock";
    public static final String JAZZ_NAME = "Jazz";
    public static final String CLASSICAL_NAME = "Classical";
    public static final String VOCAL_NAME = "Vocal";
    public static final String CUSTOM_NAME = "Custom";

    /**
     * Rows follow the INDEX_ constants and columns follow the dB_ constants. ALL_SETTINGS_NAME
     * must keep the same row order, and both arrays must have PRESET_NUMS rows.
     */
    public static final int[][] ALL_SETTINGS_VAL = {
            {0, 0, 0, 0, 0},// FLAT
            {-1, 0, 4, 2, -1},// POP
            {4, 3, -1, 0, 4},// ROCK
            {3, 1, -1, 0, 3},// JAZZ
            {4, 3, -1, 0, 3},// CLASSICAL
            {-3, -3, 4, 3, 0} // VOCAL
    };

    public static final String[] ALL_SETTINGS_NAME = {
            FLAT_NAME,
            POP_NAME,
            ROCK_NAME,
            JAZZ_NAME,
            CLASSICAL_NAME,
            VOCAL_NAME
    };

    /**
     * Returns the name of the first row that matches all five bands, otherwise "Custom". For
     * example, bands 4,3,-1,0,3 give "Classical", while 4,3,-1,0,4 stop earlier at "Rock".
     */
    public static String getPresetName(ArchtOneSettings settings) {
        String name = CUSTOM_NAME;
        for (int i = 0; i < PresetEQ.PRESET_NUMS; i++) {
            if (settings.match(PresetEQ.ALL_SETTINGS_VAL[i])) {
                name = PresetEQ.ALL_SETTINGS_NAME[i];
                break;
            }
        }

        return name;
    }
}
