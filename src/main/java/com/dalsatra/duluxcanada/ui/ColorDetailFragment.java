/*
 * Fills a paint detail screen from state pushed in through setters before the fragment is shown.
 * setColor must be called before the fragment resumes: it sets the notes and the master-palette
 * flag, and from that flag the visualize and change-brand flags, which onCreate, initViews and
 * onResume read later. onCreateView inflates and wires the layout only once, while onResume
 * rebinds the library swatch, notes, scanned swatch and compare swatch each time the screen
 * resumes and may start a two-step tutorial chain. Buttons and menu actions forward to the host's
 * ColorDetailListener, to SwatchShare and analytics, or to the swatch database through a
 * SaveDialog.
 */
package com.dalsatra.duluxcanada.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.util.AnalyticsEvents;
import com.dalsatra.duluxcanada.util.Paint2;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Detail screen for one paint. It shows a library swatch with name, number, brand, collection and
 * LRV, optional scanned and compared swatches, notes, and visualizer, scheme and
 * brand-change buttons. The host activity must implement ColorDetailListener.
 */
public class ColorDetailFragment extends Fragment {

    /**
     * Callbacks on the host activity; onAttach casts the activity to this interface, so the
     * scheme, visualizer and change-brand buttons all end up in the activity.
     */
    public interface ColorDetailListener {
        void openScheme(Paint2 color, SwatchShare.ScanMode scanMode);
        void shareText(String text);
        void changeBrand(Paint2 color);
    }

    /**
     * Static, so every instance shares the last value written in onCreate, the simple class name
     * of the attaching context.
     */
    private static String screenName;

    // Contexts
    private Context context;
    FragmentActivity activity;
    ColorDetailListener listener;

    // Layout Elements
    private Button visualizerButton, schemeButton, changeBrandButton;
    private TextView libraryNameLabel, libraryIdLabel, libraryBrandLabel, libraryCollectionLabel, libraryLrvLabel;
    private TextView scanNameLabel, scanIdLabel, scanBrandLabel, scanCollectionLabel;
    private View librarySwatch, scanSwatch;
    private ImageView libraryLogo;
    private LinearLayout notesLayout;
    private LinearLayout notesValues;
    private Paint2 color, compareColor;
    /**
     * Lab values of the scanned surface, taken from the color in setColor and copied onto the
     * swatch when it is saved.
     */
    private double[] scannedLab;
    /**
     * Note strings from the color, each inflated as one row in onResume.
     */
    private ArrayList<String> notes;

    /**
     * Defaults before setColor runs: visualize on, change brand off; setColor overwrites both from
     * the master-palette check.
     */
    private Boolean canVisualize = true;
    private Boolean canSave = true;
    private Boolean canChangeBrand = false;
    private Boolean hasScan = false;
    private Boolean isMasterPalette = false;
    /**
     * Passed unchanged to openScheme when the scheme button is pressed.
     */
    public SwatchShare.ScanMode scanMode = SwatchShare.ScanMode.scanning;

    // view
    private View rootView;

    // Tutorial
    private ShowcaseView schemeShowcase;
    private ShowcaseView menuShowcase;
    private SharedPreferences preferences;

    // Firebase Analytics
    private FirebaseAnalytics analytics;

