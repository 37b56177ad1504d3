/*
 * Shows a searchable list of paints handed in by the host activity and reports the tapped paint
 * back through LibraryBrowserListener, which onAttach requires the host to implement. When no list
 * is held, onViewCreated asks the host via requestLibraries; setLibraries stores the list as both
 * the full and the filtered list. updateAdapter sorts the filtered list and rebuilds the adapter,
 * running from setLibraries only while resumed and otherwise from onResume. The action-bar
 * SearchView rebuilds the filtered list. The scroll listener records where the user was in the
 * full list, so clearing the search can jump back there.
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
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.adapter.ColorCellAdapter;
import com.dalsatra.duluxcanada.util.Paint2;

import java.util.ArrayList;
import java.util.Collections;

public class LibraryBrowserFragment extends Fragment {

    /**
     * Inflated once and reused, so initListView runs only on the first onCreateView.
     */
    private View rootView;
    private Context context;
    private FragmentActivity activity;
    private ListView listView;
    /**
     * Full list from the host; null until setLibraries runs, and onViewCreated uses that null to
     * decide whether to request data.
     */
    private ArrayList<Paint2> libraries;
    /**
     * The list the adapter shows, so click and scroll positions index into it; right after
     * setLibraries it is the same object as libraries, not a copy.
     */
    private ArrayList<Paint2> filteredLibraries;
    private ColorCellAdapter adapter;
    private LibraryBrowserListener listener;
    private FirebaseAnalytics analytics;
    /**
     * Index in libraries, not in the filtered list, of the first visible row.
     */
    private int scrollPosition = 0;
    /**
     * Static, so every instance shares it and the last onCreate sets it.
     */
    private static String screenName;

    private void initListView() {
        listView = rootView.findViewById(R.id.library_list);
        listView.setDividerHeight(0);
        listView.setDivider(null);
    }

    private void updateAdapter() {
        // A null or empty list is replaced by a fresh empty list, so the adapter always receives a
        // non-null list.
        if (filteredLibraries != null && filteredLibraries.size() > 0) {
            // Sorts in place; while filteredLibraries is the same object as libraries, this also
            // reorders libraries, so scrollPosition indexes the sorted order.
            Collections.sort(filteredLibraries, new Paint2.OrderComparator());
        } else {
            filteredLibraries = new ArrayList<>();
        }

        // A new adapter is built on each call instead of updating the old one.
        adapter = new ColorCellAdapter(context, R.layout.library_browser_cell, filteredLibraries, false);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // init action bar
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(context.getString(R.string.title_color_select));
        }

        // This covers libraries that arrived while setLibraries skipped the adapter because isResumed()
        // was false.
        if (libraries != null) {
            updateAdapter();
        }
    }

    private void filterLibraries(String query) {
        // Built as a new list so libraries itself keeps every paint.
        filteredLibraries = new ArrayList<>();

        for (Paint2 paint : libraries) {
            // Case-insensitive substring match on number or name; an empty query is contained in
            // every string, so it keeps all paints.
            if (paint.number.toLowerCase().contains(query.toLowerCase()) || paint.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredLibraries.add(paint);
            }
        }

        updateAdapter();
    }

    /**
     * The value is stored under "argsInstance"; this class never reads it back.
     */
    public static LibraryBrowserFragment newInstance(int parentInstance) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", parentInstance);

        LibraryBrowserFragment libraryBrowserFragment = new LibraryBrowserFragment();
        libraryBrowserFragment.setArguments(args);
        return libraryBrowserFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the context set in onAttach, which Fragment calls before onCreate; the name is the
        // host activity class's simple name.
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
        setHasOptionsMenu(true);
        listener.setLibraryFragmentTag(getTag());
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
            // A host that does not implement the interface fails here with a message naming the
            // activity.
            listener = (LibraryBrowserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LibraryBrowserListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_library_browser, container, false);
            initListView();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check if library view needs initialized
        if (libraries == null) {
            // setLibraries is what fills libraries, so the click and scroll handlers below work
            // only after it has run.
            listener.requestLibraries();
        }

        // Set on-click action
        listView.setOnItemClickListener((parent, itemView, position, id) -> {

            // Get selected library
            Paint2 selectedLibrary = filteredLibraries.get(position);
            // Sets the source on the shared Paint2 object itself before it is handed to the host.
            selectedLibrary.colorSource = "manual_search";
            listener.onLibrarySelected(selectedLibrary);
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Resets to 0 when nothing is shown or the first visible row lies past the
                // filtered list.
                if (filteredLibraries.size() == 0 || firstVisibleItem >= filteredLibraries.size()) {
                    scrollPosition = 0;
                } else {
                    if (scrollPosition != libraries.indexOf(filteredLibraries.get(firstVisibleItem))) {
                        // Maps the filtered row back to the full list with indexOf; e.g. if the
                        // filter shows full-list indices 4, 9 and 12 and row 1 is first visible,
                        // scrollPosition becomes 9.
                        scrollPosition = libraries.indexOf(filteredLibraries.get(firstVisibleItem));
                    }
                }
            }
        });

        // Firebase
        analytics.setCurrentScreen(activity, "Library Browser", screenName);
    }

    public void setLibraries(ArrayList<Paint2> libraries) {
        this.libraries = libraries;
        filteredLibraries = libraries;
        // When not resumed, onResume applies the new data instead.
        if (isResumed()) updateAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        // Needs a support action bar here, since getSupportActionBar() is dereferenced directly.
        SearchView searchView = new SearchView(((AppCompatActivity) activity).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.ui_search_color));

        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterLibraries(query);

                // Only an empty query restores the position, because only then does the shown list
                // match libraries' order, so scrollPosition is a valid row.
                if (query.isEmpty()) {
                    listView.setSelection(scrollPosition);
                }

                // Returning false lets the SearchView perform its default action after the
                // listener.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // SearchView never submits empty text: clearing the box is the empty search
                if (newText.isEmpty()) onQueryTextSubmit(newText);
                return false;
            }
        });
    }

    public interface LibraryBrowserListener {
        void setLibraryFragmentTag(String tag);
        void requestLibraries();
        void onLibrarySelected(Paint2 selectedLibrary);
    }
}
