/*
 * Resolves the theme's colour attributes through AppSettings after StartProgram launches, then
 * checks each foreground and background pair with assertContrast, which derives the contrast ratio
 * from luminance. over flattens the translucent past shade onto a block, so the blocks drawn for
 * ended events are tested too.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import app.enigma2.AppSettings;

/**
 * On the launcher activity's default theme, every text that the timeline and the magazine draw
 * stands out from the block or band behind it (WCAG contrast ratio), and the event states differ.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoursTest {
    @Rule
    public ReceiverRule receiver = new ReceiverRule(true);

    private AppSettings settings;

    @Test
    public void epgTextsStandOutFromTheirBlocksAndBandsAndTheStatesDiffer() throws Exception {
        // settings must be set before color is called, since color reads through it.
        settings = AppSettings.getInstanceWithContext(StartProgram.launch());
        int background = color(android.R.attr.colorBackground), past = color(R.attr.color_timeline_past);
        int text = color(R.attr.color_timeline_draw), running = color(R.attr.color_timeline_current);
        int prime = color(R.attr.color_timeline_prime), selected = color(R.attr.color_timeline_selected);
        int recorded = color(R.attr.color_timeline_record), zap = color(R.attr.color_timeline_fav);

        // Timeline: titles and times on each block, also under the past shade; channel column; header.
        for (int block : new int[] {background, running, prime, selected, recorded}) {
            assertContrast(4.5, text, block);
            // The past shade covers both the text and the block, so both are blended before
            // comparing.
            assertContrast(4.5, over(past, text), over(past, block));
        }
        assertContrast(4.5, text, color(R.attr.color_timeline_background_picon_default));
        assertContrast(4.5, color(R.attr.colorActionbarText), color(R.attr.color_secondtoolbar));
        assertContrast(4.5, color(R.attr.color_timeline_lines), background);
        // Magazine: titles in their state's colour and descriptions, on the plain, now and prime bands.
        for (int band : new int[] {background, color(R.attr.color_magazine_current), color(R.attr.color_magazine_prime)}) {
            for (int title : new int[] {text, color(R.attr.color_timeline_desc), color(R.attr.color_magazine_selected),
                    color(R.attr.color_magazine_record)}) {
                assertContrast(4.5, title, band);
            }
            // The zap timer's colour is the timeline's block and the magazine's title: no colour reaches 4.5 in both.
            assertContrast(4, zap, band);
        }
        assertContrast(4, text, zap);

        // Seven states with seven distinct colours; two equal colours would shrink the set below
        // seven.
        assertEquals(7, new HashSet<>(Arrays.asList(background, over(past, background), running, prime, selected, recorded, zap)).size());
    }

    private int color(int attr) {
        return settings.getColor2(attr);
    }

    /** top drawn with its alpha over the opaque bottom. */
    private static int over(int top, int bottom) {
        // Per channel, rounded: a top alpha of 0x80 gives a of about 0.502, so a zero top channel
        // over 255 becomes 127; the result is always opaque.
        float a = Color.alpha(top) / 255f;
        int result = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= Math.round(((top >> shift) & 0xFF) * a + ((bottom >> shift) & 0xFF) * (1 - a)) << shift;
        }
        return result;
    }

    private static void assertContrast(double min, int foreground, int background) {
        double a = luminance(foreground) + 0.05, b = luminance(background) + 0.05;
        // Ordering the two makes the ratio at least 1 and independent of argument order; white on
        // black is 1.05 / 0.05 = 21.
        double ratio = Math.max(a, b) / Math.min(a, b);
        assertTrue(String.format("#%08X on #%08X: %.2f", foreground, background, ratio), ratio >= min);
    }

    private static double luminance(int color) {
        // Index 0 is blue, 1 green, 2 red, matching the shifts below; alpha is ignored.
        double[] weights = {0.0722, 0.7152, 0.2126};
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            double c = ((color >> (8 * i)) & 0xFF) / 255.0;
            // Each channel, scaled to 0..1, is linearised before weighting, so a channel of 0x80
            // gives about 0.216.
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }
}
