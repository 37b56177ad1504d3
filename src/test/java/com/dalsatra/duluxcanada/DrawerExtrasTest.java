/*
 * Checks the drawer items beside navigation: the haptic toggle and the tutorial reset, the help,
 * about, regulatory and disclaimer entries, the debug switch on the version item, and the
 * companion app entry. Each test starts MainActivity through startMain() and picks items with
 * drawer(). It then reads the result from preferences, toasts, the menu icon, the current fragment
 * or startedIntent().
 */
package com.dalsatra.duluxcanada;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.dalsatra.duluxcanada.ui.DisclaimersFragment;
import com.dalsatra.duluxcanada.ui.RegulatoryFragment;
import com.dalsatra.duluxcanada.ui.ScanFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerExtrasTest extends JobScreens {

    @Test
    public void hapticItemFlipsTheSettingAndItsIconAndTutorialsStartOver() {
        startMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        ScanFragment scan = (ScanFragment) current();
        drawer(R.id.nav_haptic);
        // Each read uses the default opposite to the expected value, so a missing key fails the
        // assert instead of passing by default.
        assertFalse(prefs.getBoolean("haptic", true));
        assertFalse(scan.hapticEnabled);
        assertEquals(context().getString(R.string.haptic_disabled), ShadowToast.getTextOfLatestToast());
        // Icons are compared by the resource id each drawable was created from.
        assertEquals(R.drawable.ic_check_box_outline_blank_white_24dp, iconOf(R.id.nav_haptic));
        drawer(R.id.nav_haptic);
        assertTrue(prefs.getBoolean("haptic", false));
        assertEquals(R.drawable.ic_check_box_white_24dp, iconOf(R.id.nav_haptic));

        drawer(R.id.nav_tutorials);
        // The flag name is the assert message, so a failure names the tutorial that was not reset.
        for (String flag : new String[]{"menu_tutorial", "swatch_tutorial", "purchase_tutorial", "share_tutorial", "palette_tutorial"})
            assertTrue(flag, prefs.getBoolean(flag, false));
    }

    @Test
    public void informationItemsOpenTheirPagesAndScreens() {
        startMain();
        drawer(R.id.nav_help);
        assertEquals("https://colorvendor.example/faq/", startedIntent().getDataString());
        drawer(R.id.nav_about_dulux);
        assertEquals(context().getString(R.string.url_about_dulux), startedIntent().getDataString());
        // These two items replace the content fragment instead of starting an intent.
        drawer(R.id.nav_regulatory_information);
        assertTrue(current() instanceof RegulatoryFragment);
        drawer(R.id.nav_disclaimers);
        assertTrue(current() instanceof DisclaimersFragment);
        assertEquals(context().getString(R.string.title_disclaimers), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void elevenTapsOnTheVersionTurnDebugModeOn() {
        startMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // Ten taps leave debug mode off; only the eleventh turns it on, and the ScanFragment on
        // screen sees the change.
        for (int tap = 0; tap < 10; tap++)
            drawer(R.id.nav_app_version);
        assertFalse(prefs.getBoolean("debug_mode", false));
        drawer(R.id.nav_app_version);
        assertTrue(prefs.getBoolean("debug_mode", false));
        assertTrue(((ScanFragment) current()).debugMode);
    }

    @Test
    public void companionItemOpensTheCompanionAppOrElseItsStorePage() {
        startMain();
        drawer(R.id.nav_digital_values);
        // With the package not installed, the item falls back to a store link.
        assertEquals("market://details?id=com.dalsatra.nixdigital", startedIntent().getDataString());

        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.dalsatra.nixdigital";
        shadowOf(context().getPackageManager()).installPackage(companion);
        // The launcher ResolveInfo lets a launch intent for the package resolve, so the same item
        // now opens that package's activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(companion.packageName);
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(launch, launcherInfo(companion.packageName));
        drawer(R.id.nav_digital_values);
        assertEquals(companion.packageName, startedIntent().getComponent().getPackageName());
    }

    private static android.content.pm.ResolveInfo launcherInfo(String packageName) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The activity name is not asserted; only the package of the started component is checked.
        info.activityInfo.name = packageName + ".MainActivity";
        return info;
    }

    private int iconOf(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Reads the resource id recorded on the icon's Robolectric shadow.
        return shadowOf(nav.getMenu().findItem(itemId).getIcon()).getCreatedFromResId();
    }
}
