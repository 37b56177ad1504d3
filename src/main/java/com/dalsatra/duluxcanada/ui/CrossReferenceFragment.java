/*
 * Shows a swatch and labels for a reference colour, with a short list of matching paints taken
 * from the list passed to setReference. setReference must be called before the view exists, and it
 * removes duplicate matches. Each onResume passes the reference Lab values to every match, sorts
 * the matches, and lists up to three whose deltaE is below 5, or shows an info panel when none
 * qualify. While the list scrolls, the title follows the deltaE of the first visible row. Clicks
 * go to the host's CrossReferenceListener and are logged to analytics, and in debug mode a long
 * press shows deltaE.
 */
package com.dalsatra.duluxcanada.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.adapter.ColorCellAdapter;
import com.dalsatra.duluxcanada.util.AnalyticsEvents;
import com.dalsatra.duluxcanada.util.Paint2;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Show a list of potential brand matches for a custom selected color.
 * Activities that contain this fragment must implement the
 * {@link CrossReferenceListener} interface
 * to handle interaction events.
 */
public class CrossReferenceFragment extends Fragment {
	private FragmentActivity activity;
	private Context context;
	/**
	 * Simple class name of the attaching context, passed as the screen class in analytics.
	 */
	private static String activityName;
	private View rootView;
	private SharedPreferences preferences;
	private Boolean debugMode = false;
	/**
	 * The full deduplicated and sorted list; the adapter gets a trimmed copy, while clicks and the
	 * scroll title index into this list.
	 */
	private ArrayList<Paint2> matches;
	private ListView matchList;
	private ColorCellAdapter matchAdapter;
	private TextView matchTitle;
	private View headerView;

	private TextView colorNameLabel;
	private TextView colorIdLabel;
	private TextView colorBrandLabel;
	private TextView colorCollectionLabel;
	private ImageView logoView;

	private View baseSwatch;

	CrossReferenceListener listener;

	private Paint2 referenceColor;

	private FirebaseAnalytics analytics;
	private RelativeLayout matchListContainer;
	private RelativeLayout infoContainer;

