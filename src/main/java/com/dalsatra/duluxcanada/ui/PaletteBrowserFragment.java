/*
 * Shows one chosen paint as a colored swatch with its labels, above a pager of palette pages built
 * from it. The action bar offers save, share and help for the palette on the current page.
 * setPalette must supply the full list and the chosen paint first; onStart then tries all eight
 * palette types and keeps only the pages that have items. The instance is retained across activity
 * recreation, so rootView, pagerAdapter and pagerPosition carry over. onPause stores the pager
 * position and onResume reattaches the adapter and restores it. Save and share both use
 * collectPalettes on the current page. A one-time tutorial overlay is controlled by the
 * "palette_tutorial" preference.
 */
package com.dalsatra.duluxcanada.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.adapter.ColorPagerAdapter;
import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.util.AnalyticsEvents;
import com.dalsatra.duluxcanada.util.Paint2;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.util.ArrayList;
import java.util.Locale;

public class PaletteBrowserFragment extends Fragment {

    /**
     * rootView is inflated once; initViews runs only on the first onCreateView.
     */
    private View rootView, swatchView;
    private TextView nameLabel, idLabel, brandLabel, collectionLabel;
    private ImageView logoView;
    private ViewPager palettePager;
    private ArrayList<Paint2> libraries;
    /**
     * The base paint; onViewCreated and onStart dereference it, so setPalette must have set it.
     */
    private Paint2 library;
    /**
     * Created in initViews and empty until onStart adds pages.
     */
    private ColorPagerAdapter pagerAdapter;
    /**
     * Kept so a second overlay is not built while one is showing.
     */
    private ShowcaseView showcase;
    private Context context;
    private FragmentActivity activity;
    private SharedPreferences prefs;
    private FirebaseAnalytics analytics;
    /**
     * False for "master palette" collections; it hides both the save and the share items.
     */
    private Boolean canSave = true;
    private int pagerPosition = 0;

    private void initViews() {

        swatchView = rootView.findViewById(R.id.base_swatch);
        nameLabel = rootView.findViewById(R.id.color_name_label);
        idLabel = rootView.findViewById(R.id.color_id_label);
        brandLabel = rootView.findViewById(R.id.color_brand_label);
        collectionLabel = rootView.findViewById(R.id.color_collection_label);
        logoView = rootView.findViewById(R.id.nix_logo_view);
        palettePager = rootView.findViewById(R.id.palette_pager);
        // Uses the child fragment manager, so the pages are children of this fragment.
        pagerAdapter = new ColorPagerAdapter(getChildFragmentManager());

        // Stylize palette pager tabs
        PagerTabStrip pagerTabStrip = palettePager.findViewById(R.id.palette_pager_title);
        pagerTabStrip.setDrawFullUnderline(false);
        pagerTabStrip.setTextColor(Color.BLACK);
        pagerTabStrip.setTabIndicatorColor(ContextCompat.getColor(context, R.color.colorAccent));

        // Makes each tab title bold while keeping its current typeface.
        for (int i = 0; i < pagerTabStrip.getChildCount(); ++i) {
            View nextChild = pagerTabStrip.getChildAt(i);
            if (nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                Typeface old = textViewToConvert.getTypeface();
                textViewToConvert.setTypeface(old, Typeface.BOLD);
            }
        }
    }

