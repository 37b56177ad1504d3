/*
 * Browses saved paint swatches in three levels: customer names, then the room names of one
 * customer, then the swatches saved in one room. The customer and room strings, set through
 * setCustomer or setSelection before the fragment resumes, pick the level; refreshList loads the
 * matching rows from ColorDatabaseHelper and swaps the adapter, action bar title and empty hint.
 * Taps go to the host activity through SwatchBrowserListener, while long presses open popup menus
 * that delete or rename through the database and then refresh. At the swatch level the share
 * action and visualizer button pass the loaded paints on.
 */
package com.dalsatra.duluxcanada.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.adapter.ColorCellAdapter;
import com.dalsatra.duluxcanada.adapter.SwatchRowAdapter;
import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.util.AnalyticsEvents;
import com.dalsatra.duluxcanada.util.Paint2;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.util.ArrayList;

public class SwatchBrowserFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the instance number.
     */
    private static final String ARGS_INSTANCE = "argsInstance";
    /**
     * Static, so shared by all instances; set in onCreate from the host's class name and sent with
     * the screen view in onViewCreated.
     */
    private static String screenName;
    SwatchBrowserListener listener;
    private ListView listView;
    private RelativeLayout infoContainer;
    private FragmentActivity activity;
    private Context context;
    private View rootView;
    private TextView infoHint;
    /**
     * Names shown at the customer and room levels; click handlers index into it by list position,
     * so it must match the adapter currently set.
     */
    private ArrayList<String> itemNames;
    /**
     * Swatches of the selected room; null until the swatch level is first loaded, and also the
     * source for sharing and the visualizer.
     */
    private ArrayList<Paint2> savedColors;
    /**
     * An empty string means no customer is chosen; together with room it decides the level in
     * refreshList and in both click handlers.
     */
    private String customer = "";
    private String room = "";
    private ColorDatabaseHelper database;
    private Button visualizerButton;
    private FirebaseAnalytics analytics;

    /**
     * Rename callback: isCustomer picks a customer rename, otherwise the room is renamed under the
     * current customer.
     */
    private RenameDialog.RenameListener renameListener = new RenameDialog.RenameListener() {
        @Override
        public void onConfirmed(DialogFragment dialogFragment, Boolean isCustomer) {
            RenameDialog dialog = (RenameDialog) dialogFragment;
            // currentName is whatever was passed to setCurrentName before the dialog was shown.
            String currentName = dialog.currentName;
            String newName = dialog.nameField.getText().toString();

            if (isCustomer) {
                database.renameCustomer(currentName, newName);
            } else {
                database.renameRoom(customer, currentName, newName);
            }

            // Reloads so the list shows the new name.
            refreshList();
        }

        @Override
        public void onCancelled(DialogFragment dialogFragment) {

        }
    };

    /**
     * Only the instance number is stored; customer and room start empty, so a fresh fragment opens
     * on the customer list unless a setter is called.
     */
    public static SwatchBrowserFragment newInstance(int instance) {
        Bundle args = new Bundle();
        args.putInt(ARGS_INSTANCE, instance);

        SwatchBrowserFragment fragment = new SwatchBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews() {
        listView = rootView.findViewById(R.id.swatch_browser_list);
        infoContainer = rootView.findViewById(R.id.info_container);
        infoHint = rootView.findViewById(R.id.info_hint);
        visualizerButton = rootView.findViewById(R.id.button_visualizer);

        // Builds the empty-state hint by inserting the scan-color title into the hint_no_saved
        // text.
        infoHint.setText(context.getString(R.string.hint_no_saved, context.getString(R.string.title_scan_color)));

        // This field serves the long-press and rename handlers; refreshList fetches its own
        // helper.
        database = ColorDatabaseHelper.getInstance(context);
    }

    // Shows customers, then the rooms of the selected customer, then the swatches of the selected room
    private void refreshList() {
        ColorDatabaseHelper database = ColorDatabaseHelper.getInstance(context);
        String title;
        // Example: customer "Smith" and room "" fall through to the room branch and list Smith's
        // rooms.
        if (customer.isEmpty()) {
            // The visualizer button is hidden whenever a name list is shown.
            updateVisualizer(false);

            itemNames = database.getCustomerNames();

            SwatchRowAdapter adapter = new SwatchRowAdapter(context, R.layout.swatch_browser_row, itemNames);
            listView.setAdapter(adapter);

            title = context.getString(R.string.title_select_customer);

            if (itemNames.isEmpty()) {
                // INVISIBLE keeps the list's place in the layout while the hint container is shown
                // over it.
                listView.setVisibility(View.INVISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);
            }
        } else if (room.isEmpty()) {
            updateVisualizer(false);

            itemNames = database.getRoomNames(customer);

            SwatchRowAdapter adapter = new SwatchRowAdapter(context, R.layout.swatch_browser_row, itemNames);
            listView.setAdapter(adapter);

            title = context.getString(R.string.title_select_room);

            if (itemNames.isEmpty()) {
                listView.setVisibility(View.INVISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);
            }
        } else {
            savedColors = database.getRoomSwatches(customer, room);
            title = room;

            ColorCellAdapter adapter = new ColorCellAdapter(context, R.layout.library_browser_cell, savedColors, false);
            listView.setAdapter(adapter);
            // Divider removed and height set to 0 so the color cells sit flush.
            listView.setDividerHeight(0);
            listView.setDivider(null);

            if (savedColors.isEmpty()) {
                updateVisualizer(false);
                listView.setVisibility(View.INVISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);
                // With true, updateVisualizer only wires the click handler; it does not change the
                // button's visibility.
                updateVisualizer(true);
            }
        }

        // This cast fails with ClassCastException unless the host is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

        // Checks the adapter just set, so onListEmpty fires for an empty level at any of the three
        // levels.
        if (listView.getAdapter().isEmpty()) {
            listener.onListEmpty();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first so itemNames and savedColors are loaded before the menu and click handlers
        // use them.
        refreshList();

        // The share menu is enabled only when the loaded swatch list has entries.
        if (savedColors != null) {
            setHasOptionsMenu(!savedColors.isEmpty());
        }

        // The level is tested again at click time, using the same customer and room values
        // refreshList used.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (customer.isEmpty()) {
                listener.onCustomerSelected(itemNames.get(position));
            } else if (room.isEmpty()) {
                listener.onRoomSelected(customer, itemNames.get(position));
            } else {
                Paint2 paintColor = savedColors.get(position);
                listener.onSavedColorSelected(paintColor);
            }
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (customer.isEmpty()) {
                // This local shadows the customer field and holds the long-pressed name that the
                // menu actions capture.
                String customer = itemNames.get(position);
                PopupMenu popup = new PopupMenu(context, view);
                popup.getMenuInflater().inflate(R.menu.menu_swatch_edit, popup.getMenu());

                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // Deleting all of a customer's swatches removes that customer from the
                            // reloaded list.
                            database.deleteCustomerSwatches(customer);
                            refreshList();
                            break;
                        case R.id.rename:
                            RenameDialog renameDialog = new RenameDialog();
                            renameDialog.setListener(renameListener);
                            renameDialog.setCurrentName(customer);
                            renameDialog.setCustomerMode(true);
                            renameDialog.show(activity.getSupportFragmentManager(), "rename_dialog");
                            break;
                    }
                    return true;
                });

                popup.show();
            } else if (room.isEmpty()) {
                // This local shadows the room field; delete pairs the customer field with the
                // pressed room name.
                String room = itemNames.get(position);
                PopupMenu popup = new PopupMenu(context, view);
                popup.getMenuInflater().inflate(R.menu.menu_swatch_edit, popup.getMenu());

                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            database.deleteRoomSwatches(customer, room);
                            refreshList();
                            break;
                        case R.id.rename:
                            RenameDialog renameDialog = new RenameDialog();
                            renameDialog.setListener(renameListener);
                            renameDialog.setCurrentName(room);
                            renameDialog.setCustomerMode(false);
                            renameDialog.show(activity.getSupportFragmentManager(), "rename_dialog");
                            break;
                    }
                    return true;
                });

                popup.show();
            } else {
                // The swatch is identified by its order value, read before the popup opens, so the
                // delete targets the row that was pressed.
                int swatchOrder = savedColors.get(position).order;
                PopupMenu popup = new PopupMenu(context, view);
                // The menu has one item built in code, so any click on it deletes.
                popup.getMenu().add(context.getString(R.string.action_delete));

                popup.setOnMenuItemClickListener(item -> {
                    database.deleteSwatch(swatchOrder);
                    refreshList();
                    return true;
                });

                popup.show();
            }

            // Returning true consumes the long press, so it is not also treated as a normal tap.
            return true;
        });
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

        try {
            // The cast throws unless the host implements SwatchBrowserListener, and it is rethrown
            // with a clearer message.
            listener = (SwatchBrowserListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement SwatchBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on context and activity set in onAttach, which runs before onCreate.
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so views and the database are bound only on the
        // first inflate.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_swatches_browser, container, false);

            initViews();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_swatch_browser_action_items, menu);

        MenuItem shareItem = menu.findItem(R.id.action_share);
        // Shows share in the action bar when there is room.
        shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        shareItem.setOnMenuItemClickListener(item -> {
            // Guards against an empty list, so nothing is shared or logged without swatches.
            if (!savedColors.isEmpty()) {
                SwatchShare.shareSwatches(context, savedColors);
                AnalyticsEvents.logPaintColorListShared(analytics, savedColors);
            }

            return true;
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Logs the screen under a fixed name with the host class name as its class.
        analytics.setCurrentScreen(activity, "Swatches Browser", screenName);
    }

    /**
     * Changes only the customer; room keeps its previous value.
     */
    public void setCustomer(String customer) {
        this.customer = customer;
    }

    /**
     * True builds the paint-number list and wires the button; false hides the button and stretches
     * the list to the bottom.
     */
    private void updateVisualizer(Boolean visible) {
        if (visible) {
            // A snapshot of the numbers taken now; e.g. paints numbered A and B give [A, B] for
            // the visualizer URL even if savedColors is later replaced.
            final ArrayList<String> paintNumbers = new ArrayList<>();

            for (Paint2 paint : savedColors) {
                paintNumbers.add(paint.number);
            }

            visualizerButton.setOnClickListener(v -> {
                listener.shareText(SwatchShare.buildVisualizerUrl(context, paintNumbers));
                AnalyticsEvents.logVisualizePaintSelected(analytics, paintNumbers);
            });
        } else {
            // No branch of this method makes the button visible again once it is GONE.
            visualizerButton.setVisibility(View.GONE);

            // Let the list take the space of the hidden button
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            // Anchors the list to the parent's bottom so it fills the space the button left.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Sets both at once; a non-empty customer with an empty room opens that customer's room list.
     */
    public void setSelection(String customer, String room) {
        this.customer = customer;
        this.room = room;
    }

    /**
     * Callbacks the host must implement; onListEmpty is called from refreshList whenever the shown
     * level has no entries.
     */
    public interface SwatchBrowserListener {
        void shareText(String url);

        void onRoomSelected(String customer, String room);

        void onSavedColorSelected(Paint2 paintColor);

        void onCustomerSelected(String customer);

        void onListEmpty();
    }
}
