/*
 * Checks the rules behind the screens without starting the main activity. Each test builds Paint2
 * values or bitmaps directly and calls one adapter or SwatchShare method. It then compares the
 * result with a worked expectation: a Y figure, a band title, pixel alphas, a text colour or a
 * link.
 */
package com.dalsatra.duluxcanada;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsatra.duluxcanada.adapter.ColorCellAdapter;
import com.dalsatra.duluxcanada.util.Paint2;
import com.dalsatra.duluxcanada.util.SwatchShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The rules the screens rest on: LRV, match bands, the battery icon, contrast text and the visualizer link. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void lrvIsTheLightReflectanceValueOfTheLab() {
        // L* maps to Y as a percentage: 100 gives 100, 0 gives 0, and 50 gives ((50 + 16) / 116)^3
        // = 0.1842, so 18.42.
        assertEquals(100.0, paint(100, 0, 0, 0).getLuminance(), 0.01);
        assertEquals(0.0, paint(0, 0, 0, 0).getLuminance(), 0.01);
        assertEquals(18.42, paint(50, 0, 0, 0).getLuminance(), 0.01);
        // chroma doesn't change Y for the same L*
        assertEquals(18.42, paint(50, 40, -30, 0).getLuminance(), 0.01);
    }

    @Test
    public void matchListTitlesABandWhereTheNextMatchFallsInAnother() {
        // Delta E 1.2 and 1.9 share a band, while 2.4 and 6.0 each fall in a later one. So only
        // rows 1 and 2 carry a title, each naming the band of the row after it.
        ArrayList<Paint2> matches = new ArrayList<>(Arrays.asList(
                paint(60, 0, 0, 1.2), paint(60, 0, 0, 1.9), paint(60, 0, 0, 2.4), paint(60, 0, 0, 6.0)));
        // The last argument turns the band dividers on; the adapter for saved lists below passes
        // false.
        ColorCellAdapter adapter = new ColorCellAdapter(RuntimeEnvironment.getApplication(), R.layout.library_browser_cell, matches, true);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals(View.GONE, divider(adapter.getView(0, null, parent)).getVisibility());
        TextView good = divider(adapter.getView(1, null, parent));
        assertEquals(View.VISIBLE, good.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_good_matches), good.getText());
        TextView poor = divider(adapter.getView(2, null, parent));
        assertEquals(View.VISIBLE, poor.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_poor_matches), poor.getText());

        // a recycled titled cell loses its title on the last row and in a list without dividers
        assertEquals(View.GONE, divider(adapter.getView(3, adapter.getView(1, null, parent), parent)).getVisibility());
        // Reusing a cell that was built with a visible title checks that getView resets the
        // divider instead of inheriting it.
        ColorCellAdapter saved = new ColorCellAdapter(RuntimeEnvironment.getApplication(), R.layout.library_browser_cell, matches, false);
        assertEquals(View.GONE, divider(saved.getView(1, adapter.getView(1, null, parent), parent)).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void batteryIconShowsTheLevelOpaqueAndTheRestFaded() {
        // 120 rows: insets of 10 rows above and below a band of 100
        Bitmap icon = Bitmap.createBitmap(4, 120, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // With the band running from row 10 to 110, level 40 keeps its bottom 40 rows (70 to 110)
        // opaque. Row 75 is untouched, row 65 keeps its red at alpha 100, and row 115 in the lower
        // inset becomes fully transparent.
        Bitmap level40 = SwatchShare.applyFadeMask(40, icon);
        assertEquals(Color.RED, level40.getPixel(2, 75));
        assertEquals(100, Color.alpha(level40.getPixel(2, 65)));
        assertEquals(255, Color.red(level40.getPixel(2, 65)));
        assertEquals(0, Color.alpha(level40.getPixel(2, 115)));
        // At level 0 even the band's lowest rows are faded rather than cleared.
        assertEquals(100, Color.alpha(SwatchShare.applyFadeMask(0, icon).getPixel(2, 105)));
    }

    @Test
    public void textOnASwatchIsBlackOnLightColoursAndWhiteOnDarkOnes() {
        // For greys, the switch from black to white text lies between 100 and 128; pure blue
        // counts as dark and pure yellow as light.
        assertEquals(Color.BLACK, SwatchShare.pickContrastColor(Color.rgb(128, 128, 128)));
        assertEquals(Color.WHITE, SwatchShare.pickContrastColor(Color.rgb(100, 100, 100)));
        assertEquals(Color.WHITE, SwatchShare.pickContrastColor(Color.rgb(0, 0, 255)));
        assertEquals(Color.BLACK, SwatchShare.pickContrastColor(Color.rgb(255, 255, 0)));
    }

    @Test
    public void visualizerLinkListsTheNumbersWithoutATrailingComma() {
        // The numbers follow the colorslist parameter, joined by commas with none after the last.
        String base = RuntimeEnvironment.getApplication().getString(R.string.url_visualizer);
        assertEquals(base + "?colorslist=DLX1001-1,MP-101",
                SwatchShare.buildVisualizerUrl(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList("DLX1001-1", "MP-101"))));
    }

    private static TextView divider(View cell) {
        return cell.findViewById(R.id.divider_title);
    }

    /**
     * Builds a bare Paint2 with only Lab and delta E set, enough for the luminance and band rules.
     */
    private static Paint2 paint(double l, double a, double b, double deltaE) {
        Paint2 paint = new Paint2();
        paint.labValues = new double[]{l, a, b};
        paint.deltaE = deltaE;
        return paint;
    }
}
