/*
 * Runs the splash screen through a first launch and then a later one. On the first launch, the
 * questionnaire dialog's positive button stays disabled until a popup item has been picked for
 * each of its three image buttons. The negative button then starts MainActivity, finishes the
 * splash and stores false under "first_launch". A second splash built afterwards sees that stored
 * value and starts MainActivity at once.
 */
package com.dalsatra.duluxcanada;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void firstStartAsksTheQuestionnaireThenLaterStartsGoStraightToTheMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the work queued on the main looper before the test looks for the dialog.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        Button participate = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(participate.isEnabled());

        pick(dialog, R.id.customer_button);
        pick(dialog, R.id.room_button);
        // Picking two of the three buttons is not enough; the third pick is what enables the
        // button.
        assertFalse("two of three picked", participate.isEnabled());
        pick(dialog, R.id.note_button);
        assertTrue(participate.isEnabled());

        // Declining the questionnaire still moves on to MainActivity and clears the first-launch
        // flag.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("first_launch", true));

        // Nothing resets the preferences between the two builds, so this splash reads the false
        // value stored above.
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the button's popup and takes its first item.
     */
    private void pick(AlertDialog dialog, int buttonId) {
        ImageButton button = dialog.findViewById(buttonId);
        click(button);
        pickPopupItem(0);
    }
}
