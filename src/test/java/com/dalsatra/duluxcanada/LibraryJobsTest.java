/*
 * Drives the paint library screens as a user would: opening the library from the drawer, switching
 * collections, searching, opening a colour's detail and acting on it, browsing its schemes and
 * cross-referencing an older-collection colour. Each test starts the main screen, moves through
 * the drawer and taps rows or toolbar items with the JobScreens helpers. It then checks what the
 * screen draws, or what ColorDatabaseHelper has stored. The expected names, numbers and counts are
 * those of the imported colour data that ImportTest checks.
 */
package com.dalsatra.duluxcanada;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.ui.ColorDetailFragment;
import com.dalsatra.duluxcanada.ui.CrossReferenceFragment;
import com.dalsatra.duluxcanada.ui.PaletteBrowserFragment;
import com.dalsatra.duluxcanada.util.Paint2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LibraryJobsTest extends JobScreens {

    /**
     * Opens the library tab from a freshly started main screen. Tests keep the returned list,
     * because later drawer switches between collections refill this same view.
     */
    private ListView openLibrary() {
        startMain();
        drawer(R.id.nav_paint_library);
        return shown(R.id.library_list);
    }

    /** Submits a search; an empty one is a cleared search box, which SearchView doesn't submit. */
    private void search(String query) {
        // Goes through the toolbar's search item so the query reaches the screen's own listener.
        // Idling the main looper runs whatever the query posted before any rows are read.
        SearchView searchView = (SearchView) menuItem(R.id.search).getActionView();
        searchView.setQuery(query, !query.isEmpty());
        shadowOf(getMainLooper()).idle();
    }

    private String detailName() {
        // Fails the test unless the colour detail is on top, then reads the name from its swatch
        // card.
        assertTrue(current() instanceof ColorDetailFragment);
        return text(shown(R.id.library_swatch), R.id.color_name_label);
    }

    private String s(int id) {
        return context().getString(id);
    }

    private ColorDatabaseHelper helper() {
        return ColorDatabaseHelper.getInstance(context());
    }

    /** The colour numbers stored for a customer's room. */
    private List<String> numbers(String customer, String room) {
        List<String> numbers = new ArrayList<>();
        for (Paint2 paint : helper().getRoomSwatches(customer, room))
            numbers.add(paint.number);
        return numbers;
    }

    private static EditText field(AlertDialog dialog, int fieldId) {
        return dialog.findViewById(fieldId);
    }

    @Test
    public void libraryListsTheChosenCollectionFiltersBySearchAndOpensAColour() {
        // The default collection holds all 42 imported numbers, listed from Morning Frost.
        ListView list = openLibrary();
        assertEquals(42, list.getAdapter().getCount());
        assertEquals("Morning Frost", names(list).get(0));
        assertTrue(rows(list, R.id.color_id_label).stream().allMatch(n -> n.startsWith("DLX")));

        // Switching collections through the drawer refills the same list with the ten older
        // numbers, MP-101 to MP-110.
        drawer(R.id.nav_old_database);
        assertEquals(Arrays.asList("MP-101", "MP-102", "MP-103", "MP-104", "MP-105", "MP-106", "MP-107",
                "MP-108", "MP-109", "MP-110"), rows(list, R.id.color_id_label));
        // Search ignores case and matches names: BLUE finds Bay Blue only.
        search("BLUE");
        assertEquals(Collections.singletonList("Bay Blue"), names(list));
        // Search also matches numbers: mp-11 occurs only in MP-110, whose name is Graphite Night.
        search("mp-11");
        assertEquals(Collections.singletonList("Graphite Night"), names(list));
        tapRow(list, 0);
        assertEquals("Graphite Night", detailName());
        // Back from the detail returns to the filtered list, and the empty query then restores all
        // ten rows.
        activity.onBackPressed();
        search("");
        assertEquals(10, list.getAdapter().getCount());

        // Returning to the default collection shows all 42 again. The row is found by its name's
        // index, so the test doesn't depend on list order.
        drawer(R.id.nav_new_database);
        assertEquals(42, list.getAdapter().getCount());
        tapRow(list, names(list).indexOf("Cornflower Field"));
        assertEquals("Cornflower Field", detailName());
    }

    @Test
    public void colourDetailShowsTheColourAndSavesSharesVisualizesAndOpensSchemes() {
        // Row 0 is Morning Frost, DLX1001-1; its stored hex EBEEF1 becomes the swatch's fill with
        // full alpha.
        tapRow(openLibrary(), 0);
        View swatch = shown(R.id.library_swatch);
        assertEquals(0xFFEBEEF1, ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
        assertEquals(Arrays.asList("Morning Frost", "DLX1001-1", "Northwind Paints", "Dulux Colour System"),
                Arrays.asList(text(swatch, R.id.color_name_label), text(swatch, R.id.color_id_label),
                        text(swatch, R.id.color_brand_label), text(swatch, R.id.color_collection_label)));
        assertEquals("LRV: 85", text(swatch, R.id.color_lrv_label)); // L* 94: Y = (110 / 116)^3 = 0.853

        tapMenu(R.id.action_save);
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Saving with no customer shows a toast and keeps the dialog open, so the fields can still
        // be filled.
        click(dialog.getButton(BUTTON_POSITIVE));
        assertEquals(s(R.string.save_empty_customer), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        field(dialog, R.id.customer_field).setText("Mrs Tremblay");
        // The room button opens a popup, and its first item fills the room field with Bathroom.
        click(dialog.findViewById(R.id.room_button));
        pickPopupItem(0);
        assertEquals("Bathroom", field(dialog, R.id.room_field).getText().toString());
        // A complete save closes the dialog and stores one customer with one swatch in that room.
        click(dialog.getButton(BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("Mrs Tremblay"), helper().getCustomerNames());
        assertEquals(Collections.singletonList("DLX1001-1"), numbers("Mrs Tremblay", "Bathroom"));
        // the next save offers the saved customer in its popup
        tapMenu(R.id.action_save);
        dialog = (AlertDialog) latestDialog();
        field(dialog, R.id.customer_field).setText("");
        // With the customer field emptied, the customer button's popup lists the name saved above.
        click(dialog.findViewById(R.id.customer_button));
        pickPopupItem(0);
        assertEquals("Mrs Tremblay", field(dialog, R.id.customer_field).getText().toString());
        dialog.dismiss();

        // Sharing one colour sends a text line plus an image served through the app's FileProvider
        // authority. JobScreens clears that provider's cached paths before each test.
        tapMenu(R.id.action_share);
        Intent share = startedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Dulux Colour System: Morning Frost - DLX1001-1"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dalsatra.duluxcanada.fileprovider", image.getScheme() + "://" + image.getAuthority());

        // The visualizer link carries the colour's number as its colorslist parameter.
        click(shown(R.id.button_visualizer));
        Intent visualize = startedIntent();
        assertEquals(Intent.ACTION_VIEW, visualize.getAction());
        assertEquals(s(R.string.url_visualizer) + "?colorslist=DLX1001-1", visualize.getDataString());
        // The scheme button replaces the detail with the palette browser for this colour.
        click(shown(R.id.button_scheme));
        assertTrue(current() instanceof PaletteBrowserFragment);

        // the phone turned with a save open: the rebuilt dialog, with no colour behind it, closes
        tapMenu(R.id.action_save);
        rotate();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("save_dialog"));
    }

    @Test
    public void schemesShowOnePagePerTypeWithHelpSaveShareAndColourDetail() {
        // The scheme browser has one page per scheme type, eight in all, each titled by its type.
        tapRow(openLibrary(), 0);
        click(shown(R.id.button_scheme));
        ViewPager pager = shown(R.id.palette_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        assertEquals(Arrays.asList(s(R.string.palette_dulux_monochromatic), s(R.string.palette_dulux_dramatic),
                s(R.string.palette_dulux_harmony), s(R.string.palette_dulux_neutral_complement),
                s(R.string.palette_dulux_neutral_split), s(R.string.palette_dulux_triadic),
                s(R.string.palette_dulux_complementary), s(R.string.palette_dulux_split_complementary)), titles);

        // The help dialog's title follows the page in view: first the opening page, then the
        // second after the pager moves to position 1.
        tapMenu(R.id.action_help);
        assertEquals(titles.get(0), text(latestDialog().getWindow().getDecorView(), R.id.palette_help_title));
        latestDialog().dismiss();
        pager.setCurrentItem(1);
        tapMenu(R.id.action_help);
        assertEquals(titles.get(1), text(latestDialog().getWindow().getDecorView(), R.id.palette_help_title));
        latestDialog().dismiss();

        // the dramatic page: the base colour, then the page's colours
        tapMenu(R.id.action_save);
        AlertDialog dialog = (AlertDialog) latestDialog();
        field(dialog, R.id.customer_field).setText("Mr Roy");
        field(dialog, R.id.room_field).setText("Den");
        click(dialog.getButton(BUTTON_POSITIVE));
        // The dramatic page saves three numbers: DLX1001-1 as the base, then DLX1005-7 and
        // DLX1002-7, which the page lists as Ochre Earth and Midnight Sail.
        assertEquals(Arrays.asList("DLX1001-1", "DLX1005-7", "DLX1002-7"), numbers("Mr Roy", "Den"));

        // Sharing a page uses ACTION_SEND_MULTIPLE, attaches one image per colour (three here) and
        // names each colour in the text.
        tapMenu(R.id.action_share);
        Intent share = startedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Morning Frost") && text.contains("Ochre Earth") && text.contains("Midnight Sail"));

        // Reads page 1's match list through the adapter's instantiateItem. Tapping its second row
        // then opens Midnight Sail's detail.
        ListView page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView()
                .findViewById(R.id.palette_match_list);
        assertEquals(Arrays.asList("Ochre Earth", "Midnight Sail"), names(page));
        tapRow(page, 1);
        assertEquals("Midnight Sail", detailName());
    }

    @Test
    public void aMasterPaletteColourCrossReferencesToTheNearestColourSystemMatches() {
        // Bay Blue is in the older collection, so its detail offers the change-brand button, which
        // opens the cross reference.
        ListView list = openLibrary();
        drawer(R.id.nav_old_database);
        tapRow(list, names(list).indexOf("Bay Blue"));
        assertEquals(View.VISIBLE, shown(R.id.button_change_brand).getVisibility());
        click(shown(R.id.button_change_brand));
        assertTrue(current() instanceof CrossReferenceFragment);
        assertEquals("Bay Blue", text(current().getView(), R.id.color_name_label));
        ListView matches = shown(R.id.scan_match_list);
        // Only one library colour, DLX1002-4, falls in the great band for Bay Blue, and the header
        // titles that band.
        assertEquals(Collections.singletonList("DLX1002-4"), rows(matches, R.id.color_id_label));
        assertEquals(s(R.string.title_great_matches), text(current().getView(), R.id.match_title));

        // Opening a match shows its detail with a second swatch naming the source colour, and the
        // change-brand button is hidden there.
        tapRow(matches, 0);
        assertEquals("Cornflower Field", detailName());
        View source = shown(R.id.scan_swatch);
        assertEquals(View.VISIBLE, source.getVisibility());
        assertEquals("Bay Blue MP-103", text(source, R.id.color_name_label) + " " + text(source, R.id.color_id_label));
        assertEquals(View.GONE, shown(R.id.button_change_brand).getVisibility());

        // only a good match (delta E 2.3): the list opens with the great/good warning above it
        drawer(R.id.nav_paint_library);
        // Canyon Clay has only a good match. Adapter position 0 is therefore the warning row, and
        // the match sits at position 1.
        tapRow(list, names(list).indexOf("Canyon Clay"));
        click(shown(R.id.button_change_brand));
        matches = shown(R.id.scan_match_list);
        assertEquals(Collections.singletonList("Cedar Bark Trail"), names(matches));
        assertEquals(context().getString(R.string.good_match_warning, s(R.string.title_great_matches),
                s(R.string.title_good_matches)), text(matches.getAdapter().getView(0, null, matches), R.id.info_hint));
        // scrolled past the warning, the title names the band of the first match in view
        matches.setSelection(1);
        // Measuring and laying the list out 10 pixels high lets setSelection(1) take effect.
        // Position 1 is then the first visible row, and the title follows that row's band.
        matches.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        matches.layout(0, 0, 1080, 10);
        assertEquals(1, matches.getFirstVisiblePosition());
        assertEquals(s(R.string.title_good_matches), text(current().getView(), R.id.match_title));
        // Position 1, not 0, because the warning row sits above the match.
        tapRow(matches, 1);
        assertEquals("Cedar Bark Trail", detailName());
        assertEquals("Canyon Clay", text(shown(R.id.scan_swatch), R.id.color_name_label));
    }
}
