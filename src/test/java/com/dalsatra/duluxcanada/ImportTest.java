package com.dalsatra.duluxcanada;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.util.ContentUris2;
import com.dalsatra.duluxcanada.util.Paint2;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ImportTest extends AppTest {

    @Test
    public void firstStartImportsTheColourDataBehindAProgressDialog() {
        // The provider starts the import when the app starts; the main screen waits for it.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        Dialog progress = latestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        waitForImport();
        assertFalse(progress.isShowing());
        // observers of the library and scheme lists hear of the import
        assertTrue(notifiedUris().containsAll(Arrays.asList(ContentUris2.libraryUri, ContentUris2.schemesUri)));
        ColorDatabaseHelper helper = ColorDatabaseHelper.getInstance(context());
        assertEquals(42, activity.browsingColors.size());
        assertEquals(42, activity.crossReferenceColors.size());
        assertEquals(10, helper.getCollectionColors(false).size());
        assertEquals(Arrays.asList("Maple Coatings", "Northwind Paints"), helper.getBrandNames());

        // the stored Lab is the library's D50 figure adapted to the app's D65 reference
        Paint2 white = helper.findLibraryColor("DLX1001-1");
        double[] adapted = ColorCodec.convert(new double[]{94.00, -0.68, -1.88}, ColorCodecKeys.LIBRARY);
        assertArrayEquals(adapted, white.labValues, 1e-4);
        assertEquals("EBEEF1", white.getHexColor());

        // a family of seven fills the monochromatic scheme, and each other scheme names colours
        assertEquals(7, helper.getSchemeColors("DLX1001-3", 0).size());
        for (int scheme = 1; scheme < 8; scheme++) {
            ArrayList<Paint2> colors = helper.getSchemeColors("DLX1001-3", scheme);
            assertFalse("scheme " + scheme, colors.isEmpty());
            assertEquals("palette", colors.get(0).colorSource);
        }
        assertTrue(helper.getSchemeColors("MP-101", 0).isEmpty());
    }
}