	private void initViews() {
		baseSwatch = rootView.findViewById(R.id.base_swatch);
		matchTitle = rootView.findViewById(R.id.match_title);
		colorNameLabel = rootView.findViewById(R.id.color_name_label);
		colorIdLabel = rootView.findViewById(R.id.color_id_label);
		colorBrandLabel = rootView.findViewById(R.id.color_brand_label);
		colorCollectionLabel = rootView.findViewById(R.id.color_collection_label);
		logoView = rootView.findViewById(R.id.nix_logo_view);

		matchListContainer = rootView.findViewById(R.id.scan_match_list_container);
		infoContainer = rootView.findViewById(R.id.info_container);

		matchList = rootView.findViewById(R.id.scan_match_list);

		matchList.setDivider(null);
		matchList.setDividerHeight(0);

		// The title changes only when the first visible row changes. The header row reads the
		// first match, and each other row reads its own match. For example, deltaE 1.5 gives
		// great, 3.0 good and 6.0 poor.
		matchList.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int prevFirstVis;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int numHeaders = matchList.getHeaderViewsCount();

				if (firstVisibleItem != prevFirstVis) {
					// Positions count the warning header; matches doesn't. The header row itself
					// reads the first match, and its own branch below sets the title.
					double deltaE = matches.get(Math.max(firstVisibleItem - numHeaders, 0)).deltaE;

					if (numHeaders > 0 && firstVisibleItem == 0) {
						matchTitle.setText(context.getString(R.string.title_great_matches));
					} else if (deltaE < 2.0) {
						matchTitle.setText(context.getString(R.string.title_great_matches));
					} else if (deltaE < 5.0) {
						matchTitle.setText(context.getString(R.string.title_good_matches));
					} else {
						matchTitle.setText(context.getString(R.string.title_poor_matches));
					}
				}

				prevFirstVis = firstVisibleItem;
			}
		});

		// Read in onResume for the debug flag.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * LinkedHashSet keeps the first occurrence of each paint in its original order, using Paint2's
	 * equals and hashCode.
	 */
	private void removeDuplicates() {
		// get rid of any duplicate entries
		LinkedHashSet<Paint2> uniqueMatches = new LinkedHashSet<>(matches);
		matches = new ArrayList<>(uniqueMatches);
	}

	private void addWarningHeader() {
		// The header is added as not selectable, and its text names both title strings.
		headerView = LayoutInflater.from(context).inflate(R.layout.match_list_header, null);
		TextView infoHint = headerView.findViewById(R.id.info_hint);
		infoHint.setText(context.getString(R.string.good_match_warning,
				context.getString(R.string.title_great_matches),
				context.getString(R.string.title_good_matches)));

		matchList.addHeaderView(headerView, null, false);
	}

	// show at most three of the closest matches with a delta E below 5
	private void updateMatches() {
		// Removing any existing header first stops repeated onResume() calls from stacking warning
		// headers.
		if (matchList.getHeaderViewsCount() > 0) {
			matchList.removeHeaderView(headerView);
		}

		// Every match gets the reference Lab values before the sort and before deltaE is read.
		for (Paint2 paint : matches) {
			paint.setScanLab(referenceColor.labValues);
		}

		// sort all matches by deltaE
		Collections.sort(matches);
		// Takes the first three, or all of them if fewer: 5 matches give 3, 2 give 2, and 0 give
		// an empty list and the info panel.
		int maxMatches = 3;

		if (matches.size() < maxMatches) {
			maxMatches = matches.size();
		}

		ArrayList<Paint2> maxDeltaE = new ArrayList<>(matches.subList(0, maxMatches));
		Iterator<Paint2> iter = maxDeltaE.iterator();

		while (iter.hasNext()) {
			Paint2 paint = iter.next();

			// The cut-off is strict, so 4.99 is kept and 5.0 is dropped.
			if (paint.deltaE >= 5.0) {
				iter.remove();
			}
		}

		if (!maxDeltaE.isEmpty()) {
			matchAdapter = new ColorCellAdapter(context, R.layout.library_browser_cell, maxDeltaE, true);

			if (matchList != null) {
				matchList.setAdapter(matchAdapter);
				matchListContainer.setVisibility(View.VISIBLE);
				infoContainer.setVisibility(View.GONE);

				double minDeltaE = matches.get(0).deltaE;

				// Below 2 the title alone is shown. From 2 up to but not including 5 the same
				// title is shown, plus the warning header.
				if (minDeltaE < 2.0) {
					matchTitle.setText(context.getString(R.string.title_great_matches));
				} else if (minDeltaE < 5.0) {
					matchTitle.setText(context.getString(R.string.title_great_matches));
					addWarningHeader();
				}
			}
		} else {
			matchListContainer.setVisibility(View.GONE);
			infoContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();

		if (ab != null) {
			ab.setTitle(context.getString(R.string.title_color_select));
		}

		// Re-read on every onResume() call so a changed debug preference takes effect when the screen is
		// shown again.
		debugMode = preferences.getBoolean("debug_mode", false);

		updateMatches();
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
			listener = (CrossReferenceListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CrossReferenceBrandFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Relies on context and activity set in onAttach, which runs before onCreate.
		activityName = context.getClass().getSimpleName();
		analytics = FirebaseAnalytics.getInstance(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and returned again when the view is recreated, so initViews
		// runs only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_cross_reference_brand, container, false);
			initViews();
		}

		return rootView;
	}

	/**
	 * onViewCreated and onResume read these fields, so this must be called before the fragment is
	 * shown.
	 */
	public void setReference(Paint2 reference, ArrayList<Paint2> matches) {
		referenceColor = reference;
		this.matches = matches;

		removeDuplicates();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Lab values go to XYZ and then to RGB using the library's reference white; the three
		// components feed Color.rgb.
		short[] baseRgb = ColorCodec.xyzToRgb(ColorCodec.labToXyz(referenceColor.labValues, ColorCodecKeys.REFERENCE_WHITE), ColorCodecKeys.REFERENCE_WHITE);

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.rgb(baseRgb[0], baseRgb[1], baseRgb[2]));
		baseSwatch.setBackground(gd);

		int baseColor = Color.rgb(baseRgb[0], baseRgb[1], baseRgb[2]);

		// One contrasting colour tints all labels and the logo so they stay readable on the
		// swatch.
		int contrastColor = SwatchShare.pickContrastColor(baseColor);

		colorNameLabel.setText(referenceColor.getName());
		colorIdLabel.setText(referenceColor.number);
		colorBrandLabel.setText(referenceColor.brand);
		colorCollectionLabel.setText(referenceColor.getCollection());

		colorNameLabel.setTextColor(contrastColor);
		colorIdLabel.setTextColor(contrastColor);
		colorBrandLabel.setTextColor(contrastColor);
		colorCollectionLabel.setTextColor(contrastColor);

		logoView.setColorFilter(contrastColor);

		colorNameLabel.setVisibility(View.VISIBLE);
		colorIdLabel.setVisibility(View.VISIBLE);
		logoView.setVisibility(View.VISIBLE);

		matchList.setOnItemClickListener((parent, view1, position, id) -> {
			// List positions include any warning header, so the header count is subtracted before
			// indexing matches.
			Paint2 clickedItem = matches.get(position - matchList.getHeaderViewsCount());
			clickedItem.colorSource = "cross_reference";

			listener.onMatchSelected(referenceColor, clickedItem);
			AnalyticsEvents.logCrossReferenceMatchSelected(analytics, referenceColor, clickedItem);
		});

		// Consumes the long press only in debug mode, where the toast rounds deltaE to one decimal
		// (2.345 shows as 2.3); otherwise false leaves the event unhandled.
		matchList.setOnItemLongClickListener((parent, view1, position, id) -> {
			if (debugMode) {
				Paint2 clickedItem = matches.get(position - matchList.getHeaderViewsCount());
				Toast.makeText(context, String.format(Locale.CANADA, "Delta E: %.1f", clickedItem.deltaE), Toast.LENGTH_SHORT).show();
				return true;
			}

			return false;
		});

		// Reports this screen under the host's class name.
		analytics.setCurrentScreen(activity, "Cross Reference Brand", activityName);
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface CrossReferenceListener {
		/**
		 * Receives the reference colour and the chosen match, whose colorSource was set to
		 * cross_reference.
		 */
		void onMatchSelected(Paint2 inColor, Paint2 brandColor);
	}
}