    private SaveDialog.SaveListener saveListener = new SaveDialog.SaveListener() {

        @Override
        public void onConfirmed(DialogFragment dialog) {
            // Save all swatches
            for (Paint2 swatch : collectPalettes((PalettePageFragment) pagerAdapter.getItem(palettePager.getCurrentItem()))) {
                SaveDialog saveDialog = (SaveDialog) dialog;
                // All swatches get the same dialog values.
                swatch.customerName = saveDialog.customerField.getText().toString();
                swatch.roomName = saveDialog.roomField.getText().toString();
                swatch.note = saveDialog.noteField.getText().toString();

                // Each swatch is inserted and logged on its own, so a type 3 page with 4 items
                // gives 5 rows and 5 events.
                ColorDatabaseHelper.getInstance(context).insertSwatch(swatch);
                AnalyticsEvents.logPaintColorSaved(context, analytics, swatch);
            }

            // Shown once after the loop, whatever the number of swatches.
            Toast.makeText(context, context.getString(R.string.save_completed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
        }
    };

    private void showTutorial() {
        // Only build the tutorial if it isn't already showing
        if (showcase == null || !showcase.isShowing()) {

            // Stop if activity hasn't been loaded
            if (activity == null || !isAdded()) {
                return;
            }

            try {
                ShowcaseView.Builder showcaseBuilder = new ShowcaseView.Builder(activity);
                showcaseBuilder.setTarget(new ViewTarget(R.id.palette_pager_title, activity));
                showcaseBuilder.setContentTitle(context.getString(R.string.tutorial_palette_title));
                showcaseBuilder.setContentText(context.getString(R.string.tutorial_palette_message));
                showcaseBuilder.setStyle(R.style.CustomShowcaseTheme);
                showcase = showcaseBuilder.build();
            } catch (Exception e) {
                Log.e(PaletteBrowserFragment.class.getSimpleName(),
                        "Error initializing ShowcaseViewForPalettes()");
            }
        }

        // Reached after any build attempt, even a failed one, so the tutorial is marked seen after
        // one try; only the early return skips it.
        prefs.edit().putBoolean("palette_tutorial", false).apply();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Kept here and restored in onResume(), because the pager is given its adapter again there.
        pagerPosition = palettePager.getCurrentItem();
    }

    @Override
    public void onResume() {
        super.onResume();

        // init action bar
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(context.getString(R.string.title_color_schemes));
        }

        // The options menu is enabled here on every resume.
        setHasOptionsMenu(true);

        // Restore previous pager position and adapter
        palettePager.setAdapter(pagerAdapter);
        // Set after setAdapter, because the position refers to the adapter's pages.
        palettePager.setCurrentItem(pagerPosition);

        // Read saved preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the tutorial shows on first use.
        boolean showTutorial = prefs.getBoolean("palette_tutorial", true);

        // Show tutorial if first-time use
        if (showTutorial) {
            showTutorial();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check if palette pager needs to be built
        if (pagerAdapter.getCount() == 0) {

            // For every palette type
            for (int i = 0; i < 8; i++) {

                // Create a palette page for every palette type
                PalettePageFragment palettePage = new PalettePageFragment();
                // Each page gets the full list, the base paint's number and its type; loadItems
                // and applyPalette then run in that order.
                palettePage.configure(context, libraries, library.number, i);
                palettePage.loadItems();
                palettePage.applyPalette(context, i);

                // Add only pages with values.
                if (!palettePage.items.isEmpty()) {
                    pagerAdapter.addFragment(palettePage);
                }
            }
        }
    }

    private void showPaletteHelp(int paletteType) {

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogStyle);
        View helpView = View.inflate(context, R.layout.dialog_palette_help, null);
        builder.setView(helpView);

        TextView titleText = helpView.findViewById(R.id.palette_help_title);
        TextView helpText = helpView.findViewById(R.id.palette_help_text);
        ImageView iconImage = helpView.findViewById(R.id.palette_help_image);

        // A type outside 0 to 7 leaves the layout's default content. Types 3 and 6 share one icon,
        // and so do types 4 and 7.
        switch (paletteType) {
            case 0:
                titleText.setText(context.getString(R.string.palette_dulux_monochromatic));
                helpText.setText(context.getString(R.string.palette_dulux_monochromatic_help));
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_monochromatic));
                break;

            case 1:
                titleText.setText(context.getString(R.string.palette_dulux_dramatic));
                helpText.setText(context.getString(R.string.palette_dulux_dramatic_help));
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_dramatic));
                break;

            case 2:
                titleText.setText(context.getString(R.string.palette_dulux_harmony));
                helpText.setText(context.getString(R.string.palette_dulux_harmony_help));
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_analogous));
                break;
            case 3:
                titleText.setText(context.getString(R.string.palette_dulux_neutral_complement));
                helpText.setText(context.getString(R.string.palette_dulux_neutral_complement_help));
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_complementary));
                break;
            case 4:
                titleText.setText(context.getString(R.string.palette_dulux_neutral_split));
                helpText.setText(context.getString(R.string.palette_dulux_neutral_split_help));
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_split_complementary));
                break;
            case 5:
                titleText.setText(context.getString(R.string.palette_dulux_triadic));
                helpText.setText(context.getString(R.string.palette_dulux_triadic_help));
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_triadic));
                break;
            case 6:
                titleText.setText(context.getString(R.string.palette_dulux_complementary));
                helpText.setText(context.getString(R.string.palette_dulux_complementary_help));
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_complementary));
                break;
            case 7:
                titleText.setText(context.getString(R.string.palette_dulux_split_complementary));
                helpText.setText(context.getString(R.string.palette_dulux_split_complementary_help));
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_split_complementary));
                break;

        }

        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields survive activity recreation; onAttach refreshes context and activity each time.
        setRetainInstance(true);

        // Uses the activity set in onAttach, which runs before onCreate.
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Init views if first load
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_palette_browser, container, false);
            initViews();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set libraries background
        short[] rgb = ColorCodec.xyzToRgb(ColorCodec.labToXyz(library.labValues, ColorCodecKeys.SPEC100), ColorCodecKeys.SPEC100);
        GradientDrawable swatchColor = new GradientDrawable();
        swatchColor.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        swatchView.setBackground(swatchColor);

        // determine text color
        int contrastColor = SwatchShare.pickContrastColor(Color.rgb(rgb[0], rgb[1], rgb[2]));

        nameLabel.setText(library.getName());
        idLabel.setText(library.number);
        brandLabel.setText(library.brand);
        collectionLabel.setText(library.getCollection());

        nameLabel.setTextColor(contrastColor);
        idLabel.setTextColor(contrastColor);
        brandLabel.setTextColor(contrastColor);
        collectionLabel.setTextColor(contrastColor);
        logoView.setColorFilter(contrastColor);

        // Only the name, id and logo are made visible here; the brand and collection labels keep
        // their layout visibility.
        nameLabel.setVisibility(View.VISIBLE);
        idLabel.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_palette_browser_action_items, menu);

        // Set save button click listener
        MenuItem saveItem = menu.findItem(R.id.action_save);
        saveItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Save and share are both hidden when canSave is false.
        saveItem.setVisible(canSave);
        saveItem.setOnMenuItemClickListener(clicked -> {
            SaveDialog saveDialog = new SaveDialog();
            saveDialog.setListener(saveListener);
            saveDialog.show(activity.getSupportFragmentManager(), "save_dialog");

            return true;
        });

        // Set share button click listener
        MenuItem shareItem = menu.findItem(R.id.action_share);
        shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        shareItem.setVisible(canSave);
        shareItem.setOnMenuItemClickListener(clicked -> {
            // Shares the same list that save would store for the current page.
            SwatchShare.shareSwatches(context, collectPalettes((PalettePageFragment) pagerAdapter.getItem(palettePager.getCurrentItem())));
            return true;
        });

        // Set help button click listener
        MenuItem helpButton = menu.findItem(R.id.action_help);
        helpButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        helpButton.setOnMenuItemClickListener(clicked -> {
            // Passes the page's own paletteType, not the pager index.
            showPaletteHelp(((PalettePageFragment) pagerAdapter.getItem(palettePager.getCurrentItem())).paletteType);
            return true;
        });
    }

    private ArrayList<Paint2> collectPalettes(PalettePageFragment page) {
        ArrayList<Paint2> colors = new ArrayList<>();

        // Pages of type 0 leave out the base color
        if (page.paletteType != 0) {

            // Add the root color of the palette
            colors.add(library);
        }

        // Add palette colors to the list
        colors.addAll(page.items);

        return colors;
    }

    /**
     * Must be called before the view is created and before onStart() runs, since both read library. The
     * collection must not be null.
     */
    public void setPalette(ArrayList<Paint2> allLibraries, Paint2 selectedLibrary) {
        libraries = allLibraries;
        library = selectedLibrary;
        // Lowercased with Locale.CANADA before matching, so a collection such as "Master Palette
        // Deep" sets canSave to false.
        canSave = !library.collection.toLowerCase(Locale.CANADA).contains("master palette");
    }
}
