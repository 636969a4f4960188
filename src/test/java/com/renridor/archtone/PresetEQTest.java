/*
 * Checks that PresetEQ.getPresetName names settings after a preset only when all five bands match
 * it. Default settings read as flat, the jazz row reads as jazz, and jazz with 8k raised by one
 * reads as custom.
 */
package com.renridor.archtone;

import static org.junit.Assert.assertEquals;

import com.renridor.archtone.data.ArchtOneSettings;
import com.renridor.archtone.data.PresetEQ;

import org.junit.Test;

public class PresetEQTest {

    @Test
    public void presetNamesMatchAllFiveBandsOrAreCustom() {
        ArchtOneSettings settings = new ArchtOneSettings();
        assertEquals(PresetEQ.FLAT_NAME, PresetEQ.getPresetName(settings));

        int[] jazz = PresetEQ.ALL_SETTINGS_VAL[PresetEQ.INDEX_JAZZ];
        // The row's five values go to the bands in the order 60, 120, 1k, 2.5k, 8k.
        settings.setEq60(jazz[0]);
        settings.setEq120(jazz[1]);
        settings.setEq1k(jazz[2]);
        settings.setEq2dot5k(jazz[3]);
        settings.setEq8k(jazz[4]);
        assertEquals(PresetEQ.JAZZ_NAME, PresetEQ.getPresetName(settings));

        settings.setEq8k(jazz[4] + 1);
        assertEquals(PresetEQ.CUSTOM_NAME, PresetEQ.getPresetName(settings));
    }
}
