/*
 * Hosts the app's screens in a three-tab fragment navigator (scan, swatches, library) and answers
 * every fragment callback by pushing a detail, cross-reference, palette, brand or swatch screen
 * onto the current tab. The color lists those screens use are loaded from ColorDatabaseHelper on
 * each resume, or when a running import finishes, and are pushed into the open scan and library
 * fragments. Those two fragments are reached by the tags they report through setDeviceFragmentTag
 * and setLibraryFragmentTag, so lookups reach them only after that has happened. The navigation
 * drawer switches tabs, picks the database, toggles haptics and debug mode, and shows device
 * details and links.
 */
package com.dalsatra.duluxcanada;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ncapdevi.fragnav.FragNavController;
import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.ui.BrowserMarker;
import com.dalsatra.duluxcanada.ui.ColorDetailFragment;
import com.dalsatra.duluxcanada.ui.CrossReferenceFragment;
import com.dalsatra.duluxcanada.ui.DisclaimersFragment;
import com.dalsatra.duluxcanada.ui.LibraryBrowserFragment;
import com.dalsatra.duluxcanada.ui.PaintBrandBrowserFragment;
import com.dalsatra.duluxcanada.ui.PaletteBrowserFragment;
import com.dalsatra.duluxcanada.ui.PalettePageFragment;
import com.dalsatra.duluxcanada.ui.RegulatoryFragment;
import com.dalsatra.duluxcanada.ui.ScanFragment;
import com.dalsatra.duluxcanada.ui.SwatchBrowserFragment;
import com.dalsatra.duluxcanada.util.Paint2;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements
        FragNavController.TransactionListener, FragNavController.RootFragmentListener,
        CrossReferenceFragment.CrossReferenceListener,
        ColorDetailFragment.ColorDetailListener,
        LibraryBrowserFragment.LibraryBrowserListener,
        PaintBrandBrowserFragment.PaintBrandBrowserListener,
        ScanFragment.ScanFragmentListener,
        SwatchBrowserFragment.SwatchBrowserListener,
        PalettePageFragment.PalettePageListener,
        NavigationView.OnNavigationItemSelectedListener,
        BrowserMarker {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The color handed to the cross-reference screen by changeBrand.
     */
    private Paint2 selectedColor;
    /**
     * The palette browser most recently built by openScheme.
     */
    PaletteBrowserFragment browsingFragment;
    /**
     * Loaded by reloadColorLists from the collection chosen by useNewDatabase; it feeds the
     * library browser, the scan matches when no brand is picked, and palettes opened in scanning
     * or library mode.
     */
    ArrayList<Paint2> browsingColors;
    /**
     * Loaded with the new collection whatever useNewDatabase says, and used by the cross-reference
     * screen and by palettes opened in cross-reference mode.
     */
    ArrayList<Paint2> crossReferenceColors;
    /**
     * Set by the two database items in the drawer and read by reloadColorLists.
     */
    public boolean useNewDatabase = true;
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;
    private FragNavController fragmentNavigator;
    private SharedPreferences preferences;
    /**
     * Tracks whether the up-arrow click listener is installed, so repeated transactions do not
     * install it again.
     */
    private boolean backArrowShown = false;
    /**
     * Reported by the scan fragment; every lookup of the scan screen goes through this tag.
     */
    private String deviceFragmentTag;
    /**
     * Reported by the library browser and used by reloadColorLists and requestLibraries.
     */
    private String libraryFragmentTag;
    // The brand picked from the scan screen's menu; null scans against the browsed collection
    private String scanBrand;
    /**
     * Counts taps on the version item in the drawer; any other drawer item resets it through the
     * end of onNavigationItemSelected.
     */
    private int debugTapCount = 0;

    /**
     * Swaps the toolbar navigation icon between the drawer indicator and an up arrow, turning the
     * drawer indicator off before showing home-as-up so that the arrow appears.
     */
    private void updateBackArrow(boolean show) {
        if (show) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (!backArrowShown) {
                // The arrow goes through onBackPressed, so it follows the same drawer, pop and tab
                // rules as the system back key.
                drawerToggle.setToolbarNavigationClickListener(view -> onBackPressed());
                backArrowShown = true;
            }
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // Removing the listener when returning to the drawer indicator lets the toggle open
            // the drawer again.
            drawerToggle.setToolbarNavigationClickListener(null);
            backArrowShown = false;
        }
    }

    /**
     * Puts the installed version name into the title string; if the package lookup fails, an empty
     * string takes its place.
     */
    private String getAppVersionTitle() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            pInfo = null;
            e.printStackTrace();
        }
        return getString(R.string.title_app_version, pInfo != null ? pInfo.versionName : "");
    }

    // Populate the library browser and cross-reference lists, and notify open fragments of changes
    private void reloadColorLists() {
        ColorDatabaseHelper helper = ColorDatabaseHelper.getInstance(MainActivity.this);
        // The browsing list follows the chosen database, while the cross-reference list on the
        // next line always reads the new collection.
        browsingColors = helper.getCollectionColors(useNewDatabase);
        crossReferenceColors = helper.getCollectionColors(true);

        try {
            // Notify the scan fragment if it's currently on the stack
            ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
            if (scanFragment != null)
                scanFragment.setColorMatches(scanBrand != null ? helper.getBrandColors(scanBrand) : browsingColors);
        } catch (Exception e) {
            // No harm if we can't find the fragment
        }

        try {
            // Notify the library browser fragment if it's currently on the stack
            LibraryBrowserFragment libraryFragment = (LibraryBrowserFragment) getSupportFragmentManager().findFragmentByTag(libraryFragmentTag);
            if (libraryFragment != null)
                libraryFragment.setLibraries(browsingColors);
        } catch (Exception e) {
            // No harm if we can't find the fragment
        }

    }

    /**
     * Disconnects only when a scan fragment is found, is not already disconnected and holds a
     * device.
     */
    private void disconnectDevice() {
        ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
        if (scanFragment != null && scanFragment.scanState != ScanFragment.ScanState.disconnected
                && scanFragment.device != null)
                scanFragment.device.disconnect();
    }

    /**
     * Asks for the location permission before super.onCreate; the answer arrives in
     * onRequestPermissionsResult under request code 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Request the coarse location permission, needed for scanning on Android 6.0 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Populate the toolbar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Load the brand names
        ColorDatabaseHelper colorDatabaseHelper = ColorDatabaseHelper.getInstance(getApplicationContext());
        colorDatabaseHelper.getBrandNames();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        FirebaseAnalytics.getInstance(this);

        // Build the fragment navigator
        FragNavController.Builder fragmentNavigatorBuilder = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.contentContainer);
        fragmentNavigatorBuilder.transactionListener(this);
        // getRootFragment(int) below provides root fragments only for indices 0 to 2 and throws for
        // any other index.
        fragmentNavigatorBuilder.rootFragmentListener(this, 3);

        fragmentNavigator = fragmentNavigatorBuilder.build();

        // Set up dynamic menu items
        Menu menu = navigationView.getMenu();
        // Tab 0 is the scan screen, so its drawer item starts checked.
        menu.findItem(R.id.nav_scan_color).setChecked(true);
        menu.findItem(R.id.nav_app_version).setTitle(getAppVersionTitle());

        // Haptics count as enabled until the preference is first written.
        updateHapticIcon(preferences.getBoolean("haptic", true));

        // Prepare a dialog for displaying while database is importing
        databaseProgressDialog = new ProgressDialog(MainActivity.this);
        databaseProgressDialog.setMessage(getString(R.string.status_database_updating));
        databaseProgressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change such as rotation keeps the cache; it is cleared only when the
        // activity is really being destroyed.
        if (isChangingConfigurations())
            return;
        // Delete the cached files
        deleteRecursively(this.getCacheDir());
    }
    /**
     * Deletes depth first, removing children before their directory because a directory must be
     * empty to be deleted; the result reports only whether the top directory was removed, and
     * failures on children are ignored.
     */
    private boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            // listFiles returns null on an I/O error, in which case only the final delete of the
            // directory itself is attempted.
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory())
                        deleteRecursively(child);
                    else
                        child.delete();
                }
            }
        }
        return dir.delete();
    }

    // Check the location permission result and show a toast if our coarse location
    // access is denied, since scanning without it is impossible
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request code 1 matches the request made in onCreate.
        if (requestCode == 1) {
            // An empty result, as from an interrupted request, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Coarse location permission granted");
            } else {
                Log.e(TAG, "Can't access location permission, scan will be impossible");
                Toast.makeText(MainActivity.this, getResources().getText(R.string.permission_error), Toast.LENGTH_LONG).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Re-installs the import listener on every resume, so a finishing import both dismisses the
     * dialog and reloads the lists; with no import running, the lists are reloaded at once, which
     * refreshes them each time the activity returns to the front.
     */
    @Override
    public void onResume() {

        super.onResume();

        ColorDatabaseHelper helper = ColorDatabaseHelper.getInstance(this);
        helper.setImportListener(() -> {
            // Dismiss the progress dialog
            databaseProgressDialog.dismiss();
            // Populate the lists
            reloadColorLists();
        });

        if (helper.importing)
            // Show the progress dialog
            databaseProgressDialog.show();
        else
            // Populate the lists
            reloadColorLists();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    // Show the details of a scanned color match
    @Override
    public void onColorMatchSelected(Paint2 color) {
        ColorDetailFragment colorDetailFragment = new ColorDetailFragment();
        // Set the scan mode to scanning and set properties
        colorDetailFragment.scanMode = SwatchShare.ScanMode.scanning;
        colorDetailFragment.setColor(color);
        colorDetailFragment.setHasScan(false);
        // Display the color detail fragment
        fragmentNavigator.pushFragment(colorDetailFragment);
    }

    // Open generic URL/. Pop-up error with toast if URL fails
    private void openUrl(String url) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(url));
        try {
            startActivity(browser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, getString(R.string.web_browser_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Index 0 builds the scan screen, 1 the swatch browser and 2 the library browser, matching the
     * drawer items in onNavigationItemSelected and onTabTransaction.
     */
    @Override
    public Fragment getRootFragment(int index) {
        switch (index) {
            case 0:
                return ScanFragment.newInstance(0);
            case 1:
                return SwatchBrowserFragment.newInstance(0);
            case 2:
                return LibraryBrowserFragment.newInstance(0);
            default:
                throw new IllegalStateException("Need to send an index that we know");
        }
    }

    /**
     * Keeps the drawer's checked item in step with the active tab; an index outside 0 to 2 leaves
     * the checks unchanged.
     */
    @Override
    public void onTabTransaction(Fragment fragment, int index) {

        // Update the navigation drawer to reflect the current page
        Menu menu = navigationView.getMenu();
        switch (index) {
            case 0:
                menu.findItem(R.id.nav_scan_color).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.nav_swatches).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.nav_paint_library).setChecked(true);
                break;
        }

        // These screens are popped as soon as they are reported, right after they are shown.
        if (fragment instanceof DisclaimersFragment || fragment instanceof RegulatoryFragment)
            // Go back once for the disclaimers and regulatory screens
            fragmentNavigator.popFragment();

        // Update the up arrow visibility based on conditions
        if (fragmentNavigator != null)
            updateBackArrow(!fragmentNavigator.isRootFragment());
    }

    /**
     * After any push or pop, the up arrow shows whenever the current tab is deeper than its root.
     */
    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {

        // Update the up arrow visibility based on conditions
        updateBackArrow(!fragmentNavigator.isRootFragment());
    }

    // Remember the tag of the library browser fragment
    @Override
    public void setLibraryFragmentTag(String tag) {
        libraryFragmentTag = tag;
    }

    // Show the details of a library color
    @Override
    public void onLibrarySelected(Paint2 libraryColor) {
        ColorDetailFragment colorDetailFragment = new ColorDetailFragment();
        colorDetailFragment.scanMode = SwatchShare.ScanMode.browsingLibrary;
        colorDetailFragment.setColor(libraryColor);
        fragmentNavigator.pushFragment(colorDetailFragment);
    }

    @Override
    public void changeBrand(Paint2 crossColor) {
        selectedColor = crossColor;

        CrossReferenceFragment crossReferenceFragment = new CrossReferenceFragment();
        crossReferenceFragment.setReference(selectedColor, crossReferenceColors);
        fragmentNavigator.pushFragment(crossReferenceFragment);
    }

    // Show the details of a cross-referenced color
    @Override
    public void onMatchSelected(Paint2 color, Paint2 match) {
        ColorDetailFragment colorDetailFragment = new ColorDetailFragment();
        colorDetailFragment.scanMode = SwatchShare.ScanMode.crossReference;
        colorDetailFragment.setColor(match);
        colorDetailFragment.setHasScan(false);
        colorDetailFragment.setCompareColor(color);
        colorDetailFragment.setCanChangeBrand(false);
        fragmentNavigator.pushFragment(colorDetailFragment);
    }

    @Override
    public void onListEmpty() {
        fragmentNavigator.clearStack();
    }

    // Update the device section of the navigation drawer
    @Override
    public void onScanUpdated() {

        // The tag comes from setDeviceFragmentTag. Without a scan fragment there is no device state
        // to show.
        ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
        if (scanFragment == null)
            return;

        try {

            // Update the scan device view submenu
            if (scanFragment.scanState == ScanFragment.ScanState.connected) {
                Menu menu = navigationView.getMenu();
                menu.findItem(R.id.device_info_section).setVisible(true);

                String batteryLabel = getString(R.string.device_battery_level, scanFragment.batteryLevel);
                MenuItem batteryMenuItem = menu.findItem(R.id.nav_battery);
                batteryMenuItem.setTitle(batteryLabel);

                if (scanFragment.batteryLevel < 20)
                    batteryMenuItem.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_battery_alert_black_24dp));
                else {
                    Bitmap batteryBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_battery_full_black_24dp);
                    batteryMenuItem.setIcon(new BitmapDrawable(getResources(), SwatchShare.applyFadeMask(scanFragment.batteryLevel, batteryBitmap)));
                }
            } else if (scanFragment.scanState == ScanFragment.ScanState.disconnected) {
                Menu menu = navigationView.getMenu();
                menu.findItem(R.id.device_info_section).setVisible(false);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // Open the palette browser for a color
    @Override
    public void openScheme(Paint2 scheme, SwatchShare.ScanMode mode) {
        // Configure the fragment based on scan mode
        browsingFragment = new PaletteBrowserFragment();
        switch (mode) {
            // The default label sits on the scanning case, so unlisted modes fall into it.
            default:
            case scanning:
                // Populate with scan matches
                browsingFragment.setPalette(browsingColors, scheme);
                break;
            case browsingLibrary:
                // Populate with library browsing results
                browsingFragment.setPalette(browsingColors, scheme);
                break;
            case crossReference:
                // Populate with cross-references
                browsingFragment.setPalette(crossReferenceColors, scheme);
                break;
        }

        fragmentNavigator.pushFragment(browsingFragment);
    }

    // Open a link in the browser
    @Override
    public void shareText(String text) {
        openUrl(text);
    }

    // Show the details of a color
    @Override
    public void onPaletteSelected(Paint2 color) {
        ColorDetailFragment colorDetailFragment = new ColorDetailFragment();
        colorDetailFragment.setColor(color);
        fragmentNavigator.pushFragment(colorDetailFragment);
    }


    @Override
    public void onSavedColorSelected(Paint2 color) {
        color.colorSource = "saved_color";
        ColorDetailFragment colorDetailFragment = new ColorDetailFragment();
        colorDetailFragment.setColor(color);
        colorDetailFragment.setCanSave(false);
        fragmentNavigator.pushFragment(colorDetailFragment);
    }


    // Display the brand selector
    @Override
    public void onLibrarySelected() {
        PaintBrandBrowserFragment paintBrandBrowserFragment = new PaintBrandBrowserFragment();
        paintBrandBrowserFragment.browseMode = SwatchShare.ScanMode.scanning;
        fragmentNavigator.pushFragment(paintBrandBrowserFragment);
    }

    // Refresh the library browser with the current colors
    @Override
    public void requestLibraries() {
        LibraryBrowserFragment libraryFragment = (LibraryBrowserFragment) getSupportFragmentManager().findFragmentByTag(libraryFragmentTag);
        if (libraryFragment != null)
            libraryFragment.setLibraries(browsingColors);
    }

    // Open the swatch browser for the selected customer
    @Override
    public void onCustomerSelected(String customers) {
        SwatchBrowserFragment swatchBrowserFragment = SwatchBrowserFragment.newInstance(1);
        swatchBrowserFragment.setCustomer(customers);
        fragmentNavigator.pushFragment(swatchBrowserFragment);
    }

    /**
     * Picks in any other mode are ignored. The picked brand stays in scanBrand, so
     * reloadColorLists keeps applying it until a database switch clears it.
     */
    @Override
    public void onBrandSelected(String brandId, SwatchShare.ScanMode mode) {
        // A brand picked for scanning becomes the scan screen's match list, and the app goes back there
        if (mode == SwatchShare.ScanMode.scanning) {
            scanBrand = brandId;
            ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
            if (scanFragment != null)
                scanFragment.setColorMatches(ColorDatabaseHelper.getInstance(this).getBrandColors(brandId));
            // Returns from the brand browser to the screen it was opened from.
            fragmentNavigator.popFragment();
        }
    }

    @Override
    public void onRoomSelected(String room, String library) {
        SwatchBrowserFragment swatchBrowserFragment = SwatchBrowserFragment.newInstance(2);
        swatchBrowserFragment.setSelection(room, library);
        fragmentNavigator.pushFragment(swatchBrowserFragment);
    }

    // Show the proper "enabled" icon next to the enabled database
    private void updateDatabaseIcons(Boolean useNewDatabase) {

        MenuItem newDatabase = navigationView.getMenu().findItem(R.id.nav_new_database);
        MenuItem oldDatabase = navigationView.getMenu().findItem(R.id.nav_old_database);
        if (useNewDatabase) {
            newDatabase.setIcon(R.drawable.ic_check_box_white_24dp);
            oldDatabase.setIcon(R.drawable.ic_check_box_outline_blank_white_24dp);
        } else {
            newDatabase.setIcon(R.drawable.ic_check_box_outline_blank_white_24dp);
            oldDatabase.setIcon(R.drawable.ic_check_box_white_24dp);
        }
    }

    private void updateHapticIcon(Boolean hapticEnabled) {

        MenuItem hapticIcon = navigationView.getMenu().findItem(R.id.nav_haptic);
        if (hapticEnabled)
            hapticIcon.setIcon(R.drawable.ic_check_box_white_24dp);
        else
            hapticIcon.setIcon(R.drawable.ic_check_box_outline_blank_white_24dp);
    }

    // Handle navigation drawer selections.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.nav_scan_color) {
            fragmentNavigator.switchTab(0);
            fragmentNavigator.clearStack();
        } else if (id == R.id.nav_swatches) {
            fragmentNavigator.switchTab(1);
            fragmentNavigator.clearStack();
        } else if (id == R.id.nav_paint_library) {
            fragmentNavigator.switchTab(2);
            fragmentNavigator.clearStack();
        } else if (id == R.id.nav_old_database) {
            // Only the browsing list changes, and the scan screen matches against it again in
            // place of a picked brand. Open fragments are refreshed through reloadColorLists.
            useNewDatabase = false;
            scanBrand = null;
            updateDatabaseIcons(useNewDatabase);
            reloadColorLists();
        } else if (id == R.id.nav_new_database) {
            useNewDatabase = true;
            scanBrand = null;
            updateDatabaseIcons(useNewDatabase);
            reloadColorLists();
        } else if (id == R.id.nav_haptic) {
            // Flips the stored value, where an unset value counts as enabled, and also updates the
            // live scan fragment so the change applies without reopening it.
            if (preferences.getBoolean("haptic", true)) {
                preferences.edit().putBoolean("haptic", false).apply();

                ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
                if (scanFragment != null)
                    scanFragment.hapticEnabled = false;

                Toast.makeText(MainActivity.this, getResources().getText(R.string.haptic_disabled), Toast.LENGTH_SHORT).show();
                updateHapticIcon(false);

            } else {
                preferences.edit().putBoolean("haptic", true).apply();

                ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
                if (scanFragment != null)
                    scanFragment.hapticEnabled = true;

                Toast.makeText(MainActivity.this, getResources().getText(R.string.haptic_enabled), Toast.LENGTH_SHORT).show();
                updateHapticIcon(true);
            }
        } else if (id == R.id.nav_device_id) {
            ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
            // Device details are shown only while a device is connected.
            if (scanFragment != null && scanFragment.scanState == ScanFragment.ScanState.connected) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                View dialogLayout = View.inflate(this, R.layout.dialog_device_id, null);
                dialogBuilder.setView(dialogLayout);

                TextView deviceName = dialogLayout.findViewById(R.id.device_name_label);
                TextView hardwareVersion = dialogLayout.findViewById(R.id.device_hardware_label);
                TextView firmwareVersion = dialogLayout.findViewById(R.id.device_firmware_label);
                TextView serialNumber = dialogLayout.findViewById(R.id.device_serial_label);

                deviceName.setText(scanFragment.deviceId);
                hardwareVersion.setText(scanFragment.deviceModel);
                firmwareVersion.setText(scanFragment.firmwareVersion);
                serialNumber.setText(scanFragment.serialNumber);

                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();

            }
        } else if (id == R.id.nav_disconnect) {
            ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
            if (scanFragment != null)
                scanFragment.device.disconnect();

            // Clear the saved device address and name
            SharedPreferences.Editor editor = preferences.edit();
            // Blank strings stand for no remembered device.
            editor.putString("device_address", "");
            editor.putString("device_name", "");
            editor.apply();
        } else if (id == R.id.nav_tutorials) {
            // Reset all tutorial flags so the tutorials are shown again
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("menu_tutorial", true);
            editor.putBoolean("swatch_tutorial", true);
            editor.putBoolean("purchase_tutorial", true);
            editor.putBoolean("share_tutorial", true);
            editor.putBoolean("palette_tutorial", true);
            editor.apply();

            Toast.makeText(MainActivity.this, getResources().getText(R.string.action_tutorials), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_help) {
            openUrl("https://colorvendor.example/faq/");
        } else if (id == R.id.nav_about_dulux) {
            openUrl(getString(R.string.url_about_dulux));
        } else if (id == R.id.nav_about_us) {
            openUrl("https://colorvendor.example/about/");
        } else if (id == R.id.nav_regulatory_information) {
            fragmentNavigator.pushFragment(new RegulatoryFragment());
        } else if (id == R.id.nav_disclaimers) {
            fragmentNavigator.pushFragment(new DisclaimersFragment());
        } else if (id == R.id.nav_app_version) {

            // Don't try to re-enable debug if it's already enabled
            if (preferences.getBoolean("debug_mode", false)) {
                debugTapCount = 0;
                return true;
            }
            // The count is compared before it is incremented, so taps one to ten see 0 to 9 and
            // the eleventh sees 10 and enables debug mode.
            if (debugTapCount++ > 9) {
                preferences.edit().putBoolean("debug_mode", true).apply();

                ScanFragment scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(deviceFragmentTag);
                if (scanFragment != null)
                    scanFragment.debugMode = true;

                Toast.makeText(MainActivity.this, "Debug mode enabled", Toast.LENGTH_SHORT).show();
                debugTapCount = 0;
            }
            // Returning here skips closing the drawer and resetting the count at the end, so taps
            // keep adding up while the drawer stays open.
            return true;
        } else if (id == R.id.nav_digital_values) {
            // Package of the companion app
            String toolboxPackageName = "com.dalsatra.nixdigital";

            // Launch the companion app or its store page
            PackageManager pm = getPackageManager();
            try {
                // A null launch intent means the companion package cannot be launched, and it is
                // sent to the same store fallback as a missing package.
                Intent i = pm.getLaunchIntentForPackage(toolboxPackageName);
                if (i == null)
                    throw new PackageManager.NameNotFoundException();

                // Disconnect this app's scanning device before launching the other app
                disconnectDevice();

                startActivity(i);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Companion app not found");
                try {
                    // The store-app link is tried first, and the web store page is used when no
                    // app handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + toolboxPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + toolboxPackageName)));
                }
            }
        }

        // Close the drawer after handling the selection
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        debugTapCount = 0;
        return true;
    }

    @Override
    public void setDeviceFragmentTag(String tag) {
        this.deviceFragmentTag = tag;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The order matters. An open drawer is closed first. Otherwise popFragment() is called while
        // isRootFragment() is false. Once it holds, any index other than 0 switches to index 0, and
        // only at index 0 does back leave the activity.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (!fragmentNavigator.isRootFragment())
            fragmentNavigator.popFragment();
        else {
            if (fragmentNavigator.getCurrentStackIndex() != 0)
                fragmentNavigator.switchTab(0);
            else
                super.onBackPressed();
        }

    }

    /**
     * Built in onCreate and reused for every import that runs while the activity is showing.
     */
    private ProgressDialog databaseProgressDialog;
}
