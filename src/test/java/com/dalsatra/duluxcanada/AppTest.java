/*
 * Shared steps for screen tests run under Robolectric. startMain() commits the preference flags,
 * builds MainActivity and waits for the import. The other helpers act as a user would and then
 * idle the main looper, so the result is ready to assert. controller and activity are the state
 * the helpers share: rotate() replaces activity, and dropHelper() resets the helper after every
 * test.
 */
package com.dalsatra.duluxcanada;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app the way a person does after the first start (past the questionnaire) and waits
 * for the bundled colour data to be imported. The helper singleton outlives a test's application,
 * so it is dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity startMain() {
        // commit() writes synchronously, so the flags are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("first_launch", false).putBoolean("menu_tutorial", false)
                .putBoolean("share_tutorial", false).putBoolean("palette_tutorial", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForImport();
        return activity;
    }

    protected void waitForImport() {
        ColorDatabaseHelper helper = ColorDatabaseHelper.getInstance(context());
        long end = System.currentTimeMillis() + 20000;
        // The do-while idles at least once even when no import is running. sleep() always returns
        // true, so it only adds a 20 ms pause, and only while importing and before the 20 second
        // limit; reaching the limit ends the wait silently.
        do {
            shadowOf(getMainLooper()).idle();
        } while (helper.importing && System.currentTimeMillis() < end && sleep());
        shadowOf(getMainLooper()).idle();
    }

    protected static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that sleep() can sit inside a loop condition.
            throw new RuntimeException(e);
        }
        return true;
    }

    /** The phone turned: the activity is rebuilt from its saved state. */
    protected void rotate() {
        // recreate() hands back a new instance; fragments or views fetched before this call belong
        // to the old one.
        activity = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
    }

    /** The URIs the content resolver was told had changed, oldest first. */
    protected List<Uri> notifiedUris() {
        return shadowOf(context().getContentResolver()).getNotifiedUris().stream()
                .map(change -> change.uri).collect(Collectors.toList());
    }

    /** Picks a drawer item as a tap would. */
    protected void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        // Calls the activity's listener directly, so the drawer need not be open.
        activity.onNavigationItemSelected(item);
        shadowOf(getMainLooper()).idle();
    }

    /** The fragment shown in the content container. */
    protected Fragment current() {
        // Returns null when no visible fragment sits in contentContainer, for example before a
        // transaction has run.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.isVisible() && fragment.getId() == R.id.contentContainer)
                return fragment;
        return null;
    }

    protected void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        List<Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // The newest dialog shown, which may since have been dismissed.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Taps an entry of the popup menu shown last, as a finger on its list would. */
    protected static void pickPopupItem(int position) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        // position serves both as the adapter position and as the child index, so it matches only
        // while the list shows its first rows.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    private static android.widget.ListView findList(View view) {
        // Searches depth first; the first ListView in child order wins, or null when there is
        // none.
        if (view instanceof android.widget.ListView)
            return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    @After
    public void dropHelper() throws Exception {
        // The field is looked up by name, so renaming it makes this throw NoSuchFieldException.
        // Clearing it lets the next test's getInstance build a helper for that test's own
        // application.
        Field instance = ColorDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ColorDatabaseHelper helper = (ColorDatabaseHelper) instance.get(null);
        if (helper != null)
            helper.close();
        instance.set(null, null);
    }
}
