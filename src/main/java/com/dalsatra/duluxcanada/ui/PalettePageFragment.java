package com.dalsatra.duluxcanada.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.adapter.ColorCellAdapter;
import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.util.Paint2;

import java.util.ArrayList;

/**
 * The UI element for each paint palette page.
 */
public class PalettePageFragment extends Fragment {
    /**
     * Name of the parent activity. Used for logging.
     */
    private static String activityName;
    /**
     * The Firebase analytics.
     */
    private FirebaseAnalytics analytics;
    /**
     * The parent activity.
     */
    private FragmentActivity activity;
    /**
     * The current context.
     */
    private Context context;

    /**
     * Builds a fresh adapter over items each time it runs, so loadItems must have run first or the
     * list shows the empty initial list.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter = new ColorCellAdapter(context, R.layout.library_browser_cell, items, false);
        matchList.setAdapter(adapter);
        matchList.setOnItemClickListener((parent, view, position, id) -> {
            // This tags the Paint2 instance held in items, so it keeps the tag after the callback
            // returns. For example, key "dulux_triadic" gives "palette_dulux_triadic".
            Paint2 paint = items.get(position);
            paint.colorSource = "palette_" + paletteKey;
            // listener is set only in onAttach(Context), which must have run before any click.
            listener.onPaletteSelected(paint);
        });
    }

    /**
     * Callback method for palette page.
     */
    public interface PalettePageListener {
        /**
         * The parent Activity will implement this method to respond to a palette selection.
         *
         * @param paint the Paint selected
         */
        void onPaletteSelected(Paint2 paint);
    }

    /**
     * The host must be a FragmentActivity that also implements PalettePageListener. Either failed
     * cast is rethrown as a ClassCastException with a clearer message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }

        // This makes sure that the container activity has implemented
        // the callback. If not, it throws an exception
        try {
            listener = (PalettePageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PalettePageListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activityName is static, so every page shares the value set by the most recently created
        // one. This needs activity from onAttach(Context), or it throws NullPointerException.
        activityName = activity.getClass().getSimpleName();

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Fills the page with matches.
     */
    void loadItems() {
        // Reads colorNumber and paletteType, so configure must be called first. applyPalette runs
        // afterwards so paletteKey is set before the screen name or a click tag uses it.
        items = ColorDatabaseHelper.getInstance(context).getSchemeColors(colorNumber, paletteType);
        applyPalette(context, paletteType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_palette_page, container, false);
        matchList = view.findViewById(R.id.palette_match_list);
        // With no dividers, the cells sit flush against each other.
        matchList.setDividerHeight(0);
        matchList.setDivider(null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // paletteKey comes from applyPalette. If loadItems has not run, the key is null and the
        // screen name reads "Palette Page null".
        super.onViewCreated(view, savedInstanceState);
        // Set current screen for Firebase analytics
        analytics.setCurrentScreen(activity, "Palette Page " + paletteKey, activityName);
    }

    /**
     * The type of palette.
     */
    public int paletteType;
    /**
     * The user-readable title of the palette.
     */
    public String paletteTitle = "";
    /**
     * The palette key. Used for logging.
     */
    private String paletteKey;
    /**
     * The palette's ListView.
     */
    private ListView matchList;

    /**
     * The items to be added.
     */
    public ArrayList<Paint2> items = new ArrayList<>();
    /**
     * The item adapter.
     */
    private ColorCellAdapter adapter;
    /**
     * Number of the colour the palettes are built from.
     */
    private String colorNumber;

    /**
     * The parent activity callback instance.
     */
    PalettePageListener listener;

    /**
     * Configure the palette page.
     *
     * @param context        the current context
     * @param startingColors the initial color list (not used)
     * @param colorNumber    the colour the palettes are built from
     * @param paletteType    the palette type
     */
    void configure(Context context,ArrayList<Paint2> startingColors, String colorNumber,int paletteType) {
        // This only stores values; loading happens in loadItems. The context passed here replaces
        // the one kept from onAttach(Context).
        this.context = context;
        this.colorNumber = colorNumber;
        this.paletteType = paletteType;
    }

    /**
     * Provides palette-specific metadata.
     *
     * @param context Context to fetch resources
     * @param id      the palette ID
     */
    void applyPalette(Context context, int id) {
        // Ids 0 to 7 each map to a title and key, e.g. 5 gives "dulux_triadic". Any other id gives
        // an empty title and key, so the screen name becomes "Palette Page " and the click tag
        // "palette_".
        switch (id) {
            case 0:
                paletteTitle = context.getString(R.string.palette_dulux_monochromatic);
                paletteKey = "dulux_monochromatic";
                break;
            case 1:
                paletteTitle = context.getString(R.string.palette_dulux_dramatic);
                paletteKey = "dulux_dramatic";
                break;
            case 2:
                paletteTitle = context.getString(R.string.palette_dulux_harmony);
                paletteKey = "dulux_harmony";
                break;
            case 3:
                paletteTitle = context.getString(R.string.palette_dulux_neutral_complement);
                paletteKey = "dulux_neutral_complement";
                break;
            case 4:
                paletteTitle = context.getString(R.string.palette_dulux_neutral_split);
                paletteKey = "dulux_neutral_split";
                break;
            case 5:
                paletteTitle = context.getString(R.string.palette_dulux_triadic);
                paletteKey = "dulux_triadic";
                break;
            case 6:
                paletteTitle = context.getString(R.string.palette_dulux_complementary);
                paletteKey = "dulux_complementary";
                break;
            case 7:
                paletteTitle = context.getString(R.string.palette_dulux_split_complementary);
                paletteKey = "dulux_split_complementary";
                break;
            default:
                paletteTitle = "";
                paletteKey = "";
        }
    }
}