    /**
     * Saves the shown paint with the customer, room and note typed into the dialog. The fields are
     * written onto the same Paint2 object this fragment displays, so they remain on it after
     * saving.
     */
    private class SaveDialogListener implements SaveDialog.SaveListener {
        @Override
        public void onConfirmed(androidx.fragment.app.DialogFragment dialog) {
            final Paint2 swatchInfo = ColorDetailFragment.this.color;
            // The cast holds because this listener is only handed to the SaveDialog created in
            // onCreateOptionsMenu.
            SaveDialog castedDialog = (SaveDialog) dialog;
            swatchInfo.customerName = castedDialog.customerField.getText().toString();
            swatchInfo.roomName = castedDialog.roomField.getText().toString();
            swatchInfo.note = castedDialog.noteField.getText().toString();

            // A null scannedLab leaves whatever scanLabValues the color already had.
            if (ColorDetailFragment.this.scannedLab != null) {
                swatchInfo.scanLabValues = ColorDetailFragment.this.scannedLab;
            }
            // insertSwatch receives the fully populated color, with scan values if any were
            // stored.
            ColorDatabaseHelper.getInstance(context).insertSwatch(swatchInfo);

            AnalyticsEvents.logPaintColorSaved(context, analytics, swatchInfo);

            Toast.makeText(context, context.getString(R.string.save_completed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancelled(androidx.fragment.app.DialogFragment dialog) {

        }
    }

    /**
     * One listener instance is reused for every save dialog this fragment opens.
     */
    private SaveDialogListener saveListener = new SaveDialogListener();

    /**
     * Read only when the options menu is built, so a change takes effect on the next menu build.
     */
    public void setCanSave (Boolean canSave) {
        this.canSave = canSave;
    }
    /**
     * setColor overwrites this flag, so to force the change-brand button this must be called after
     * setColor and before the view is first created.
     */
    public void setCanChangeBrand (Boolean canChangeBrand) {
        this.canChangeBrand = canChangeBrand;
    }
    /**
     * Together with non-null scan values, decides in onResume whether the scanned-surface swatch
     * appears.
     */
    public void setHasScan (Boolean hasScan) {
        this.hasScan = hasScan;
    }
    public void setMasterPalette (Boolean isMasterPalette) { }
    /**
     * When non-null, onResume fills the scan swatch from this paint through bindScanSwatch.
     */
    public void setCompareColor (Paint2 compareColor) {
        this.compareColor = compareColor;
    }

    public void setColor (Paint2 color) {
        this.color = color;
        this.notes = color.getNoteList(false);
        // A case-insensitive substring test, so a collection such as "Classic Master Palette
        // Colors" counts; the collection must be non-null. Master-palette paints get the
        // change-brand button, lose the visualizer button and, through onCreate, the options menu.
        this.isMasterPalette = color.collection.toLowerCase(Locale.CANADA).contains("master palette");
        canChangeBrand = isMasterPalette;
        canVisualize = !isMasterPalette;
        // A color without scan values keeps the scanned Lab values from an earlier setColor.
        double[] lab = color.scanLabValues;
        if (lab != null)
            scannedLab = lab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field, so inflation and initViews run once per instance and
        // flags changed afterwards do not alter button visibility.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_color_detail, container, false);
            initViews();
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend " + "FragmentActivity");
        }
        try {
            // The cast fails with a message naming the activity when it does not implement
            // ColorDetailListener; every button handler relies on listener being set here.
            listener = (ColorDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ColorDetailListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is assigned in onAttach, which runs before onCreate.
        screenName = context.getClass().getSimpleName();

        analytics = FirebaseAnalytics.getInstance(activity);
        // Master-palette paints get no options menu, so neither save nor share is offered for
        // them.
        setHasOptionsMenu(!isMasterPalette);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // analytics is assigned in onCreate(Bundle), and this relies on that having run first.
        analytics.setCurrentScreen(activity, "Color Details", screenName);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_color_detail_action_items, menu);
        MenuItem saveMenuItem = menu.findItem(R.id.action_save);
        // Save stays in the menu but hidden when canSave is false; share is always visible.
        saveMenuItem.setVisible(canSave);
        saveMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        saveMenuItem.setOnMenuItemClickListener(item -> {
            // A fresh dialog is shown for each click under the tag "save_dialog"; the actual save
            // happens in SaveDialogListener.onConfirmed.
            SaveDialog saveDialog = new SaveDialog();
            saveDialog.setListener(saveListener);
            saveDialog.show(activity.getSupportFragmentManager(), "save_dialog");
            return true;
        });

        MenuItem menuItem = menu.findItem(R.id.action_share);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setOnMenuItemClickListener(item -> {
            // Shares the current color and logs the share with the same object.
            SwatchShare.shareSwatch(context, color);
            AnalyticsEvents.logPaintColorShared(analytics, color);
            return true;
        });

    }

    private void initViews() {
        visualizerButton = rootView.findViewById(R.id.button_visualizer);
        schemeButton = rootView.findViewById(R.id.button_scheme);
        changeBrandButton = rootView.findViewById(R.id.button_change_brand);
        librarySwatch = rootView.findViewById(R.id.library_swatch);
        scanSwatch = rootView.findViewById(R.id.scan_swatch);
        // Both swatch views contain children with the same ids, so each label is looked up inside
        // its own swatch rather than from the root.
        libraryNameLabel = librarySwatch.findViewById(R.id.color_name_label);
        libraryIdLabel = librarySwatch.findViewById(R.id.color_id_label);
        libraryBrandLabel = librarySwatch.findViewById(R.id.color_brand_label);
        libraryCollectionLabel = librarySwatch.findViewById(R.id.color_collection_label);
        libraryLogo = librarySwatch.findViewById(R.id.nix_logo_view);
        scanNameLabel = scanSwatch.findViewById(R.id.color_name_label);
        scanIdLabel = scanSwatch.findViewById(R.id.color_id_label);
        scanBrandLabel = scanSwatch.findViewById(R.id.color_brand_label);
        scanCollectionLabel = scanSwatch.findViewById(R.id.color_collection_label);
        libraryLrvLabel = librarySwatch.findViewById(R.id.color_lrv_label);
        notesLayout = rootView.findViewById(R.id.notes_layout);
        notesValues = rootView.findViewById(R.id.notes_values);

        // The visualizer link is built from a one-element list holding this paint's number.
        visualizerButton.setOnClickListener(v -> {
            ArrayList<String> numbers = new ArrayList<>();
            numbers.add(color.number);
            listener.shareText(SwatchShare.buildVisualizerUrl(context, numbers));
            AnalyticsEvents.logVisualizePaintSelected(analytics, numbers);
        });

        schemeButton.setOnClickListener(v -> {
            listener.openScheme(color, scanMode);
            AnalyticsEvents.logGeneratePaletteSelected(analytics, color);
        });

        changeBrandButton.setOnClickListener(v -> {
            listener.changeBrand(color);
            AnalyticsEvents.logCrossReferenceSelected(analytics, color);
        });

        // canVisualize is false for master-palette paints.
        if (canVisualize)
            visualizerButton.setVisibility(View.VISIBLE);
        else
            visualizerButton.setVisibility(View.GONE);

        // without the change brand button, align the other buttons to the bottom
        if (canChangeBrand)
            changeBrandButton.setVisibility(View.VISIBLE);
        else {
            changeBrandButton.setVisibility(View.GONE);
            // The casts assume both buttons sit directly in a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) schemeButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            schemeButton.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) visualizerButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            visualizerButton.setLayoutParams(params);
        }
    }

    /**
     * Paints the scan swatch from compareColor, so compareColor and its labValues must be
     * non-null. It replaces the background and brand text set earlier in onResume().
     */
    private void bindScanSwatch() {
        double[] scanLab = compareColor.labValues;
        short[] scanRGB = ColorCodec.xyzToRgb(ColorCodec.labToXyz(scanLab, ColorCodecKeys.REFERENCE_WHITE), ColorCodecKeys.REFERENCE_WHITE);
        int scanAndroidRGB = Color.rgb(scanRGB[0], scanRGB[1], scanRGB[2]);

        // The contrast color is chosen from the compare paint's own RGB, not from the scanned
        // surface.
        int scanContrastColor = SwatchShare.pickContrastColor(scanAndroidRGB);

        GradientDrawable scanSwatchColor = new GradientDrawable();
        scanSwatchColor.setColor(scanAndroidRGB);
        scanSwatch.setBackground(scanSwatchColor);

        scanNameLabel.setText(compareColor.getName());
        scanIdLabel.setText(compareColor.number);
        scanBrandLabel.setText(compareColor.brand);
        scanCollectionLabel.setText(compareColor.getCollection());

        scanNameLabel.setTextColor(scanContrastColor);
        scanIdLabel.setTextColor(scanContrastColor);
        scanBrandLabel.setTextColor(scanContrastColor);
        scanCollectionLabel.setTextColor(scanContrastColor);

        scanNameLabel.setVisibility(View.VISIBLE);
        scanIdLabel.setVisibility(View.VISIBLE);
        scanBrandLabel.setVisibility(View.VISIBLE);
        scanCollectionLabel.setVisibility(View.VISIBLE);

        scanSwatch.setVisibility(View.VISIBLE);

    }

    private void showSchemeTutorial() {
        if (schemeShowcase != null && schemeShowcase.isShowing()) {
            // don't reshow if already visible
            return;
        }
        // Returns when the fragment is detached, since the builder needs the activity.
        if (activity == null || !isAdded()) {
            return;
        }
        String title;
        String message;

        // The tutorial text mentions the visualizer only when that button is shown.
        if (canVisualize) {
            title = context.getString(R.string.tutorial_scheme_and_visualize_title);
            message = context.getString(R.string.tutorial_scheme_and_visualize_message);
        }
        else {
            title = context.getString(R.string.tutorial_scheme_title);
            message = context.getString(R.string.tutorial_scheme_message);
        }

        // The target is computed when the showcase asks for it: horizontally the centre of the
        // root view, vertically the middle of the scheme button in window coordinates; a 120-pixel
        // button whose top is at 900 gives y = 960.
        Target pointProvider = () -> {
            View button = schemeButton;

            int[] pos = new int[2];
            button.getLocationInWindow(pos);

            Point point = new Point();
            point.x = rootView.getWidth() / 2;
            point.y = pos[1] + button.getHeight() / 2;

            return point;
        };
        try {
            ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
            builder.setTarget(pointProvider);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setStyle(R.style.CustomShowcaseTheme);
            schemeShowcase = builder.build();
        }
        catch (Exception e) {
            // A failure to build the showcase is only logged.
            Log.e("ColorDetailFragment", "Error initializing ShowcaseViewForPurchase()");
        }
        // Written after the try block, so the flag is set to false whether or not the showcase was
        // built.
        preferences.edit().putBoolean("purchase_tutorial", false).apply();
    }

    /**
     * When this callback fires, the share tutorial is marked done and the scheme tutorial follows,
     * so the two run in sequence. It reads preferences, which onResume() assigns before showMenuTutorial.
     */
    private OnShowcaseEventListener showcaseListener = new OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            // Storing false here keeps onResume from starting the menu tutorial again.
            preferences.edit().putBoolean("share_tutorial", false).apply();
            showSchemeTutorial();
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

        }
    };

