package com.daltanor.chromakit2;

import static com.daltanor.chromakit2.ChromaControllerTest.colors;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChromaModeRulesTest {

    @Test
    public void factoriesSetColourCounts() {
        assertEquals(1, ChromaMode.createStatic(colors(Color.RED)).getColorCount());
        assertEquals(1, ChromaMode.createReactive(2, colors(Color.RED)).getColorCount());
        assertEquals(1, ChromaMode.createImmersive(2, colors(Color.RED)).getColorCount());
        assertEquals(0, ChromaMode.createWave(2, new int[]{2, 3}, colors(Color.RED)).getColorCount());
        assertEquals(0, ChromaMode.createSpectrum(colors(Color.RED)).getColorCount());

        // Breathing with two slots pads the mode's colours with white; one given colour stays muted
        ChromaMode padded = ChromaMode.createBreathing(2, colors(Color.RED));
        assertArrayEquals(new int[]{Color.RED, Color.WHITE}, padded.chromaColor.colors);
        assertTrue(padded.hasSecondColorMuted);
        ChromaMode two = ChromaMode.createBreathing(2, colors(Color.RED, Color.BLUE));
        assertArrayEquals(new int[]{Color.RED, Color.BLUE}, two.chromaColor.colors);
        assertFalse(two.hasSecondColorMuted);
    }

    @Test
    public void normalizeEffectTrimsPadsAndFillsSecondColours() {
        assertNull(KeyboardUtils.normalizeEffect(null));

        // Extra colours are cut to the count; second colours start as a copy
        ChromaMode single = KeyboardUtils.normalizeEffect(
            ChromaMode.createStatic(colors(Color.RED, Color.GREEN, Color.BLUE)));
        assertArrayEquals(new int[]{Color.RED}, single.chromaColor.colors);
        assertArrayEquals(new int[]{Color.RED}, single.chromaColor.secondColors);

        // Breathing with a matching count is forced to two entries
        ChromaMode breathing = KeyboardUtils.normalizeEffect(ChromaMode.createBreathing(1, colors(Color.RED)));
        assertArrayEquals(new int[]{Color.RED, 0}, breathing.chromaColor.colors);

        // Given second colours follow the count; a zero count leaves the colours alone
        ChromaColor given = colors(Color.RED);
        given.secondColors = new int[]{Color.BLUE, Color.GREEN};
        assertArrayEquals(new int[]{Color.BLUE},
            KeyboardUtils.normalizeEffect(ChromaMode.createStatic(given)).chromaColor.secondColors);
        ChromaMode wave = KeyboardUtils.normalizeEffect(
            ChromaMode.createWave(2, null, colors(Color.RED, Color.BLUE)));
        assertArrayEquals(new int[]{Color.RED, Color.BLUE}, wave.chromaColor.colors);

        // A mode without colours comes back as it is
        ChromaMode none = ChromaMode.createSpectrum(new ChromaColor());
        assertSame(none, KeyboardUtils.normalizeEffect(none));
    }
}
