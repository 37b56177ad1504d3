/*
 * Checks the saved-swatch browser, which has three levels: customers, then a customer's rooms,
 * then a room's colours. Each test stores its swatches directly through ColorDatabaseHelper before
 * opening the screen from the drawer. Tapping a row moves one level down. A long press opens a
 * popup whose items are chosen by index. The tests compare the shown rows with the database after
 * each action, and also check the share and visualizer intents, the change notifications and a
 * rotation while a rename is open.
 */
package com.dalsatra.duluxcanada;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.ui.ColorDetailFragment;
import com.dalsatra.duluxcanada.ui.SwatchBrowserFragment;
import com.dalsatra.duluxcanada.util.ContentUris2;
import com.dalsatra.duluxcanada.util.Paint2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

public class SwatchJobsTest extends JobScreens {

    /**
     * Set by each test before save is called; also used to read the database after UI actions.
     */
    private ColorDatabaseHelper helper;

    /** Saves Alice's kitchen (two colours) and den and Bob's hall, then opens the saved swatches. */
    private void openSwatches() {
        startMain();
        helper = ColorDatabaseHelper.getInstance(context());
        save("Alice", "Kitchen", "DLX1001-1");
        save("Alice", "Kitchen", "DLX1002-4");
        save("Alice", "Den", "DLX1003-3");
        save("Bob", "Hall", "DLX1004-4");
        // The screen opens only after all four saves, so its first list already holds both
        // customers.
        drawer(R.id.nav_swatches);
    }

    private void save(String customer, String room, String number) {
        // The library colour looks up the name; only customer and room are set before it is stored
        // as a swatch.
        Paint2 paint = helper.findLibraryColor(number);
        paint.customerName = customer;
        paint.roomName = room;
        helper.insertSwatch(paint);
    }

    private ListView list() {
        return shown(R.id.swatch_browser_list);
    }

    private List<String> entries() {
        return rows(list(), R.id.saved_entry_title);
    }

    /**
     * On customer and room rows, popup item 0 renames and item 1 deletes; on a room's colour rows,
     * item 0 removes the swatch.
     */
    private void pressAndPick(int row, int popupItem) {
        longPressRow(list(), row);
        pickPopupItem(popupItem);
    }

    /** Renames through the rename dialog: an empty name is refused first and the dialog stays. */
    private void rename(int row, String newName) {
        pressAndPick(row, 0);
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText name = dialog.findViewById(R.id.name_field);
        name.setText("");
        click(dialog.getButton(BUTTON_POSITIVE));
        assertEquals(context().getString(R.string.save_empty_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Only the second click, with a name that is not empty, closes the dialog.
        name.setText(newName);
        click(dialog.getButton(BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savedSwatchesListCustomersRoomsAndColoursToShareVisualizeAndOpen() {
        openSwatches();
        assertEquals(Arrays.asList("Alice", "Bob"), entries());
        tapRow(list(), 0);
        // Rooms come out as Den before Kitchen although Kitchen was saved first.
        assertEquals(Arrays.asList("Den", "Kitchen"), entries());
        tapRow(list(), 1);
        // Row 1 is Kitchen; its colours keep save order, DLX1001-1 (Morning Frost) before
        // DLX1002-4 (Cornflower Field).
        assertEquals(Arrays.asList("Morning Frost", "Cornflower Field"), names(list()));

        tapMenu(R.id.action_share);
        Intent share = startedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // One stream for each of the room's two colours.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Alice") && text.contains("Kitchen")
                && text.contains("Morning Frost - DLX1001-1") && text.contains("Cornflower Field - DLX1002-4"));

        click(shown(R.id.button_visualizer));
        Intent visualize = startedIntent();
        assertEquals(Intent.ACTION_VIEW, visualize.getAction());
        // The colour numbers are joined with commas in list order after the visualizer address.
        assertEquals(context().getString(R.string.url_visualizer) + "?colorslist=DLX1001-1,DLX1002-4",
                visualize.getDataString());

        tapRow(list(), 1);
        assertTrue(current() instanceof ColorDetailFragment);
        assertEquals("Cornflower Field", text(shown(R.id.library_swatch), R.id.color_name_label));
        // On a swatch opened from the saved list, Save is hidden and Share is still shown.
        assertFalse(menuItem(R.id.action_save).isVisible());
        assertTrue(menuItem(R.id.action_share).isVisible());
    }

    @Test
    public void observersOfTheSavedSwatchesHearOfSavesAndEdits() {
        startMain();
        helper = ColorDatabaseHelper.getInstance(context());
        save("Alice", "Kitchen", "DLX1001-1");
        // Counts how many change notifications were sent for the swatches address; one insert
        // gives one.
        assertEquals(1, Collections.frequency(notifiedUris(), ContentUris2.swatchesUri));
        ContentValues room = new ContentValues();
        room.put("room_name", "Pantry");
        // Changes the room name through the content resolver rather than the helper; exactly one
        // row matches "Kitchen".
        assertEquals(1, context().getContentResolver().update(ContentUris2.swatchesUri, room, "room_name = ?", new String[]{"Kitchen"}));
        assertEquals(2, Collections.frequency(notifiedUris(), ContentUris2.swatchesUri));
        assertEquals(Collections.singletonList("Pantry"), helper.getRoomNames("Alice"));
    }

    @Test
    public void longPressRenamesAndDeletesCustomersRoomsAndSwatches() {
        openSwatches();
        // Row 1 is the second customer; its room Hall moves to the new name.
        rename(1, "Robert");
        assertEquals(Arrays.asList("Alice", "Robert"), entries());
        assertEquals(Collections.singletonList("Hall"), helper.getRoomNames("Robert"));
        // Deleting the renamed customer leaves only the first one, on screen and in the database.
        pressAndPick(1, 1);
        assertEquals(Collections.singletonList("Alice"), entries());
        assertEquals(Collections.singletonList("Alice"), helper.getCustomerNames());

        tapRow(list(), 0);
        // the phone turned with a rename open: the rebuilt dialog, with no screen behind it, closes
        pressAndPick(0, 0);
        // After rotation no fragment is found under the dialog's tag.
        rotate();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rename_dialog"));
        drawer(R.id.nav_swatches);
        // After the drawer reopens the screen, row 0 opens the first customer's rooms again.
        tapRow(list(), 0);
        rename(0, "Study");
        // Den was renamed to Study, and the rooms re-sort to Kitchen, Study.
        assertEquals(Arrays.asList("Kitchen", "Study"), entries());
        assertEquals(1, helper.getRoomSwatches("Alice", "Study").size());

        tapRow(list(), 0);
        // Removes Morning Frost, row 0 of Kitchen's colours.
        pressAndPick(0, 0);
        assertEquals(Collections.singletonList("Cornflower Field"), names(list()));
        assertEquals(1, helper.getRoomSwatches("Alice", "Kitchen").size());

        // back on the rooms, deleting the last room returns to the (now empty) customers list
        activity.onBackPressed();
        pressAndPick(1, 1);
        assertEquals(Collections.singletonList("Kitchen"), entries());
        // Deleting Kitchen, the last room, also removes the customer, so no customer names remain.
        pressAndPick(0, 1);
        assertTrue(helper.getCustomerNames().isEmpty());
        assertTrue(current() instanceof SwatchBrowserFragment);
        assertTrue("the tab's root, no up arrow", activity.drawerToggle.isDrawerIndicatorEnabled());
        // With nothing saved, the info container is shown at the tab's root.
        assertEquals(View.VISIBLE, shown(R.id.info_container).getVisibility());
    }
}