    private void showMenuTutorial() {
        if (menuShowcase != null && menuShowcase.isShowing()) {
            // don't reshow if already visible
            return;
        }
        if (activity == null || !isAdded()) {
            return;
        }

        // Points near the right end of the toolbar: x is the toolbar width minus half its height,
        // y the toolbar's vertical middle in the window; a 1080-wide, 168-high toolbar at top 63
        // gives (996, 147).
        Target pointProvider = () -> {
            View toolbar = activity.findViewById(R.id.toolbar);

            int[] pos = new int[2];
            toolbar.getLocationInWindow(pos);

            Point point = new Point();
            point.x = toolbar.getWidth() - (toolbar.getHeight() / 2);
            point.y = pos[1] + toolbar.getHeight() / 2;

            return point;
        };

        try {
            ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
            builder.setTarget(pointProvider);
            builder.setContentTitle(context.getString(R.string.tutorial_detail_menu_title));
            builder.setContentText(context.getString(R.string.tutorial_detail_menu_message));
            builder.setStyle(R.style.CustomShowcaseTheme);
            menuShowcase = builder.build();
            // Hiding this showcase fires showcaseListener, which chains into the scheme tutorial.
            menuShowcase.setOnShowcaseEventListener(showcaseListener);
        }
        catch (Exception e) {
            Log.e("ColorDetailFragment", "Error initializing ShowcaseViewForShare()");
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity compatActivity = ((AppCompatActivity) activity);

        ActionBar actionBar = compatActivity.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(context.getString(R.string.title_color_detail));

        // The same Lab to XYZ to RGB conversion the list cells use, so the library swatch matches
        // its row color.
        short[] rgb = ColorCodec.xyzToRgb(ColorCodec.labToXyz(color.labValues, ColorCodecKeys.REFERENCE_WHITE), ColorCodecKeys.REFERENCE_WHITE);
        int androidRGB = Color.rgb(rgb[0], rgb[1], rgb[2]);

        int contrastColor = SwatchShare.pickContrastColor(androidRGB);

        GradientDrawable swatchColor = new GradientDrawable();
        swatchColor.setColor(androidRGB);
        librarySwatch.setBackground(swatchColor);

        libraryNameLabel.setText(color.getName());
        libraryIdLabel.setText(color.number);
        libraryBrandLabel.setText(color.brand);
        libraryCollectionLabel.setText(color.getCollection());
        // %.0f rounds to a whole number, so a luminance of 57.6 shows as "LRV: 58".
        libraryLrvLabel.setText(String.format(Locale.CANADA, "LRV: %.0f", color.getLuminance()));

        libraryNameLabel.setTextColor(contrastColor);
        libraryIdLabel.setTextColor(contrastColor);
        libraryBrandLabel.setTextColor(contrastColor);
        libraryCollectionLabel.setTextColor(contrastColor);
        libraryLrvLabel.setTextColor(contrastColor);
        libraryLogo.setColorFilter(contrastColor);

        libraryNameLabel.setVisibility(View.VISIBLE);
        libraryIdLabel.setVisibility(View.VISIBLE);
        libraryLogo.setVisibility(View.VISIBLE);
        libraryLrvLabel.setVisibility(View.VISIBLE);

        // let the LRV label wrap its content
        RelativeLayout.LayoutParams lrvParams = (RelativeLayout.LayoutParams) libraryLrvLabel.getLayoutParams();
        // Height is set to wrap content in code, overriding the height the layout gave the label.
        lrvParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        libraryLrvLabel.setLayoutParams(lrvParams);

        // notesLayout
        notesLayout.removeAllViews();

        // The notes layout is emptied first, so repeated resumes do not stack copies; notesValues
        // is only made visible when at least one note exists and is not hidden here.
        for (String note : notes) {
            // Inflated without a parent, so full-width, wrapped-height layout params are supplied
            // explicitly on addView.
            TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.note_textview_layout, null);
            textView.setText(note);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            notesLayout.addView(textView, params);
            notesValues.setVisibility(View.VISIBLE);
        }

        // Assigned here, before either tutorial can run, since the tutorial methods and the
        // showcase listener all write through it.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as true, so the tutorial chain starts on each resume until the menu
        // showcase's hide callback stores false.
        boolean shareTutorialVisible = preferences.getBoolean("share_tutorial", true);
        if (shareTutorialVisible) {
            // if the share tutorial hasn't been completed, show it
            showMenuTutorial();
        }


        // The scanned-surface swatch needs both the hasScan flag and stored scan values.
        if (hasScan && scannedLab != null) {
            // Only the brand label is reused, to show the scanned-surface text; the other scan
            // labels keep whatever they held.
            short[] scanRGB = ColorCodec.xyzToRgb(ColorCodec.labToXyz(scannedLab, ColorCodecKeys.REFERENCE_WHITE), ColorCodecKeys.REFERENCE_WHITE);
            int scanAndroidRGB = Color.rgb(scanRGB[0], scanRGB[1], scanRGB[2]);

            GradientDrawable scanSwatchColor = new GradientDrawable();
            scanSwatchColor.setColor(scanAndroidRGB);
            scanSwatch.setBackground(scanSwatchColor);
            scanBrandLabel.setText(context.getString(R.string.scanned_surface));
            scanBrandLabel.setTextColor(SwatchShare.pickContrastColor(scanAndroidRGB));
            scanBrandLabel.setVisibility(View.VISIBLE);
            scanSwatch.setVisibility(View.VISIBLE);
        }
        // Runs after the scanned-surface block, so the compare paint's colors and text win when
        // both are present.
        if (compareColor != null){
            bindScanSwatch();
        }

    }
}
