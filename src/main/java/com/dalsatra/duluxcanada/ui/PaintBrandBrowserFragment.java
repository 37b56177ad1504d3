/*
 * Lists the paint brand names from the shared ColorDatabaseHelper and passes the tapped brand,
 * together with browseMode, to the host through PaintBrandBrowserListener. While the helper's
 * importing flag is set, onResume shows a non-cancelable progress dialog instead of filling the
 * list. The import listener installed on each onResume dismisses the dialog and refills the list,
 * and onPause removes it again. onCreate reads context and activity, so it relies on onAttach
 * having run first.
 */
package com.dalsatra.duluxcanada.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.adapter.BrandListAdapter;
import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.util.ArrayList;

public class PaintBrandBrowserFragment extends Fragment {
    /**
     * Inflated once and reused, so initListView runs only on the first onCreateView.
     */
    private View rootView;
    private BrandListAdapter adapter;
    private ListView listView;
    private Context context;
    private FragmentActivity activity;
    /**
     * The host activity, cast in onAttach; receives every brand selection.
     */
    PaintBrandBrowserListener listener;
    private ProgressDialog progressDialog;
    private ColorDatabaseHelper paintBrandDatabase;
    /**
     * Public and passed unchanged with every selection; defaults to browsingLibrary.
     */
    public SwatchShare.ScanMode browseMode = SwatchShare.ScanMode.browsingLibrary;
    private FirebaseAnalytics analytics;
    /**
     * Static, so all instances share it and the last onCreate sets it.
     */
    private static String screenName;

    private void initListView() {
        listView = rootView.findViewById(R.id.brand_list);
    }

    private void populateBrands() {
        // Read fresh on each call; the click handler below captures this call's list.
        final ArrayList<String> brands = paintBrandDatabase.getBrandNames();
        // populateBrands runs on every onResume() and after each import, so without this check the
        // disclaimer would be added again each time.
        if (listView.getFooterViewsCount() == 0) {
            TextView disclaimer = (TextView) LayoutInflater.from(context).inflate(R.layout.short_disclaimer_textview, null);
            // The footer has no data object and is not selectable.
            listView.addFooterView(disclaimer, null, false);
        }

        adapter = new BrandListAdapter(context.getApplicationContext(), R.layout.paint_brand_cell, brands);

        if (adapter != null)
            listView.setAdapter(adapter);


        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The disclaimer footer sits at position brands.size(), so with 3 brands a click at
            // position 3 is ignored.
            if (position >= brands.size()) {
                return;
            }

            listener.onBrandSelected(brands.get(position), browseMode);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // init action bar
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_brand_select));
        }

        // While an import runs, the list is not filled; the import listener fills it when the
        // import ends.
        if (paintBrandDatabase.importing) {
            progressDialog.show();
        } else {
            populateBrands();
        }

        // The import listener is replaced on every onResume() and refills the list once the import ends.
        paintBrandDatabase.setImportListener(() -> {
            progressDialog.dismiss();
            populateBrands();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The helper outlives this screen; onResume() sets the listener and shows the dialog again.
        paintBrandDatabase.setImportListener(null);
        // Hides the dialog while paused; onResume shows it again if the import is still running.
        progressDialog.dismiss();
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
            listener = (PaintBrandBrowserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PaintBrandBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
        // Non-cancelable, so it stays up until the import listener or onPause dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.status_database_updating));
        progressDialog.setCancelable(false);
        // The helper is obtained with the application context.
        paintBrandDatabase = ColorDatabaseHelper.getInstance(context.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_paint_brand_browser, container, false);
            initListView();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Firebase
        analytics.setCurrentScreen(activity, "Paint Brand Browser", screenName);
    }

    /**
     * Contract the host must implement; onAttach enforces it with a cast.
     */
    public interface PaintBrandBrowserListener {
        void onBrandSelected(String brand, SwatchShare.ScanMode mode);
    }
}
