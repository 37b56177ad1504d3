/*
 * Drives a Bluetooth color-measuring device through connecting, scanning and showing results, then
 * shows the closest paint from a list the host supplies. The bottom button moves the flow forward:
 * while disconnected it opens a connect dialog and builds a NixDevice, and while connected it
 * starts a scan plus a ten-second timeout. NixDevice events arrive through deviceCallback, which
 * updates scanState and the on-screen prompts. scanState is shared by the button, the callbacks,
 * the timer, onResume and the dialog dismissal, and each of them picks its action from it. The
 * host activity must implement ScanFragmentListener and gets a call when device data changes, and
 * setColorMatches gives it the candidate paints. Shared preferences keep the last device address,
 * a scan counter for the feedback prompt, the haptic setting and the tutorial flags.
 */
package com.dalsatra.duluxcanada.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.zenvetra.dalsatra_lib.ColorMeasurement;
import com.zenvetra.dalsatra_lib.NixDevice;
import com.zenvetra.dalsatra_lib.NixDeviceCallback;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.util.AnalyticsEvents;
import com.dalsatra.duluxcanada.util.PassiveVideoView;
import com.dalsatra.duluxcanada.util.Paint2;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class ScanFragment extends Fragment {
    private static final String TAG = "ScanFragment";
    private static final String ARGS_INSTANCE = "argsInstance";
    /**
     * Static, so every instance shares it; onCreate sets it to the host activity's simple class
     * name, and analytics reports it as the screen class.
     */
    private static String screenClassName;
    ScanFragmentListener listener;
    /**
     * Read by the button handler, every device callback, the scan timer, onResume and the
     * connect-dialog dismissal to decide what each event does; initViews sets it to disconnected.
     */
    public ScanState scanState;
    /**
     * Built either from the saved address in the button handler or from the dialog's chosen device
     * in connectDevice, replacing any earlier one on each attempt.
     */
    public NixDevice device;
    public Boolean debugMode;
    public String deviceId, firmwareVersion, serialNumber;
    /**
     * Raw level as the device reports it; only the displayed values are capped at 100.
     */
    public int batteryLevel;
    /**
     * Reread from preferences in every onResume, defaulting to on, and checked before each
     * vibration.
     */
    public Boolean hapticEnabled;
    public String deviceModel;
    private FragmentActivity activity;
    private View rootView;
    private Context context;
    private ConnectDialogFragment connectDialog;
    private ProgressDialog scanProgressDialog;
    /**
     * Candidate paints from setColorMatches, with duplicates removed; showColorMatches stamps each
     * with the scan and sorts the list in place.
     */
    private ArrayList<Paint2> colorMatches;
    /**
     * Lab values of the current scan, or null when there is no result; cleared when a scan starts
     * and on disconnect, and it decides whether matches are drawn on resume and when new
     * candidates arrive.
     */
    private double[] scannedLab;
    private RelativeLayout infoContainer;
    private TextView infoHeader, infoHint, colorBrandLabel, matchTitle;
    private PassiveVideoView videoContainer;
    private Button bottomButton;
    private RelativeLayout swatchClosestMatch, scannedSwatch, scanMatchListContainer;
    private View swatch;
    private TextView colorNameLabel;
    private TextView colorIdLabel;
    private ImageView nixLogoView, swatchStatus, swatchImage;
    private Vibrator vibrator;
    private SharedPreferences prefs;
    private String batteryLabel, deviceType;
    private ShowcaseView menuShowcase;
    private ShowcaseView swatchShowcase;
    private FirebaseAnalytics analytics;
    /**
     * Receives the device's events and turns each one into a scanState change plus the matching
     * prompt, animation and dialog updates.
     */
    private NixDeviceCallback deviceCallback = new NixDeviceCallback() {

        @Override
        public void onScanStarted() {
        }

        @Override
        public void onConnecting() {
            // The button is hidden so a second tap cannot start another attempt while this one is
            // pending; its text is set to scan ahead of time, ready for when onConnected shows it
            // again.
            scanState = ScanFragment.ScanState.connecting;
            bottomButton.setVisibility(View.INVISIBLE);
            bottomButton.setText(context.getString(R.string.action_scan));
        }

        @Override
        public void onBatteryUpdated() {
            batteryLevel = device.getBatteryLevel();
            // Caps the displayed percentage, so 104 shows as "100%" and 57 as "57%"; Locale.US
            // keeps the digits ASCII.
            batteryLabel = String.format(Locale.US, "%d%%", batteryLevel > 100 ? 100 : batteryLevel);
            listener.onScanUpdated();
        }

        @Override
        public void onConnected() {
            // Acts only when a connect attempt is pending; a connected event in any other state
            // changes nothing.
            if (scanState == ScanFragment.ScanState.connecting) {
                scanState = ScanFragment.ScanState.connected;
                loadDeviceInfo();
                // The saved address lets the next connect tap build the device straight from it,
                // without waiting for a pick in the dialog.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("device_address", device.getAddress());
                editor.apply();
                listener.onScanUpdated();

                if (scanState != ScanFragment.ScanState.scanning) {
                    bottomButton.setVisibility(View.VISIBLE);
                }
                playScanAnimation();
                infoHeader.setText(context.getString(R.string.title_get_started));
                infoHint.setText(context.getString(R.string.scan_hint, context.getString(R.string.action_scan)));
                scannedSwatch.setVisibility(View.VISIBLE);
                AnalyticsEvents.logDeviceConnected(analytics, deviceId);
            }
        }

        @Override
        public void onDisconnected() {
            // The screen is reset to the connect prompt whatever the previous state was; the
            // branches below then react to the state held before the link dropped.
            swatchImage.setVisibility(View.VISIBLE);
            scannedSwatch.setVisibility(View.GONE);
            scanMatchListContainer.setVisibility(View.GONE);
            infoHeader.setText(context.getString(R.string.title_get_started));
            infoHint.setText(context.getString(R.string.connect_hint, deviceType, context.getString(R.string.action_connect)));
            playConnectAnimation();
            infoContainer.setVisibility(View.VISIBLE);
            bottomButton.setText(context.getString(R.string.action_connect));
            bottomButton.setVisibility(View.VISIBLE);
            scannedLab = null;

            // A drop while connecting means the attempt failed, so the dialog shows a timeout and
            // the saved address is cleared, and the next tap no longer builds a device for it.
            if (scanState == ScanFragment.ScanState.connecting) {
                connectDialog.showConnectTimeout();
                prefs.edit().putString("device_address", "").apply();
            } else if (scanState == ScanFragment.ScanState.scanning || scanState == ScanFragment.ScanState.gattError) {
                // Disconnected while scanning
                scanProgressDialog.setCancelable(true);
                // Made cancelable first so that, if dismissing it does not happen here, the user
                // can still close the dialog that was shown without a cancel option.
                if (scanProgressDialog.isShowing())
                    scanProgressDialog.dismiss();
                // Stops the pending timeout so onFinish does not later report a scan timeout over
                // the disconnect message.
                scanTimer.cancel();
                // The error dialog, the dismissal of the connect dialog and the clearing of the
                // saved address happen only while this fragment is resumed.
                if (isResumed()) {
                    if (connectDialog.isResumed())
                        connectDialog.dismiss();
                    showDisconnectDuringScanError();

                    prefs.edit().putString("device_address", "").apply();
                }
            }

            // Every path through this handler ends in the disconnected state, so the next button
            // tap opens the connect dialog.
            if (scanState != ScanFragment.ScanState.disconnected)
                scanState = ScanFragment.ScanState.disconnected;

            listener.onScanUpdated();
        }

        @Override
        public void onScanResult(ArrayList<ColorMeasurement> colorMeasurements) {
            // An empty list is no result: the timeout keeps running and ends the scan.
            if (colorMeasurements.isEmpty())
                return;

            // Any non-empty result stops the timeout, even one that arrives when the state is no
            // longer scanning.
            scanTimer.cancel();

            // Only the first measurement in the list is used.
            ColorMeasurement colorMeasurement = colorMeasurements.get(0);

            // A result that arrives after the timeout has already moved the state back to
            // connected is dropped, apart from the timer cancel above.
            if (scanState == ScanFragment.ScanState.scanning) {
                scanState = ScanFragment.ScanState.connected;

                if (hapticEnabled)
                    vibrator.vibrate(new long[]{0, 100, 50, 100}, -1
                    );

                // Index 0, 1 and 2 are taken as red, green and blue to paint the scanned swatch.
                short[] rgbValues = colorMeasurement.getRgb();
                short red = rgbValues[0];
                short green = rgbValues[1];
                short blue = rgbValues[2];
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.rgb(red, green, blue));
                swatch.setBackground(gd);

                int bg = Color.rgb(red, green, blue);
                // The label sits on the scanned swatch, so its text color is picked to contrast
                // with the measured color.
                colorBrandLabel.setTextColor(SwatchShare.pickContrastColor(bg));

                // Stored before showColorMatches runs, because that method measures each paint
                // against scannedLab.
                scannedLab = colorMeasurement.getLab();
                showColorMatches();

                bottomButton.setText(context.getString(R.string.action_scan));
                bottomButton.setVisibility(View.VISIBLE);
                swatchImage.setVisibility(View.INVISIBLE);

                bottomButton.setVisibility(View.VISIBLE);
                // Closes the progress dialog opened when the scan started; the user cannot close
                // it by hand because it was made non-cancelable.
                scanProgressDialog.cancel();

                AnalyticsEvents.logColorScanned(analytics, scannedLab);
                // Scans are counted only until the prompt has been shown: with 30 stored, this
                // scan makes 31, which is over 30, so the dialog opens, the flag is set and 31 is
                // saved; later scans skip the counting.
                int scanCount = prefs.getInt("scan_count", 0);
                boolean feedbackPrompted = prefs.getBoolean("feedback_prompt", false);
                if (!feedbackPrompted) {
                    scanCount++;
                    if (scanCount > 30) {
                        SwatchShare.showFeedbackDialog(context);
                        prefs.edit().putBoolean("feedback_prompt", true).apply();
                    }
                    prefs.edit().putInt("scan_count", scanCount).apply();
                }
            }
        }

        @Override
        public void onScanError(int errorCode, String errorMessage) {
            Log.d(TAG, errorMessage);
            // Only code 2, logged as too much ambient light, is handled here; any other code is
            // just logged, the timer keeps running, and onFinish ends the scan.
            if (errorCode == 2) {
                scanTimer.cancel();

                Log.e(TAG, "Too much ambient light");
                scanState = ScanFragment.ScanState.connected;
                // The status marker stays on the swatch until the next scan tap hides it.
                swatchStatus.setVisibility(View.VISIBLE);

                if (hapticEnabled)
                    vibrator.vibrate(new long[]{0, 100, 50, 100, 50, 100}, -1
                    );

                bottomButton.setVisibility(View.VISIBLE);
                infoHeader.setText(context.getString(R.string.title_attention));
                // The hint is the light warning followed by the usual scan hint, joined by a
                // space.
                infoHint.setText(String.format(Locale.CANADA, "%s %s", context.getString(R.string.light_hint), context.getString(R.string.scan_hint, context.getString(R.string.action_scan))));
                playScanErrorAnimation();
                infoContainer.setVisibility(View.VISIBLE);
                scanProgressDialog.cancel();
            }
        }

        @Override
        public void onApiCheckFailed(String lockString) {
            final String errorMessage = lockString;
            // Setting the state to disconnected before calling onDisconnected means none of its
            // connecting or scanning branches run, so no timeout or scan error is shown and the
            // saved address is kept.
            ScanFragment.this.connectDialog.dismiss();
            ScanFragment.this.scanState = ScanFragment.ScanState.disconnected;
            onDisconnected();

            AlertDialog.Builder builder = new AlertDialog.Builder(ScanFragment.this.context, R.style.AlertDialogStyle);
            builder.setTitle(ScanFragment.this.context.getString(R.string.api_check_fail_title));
            // Message layout: the failure text, a blank line, then the note label and the
            // lockString.
            String message = ScanFragment.this.context.getString(R.string.api_check_fail_message) + "\n\n" + ScanFragment.this.context.getString(R.string.title_note) + ": " + errorMessage;
            builder.setMessage(message);
            builder.setCancelable(true);
            // The copy button closes the dialog and puts the lockString on the clipboard as plain
            // text.
            builder.setPositiveButton(ScanFragment.this.context.getString(R.string.copy), (dialog, id) -> {
                dialog.cancel();
                ClipboardManager clipboard = (ClipboardManager) ScanFragment.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("lockString", errorMessage);
                clipboard.setPrimaryClip(clip);
            });
            builder.setNegativeButton(ScanFragment.this.context.getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }

        @Override
        public void onGattStatus(int errorStatus, String errorMessage) {
            // Every status goes to analytics; a nonzero one marks gattError, which onDisconnected
            // handles like a drop during a scan and a dialog dismissal handles like a pending
            // connection; zero leaves the state as it is.
            AnalyticsEvents.logGattError(analytics, errorStatus);
            if (errorStatus != 0)
                scanState = ScanFragment.ScanState.gattError;
        }
    };
    /**
     * Runs for 10 s with unused 2 s ticks; the scan tap starts it, and a result, the ambient-light
     * error or a disconnect cancel it; if none of those comes first, onFinish ends the scan as a
     * timeout.
     */
    private final CountDownTimer scanTimer = new CountDownTimer(10000, 2000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Log.e(TAG, "Color scan timed out");
            // Going back to connected lets the next button tap start a new scan.
            scanState = ScanFragment.ScanState.connected;

            if (hapticEnabled)
                vibrator.vibrate(new long[]{0, 100, 50, 100, 50, 100}, -1
                );

            bottomButton.setVisibility(View.VISIBLE);
            infoHeader.setText(context.getString(R.string.title_attention));
            // The timeout message takes the full scan hint as its format argument.
            infoHint.setText(context.getString(R.string.error_scan_timeout, context.getString(R.string.scan_hint, context.getString(R.string.action_scan))));
            playScanAnimation();
            infoContainer.setVisibility(View.VISIBLE);
            scanProgressDialog.cancel();
        }
    };
    private ConnectDialogFragment.ConnectListener connectDialogCallback = new ConnectDialogFragment.ConnectListener() {

        @Override
        public void onScanRequested() {
        }

        @Override
        public void onDeviceSelected(BluetoothDevice device) {
            // Connection events for the chosen device then arrive through deviceCallback.
            connectDevice(device);
        }

        @Override
        public void onDismissed() {
            // Closing the dialog while a connection is pending, or after a GATT error, asks the
            // device to disconnect; in any other state the link is left alone.
            if (scanState == ScanState.connecting || scanState == ScanState.gattError) {
                Log.i(TAG, "Cancelling connection attempt");
                device.disconnect();
            }
        }
    };
    /**
     * Attached only to the menu tour; hiding that tour clears menu_tutorial so it is not shown
     * again, then starts the swatch tour.
     */
    private OnShowcaseEventListener showcaseListener = new OnShowcaseEventListener() {

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            prefs.edit().putBoolean("menu_tutorial", false).apply();
            showSwatchTutorial();
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent event) {
        }
    };

    public static ScanFragment newInstance(int sectionNumber) {
        // The section number is kept in the arguments bundle under ARGS_INSTANCE.
        Bundle args = new Bundle();
        args.putInt(ARGS_INSTANCE, sectionNumber);
        ScanFragment fragment = new ScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having already set context and activity, which the fragment lifecycle
        // runs before onCreate.
        screenClassName = this.context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);

        setHasOptionsMenu(true);

        // Uses the listener that onAttach set up to tell the host this fragment's tag.
        listener.setDeviceFragmentTag(getTag());
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;

        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }

        try {
            // The host must implement ScanFragmentListener; if it does not, attaching fails with a
            // ClassCastException that names the activity.
            listener = (ScanFragment.ScanFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ScanFragmentListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept for the life of the fragment, so inflating and initViews run once;
        // later calls return the same view with its UI and scanState intact.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_scan, container, false);
            initViews();
        }

        return this.rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports the screen to analytics each time the view is created.
        analytics.setCurrentScreen(activity, "Scan Color", screenClassName);
    }

    public enum ScanState {
        disconnected, searching, connecting, connected, scanning, gattError;

    }

    private void initViews() {
        Resources resources = getResources();
        // The isTab resource picks the device word that goes into the connect hint.
        if (resources.getBoolean(R.bool.isTab)) {
            deviceType = context.getString(R.string.device_tablet);
        } else {
            deviceType = context.getString(R.string.device_phone);
        }

        infoContainer = rootView.findViewById(R.id.info_container);
        infoHeader = rootView.findViewById(R.id.info_header);
        infoHint = rootView.findViewById(R.id.info_hint);
        videoContainer = rootView.findViewById(R.id.video_container);
        bottomButton = rootView.findViewById(R.id.bottom_button);

        scannedSwatch = rootView.findViewById(R.id.scanned_swatch);
        swatchImage = rootView.findViewById(R.id.swatch_image);
        swatchStatus = rootView.findViewById(R.id.swatch_status);
        swatch = rootView.findViewById(R.id.swatch);
        colorBrandLabel = rootView.findViewById(R.id.color_brand_label);
        matchTitle = rootView.findViewById(R.id.match_title);
        scanMatchListContainer = rootView.findViewById(R.id.scan_match_list_container);
        videoContainer.setActivity(activity);

        swatchClosestMatch = rootView.findViewById(R.id.swatch_closest_match);
        colorNameLabel = swatchClosestMatch.findViewById(R.id.color_name_label);
        colorIdLabel = swatchClosestMatch.findViewById(R.id.color_id_label);
        nixLogoView = swatchClosestMatch.findViewById(R.id.nix_logo_view);

        scanProgressDialog = new ProgressDialog(context);
        // Non-cancelable so the user cannot close it during a scan; only a disconnect during a
        // scan makes it cancelable.
        scanProgressDialog.setCancelable(false);
        scanProgressDialog.setMessage(context.getString(R.string.scanning));

        bottomButton.setText(context.getString(R.string.action_connect));

        scanState = ScanState.disconnected;
        colorBrandLabel.setText(context.getString(R.string.scanned_surface));
        colorBrandLabel.setVisibility(View.VISIBLE);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        colorMatches = new ArrayList<>();

        // Acts only in the disconnected and connected states; in any other state a tap does
        // nothing.
        bottomButton.setOnClickListener(view -> {
            if (scanState == ScanFragment.ScanState.disconnected) {
                // Start a connection attempt
                String deviceAddress = prefs.getString("device_address", "");
                // A new dialog is made for each attempt and is given the saved address, which may
                // be empty.
                connectDialog = new ConnectDialogFragment();
                connectDialog.setListener(connectDialogCallback);
                connectDialog.setDeviceAddress(deviceAddress);
                connectDialog.show(activity.getSupportFragmentManager(), "connect_dialog");

                // With a saved address the device is built straight away; with none, it is built
                // only when the user picks one and onDeviceSelected calls connectDevice.
                if (deviceAddress != null && !deviceAddress.isEmpty())
                    device = new NixDevice(context, deviceAddress, deviceCallback);
            } else if (scanState == ScanFragment.ScanState.connected) {
                // Scan color
                if (hapticEnabled)
                    vibrator.vibrate(100L);
                swatchImage.setVisibility(View.VISIBLE);
                swatchStatus.setVisibility(View.INVISIBLE);
                scanProgressDialog.show();
                scanMatchListContainer.setVisibility(View.INVISIBLE);
                bottomButton.setVisibility(View.INVISIBLE);
                videoContainer.setVisibility(View.INVISIBLE);
                infoContainer.setVisibility(View.INVISIBLE);
                // Clearing the old result means an onResume during the scan shows the scan hint
                // rather than the library hint.
                scannedLab = null;
                // The state is set before the scan call so that a result, even a quick one, passes
                // the scanning check in onScanResult.
                scanState = ScanFragment.ScanState.scanning;
                device.scan(1, true);
                // Started after the scan request; it ends the scan if no result comes within 10 s.
                scanTimer.start();
            }
        });
    }





    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

        if (actionBar != null)
            actionBar.setTitle(context.getString(R.string.title_scan_color));
        // Reread on every resume so a change to the haptic setting takes effect the next time the
        // fragment is shown.
        hapticEnabled = prefs.getBoolean("haptic", true);

        // Because rootView is kept, the prompt and animation are set again on each resume to match
        // the current state.
        switch (scanState) {
            case disconnected:
                infoHeader.setText(context.getString(R.string.title_get_started));
                infoHint.setText(context.getString(R.string.connect_hint, deviceType, context.getString(R.string.action_connect)));
                playConnectAnimation();
                break;
            default:
                infoHeader.setText(context.getString(R.string.title_get_started));
                if (scannedLab == null) {
                    infoHint.setText(context.getString(R.string.scan_hint, context.getString(R.string.action_scan)));
                    playScanAnimation();
                } else {
                    infoHint.setText(context.getString(R.string.library_hint, context.getString(R.string.action_select_library)));
                }

                break;
        }

        // Redraws the matches only when a scan result exists.
        if (scannedLab != null)
            showColorMatches();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The video is hidden while paused; each play method makes it visible again.
        videoContainer.setVisibility(View.INVISIBLE);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            videoContainer.release();
        } catch (Exception e) {
            // Releasing the video may fail; nothing to do
        }
    }



    private void playConnectAnimation() {
        Resources resources = context.getResources();
        // The three animation resources are looked up by names from string resources; if any one
        // lookup returns 0 (not found), all three built-in an01 resources are used, so found and
        // default assets are never mixed.
        int videoId = resources.getIdentifier(this.context.getString(R.string.an01_connect), "raw", context.getPackageName());
        int frameId = resources.getIdentifier(this.context.getString(R.string.an01_connect_fallback), "drawable", context.getPackageName());
        int firstFrameId = resources.getIdentifier(this.context.getString(R.string.an01_connect_first_frame), "drawable", context.getPackageName());

        if (videoId == 0 || frameId == 0 || firstFrameId == 0) {
            this.videoContainer.setVideo(R.raw.an01_connect, R.drawable.an01_connect_fallback, R.drawable.an01_connect_first_frame);
        } else {
            this.videoContainer.setVideo(videoId, frameId, firstFrameId);
        }

        this.videoContainer.play();
        this.videoContainer.setVisibility(View.VISIBLE);
    }



    private void playScanAnimation() {
        videoContainer.setVideo(R.raw.an02_scan, R.drawable.an02_scan_fallback, R.drawable.an02_scan_first_frame);
        videoContainer.play();
        videoContainer.setVisibility(View.VISIBLE);
    }

    private void playScanErrorAnimation() {
        videoContainer.setVideo(R.raw.an03_scan_error, R.drawable.an03_scan_error_fallback, R.drawable.an03_scan_error_first_frame);
        videoContainer.play();
        videoContainer.setVisibility(View.VISIBLE);
    }



    private void dedupeColorMatches() {
        // LinkedHashSet keeps the first copy of each paint in its original order, using Paint2
        // equality, so [A, B, A] becomes [A, B].
        Set<Paint2> uniqueColors = new LinkedHashSet<>(colorMatches);
        colorMatches = new ArrayList<>(uniqueColors);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_scan_action_items, menu);

        MenuItem item = menu.findItem(R.id.scan_action_library_select);
        // The library item is always shown in the action bar, and tapping it hands control to the
        // host.
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(menuItem -> {
            listener.onLibrarySelected();

            return true;
        });
    }


    private void connectDevice(BluetoothDevice device) {
        // Replaces any earlier device reference; further connection events go to deviceCallback.
        this.device = new NixDevice(context, device, deviceCallback);
    }

    public void setColorMatches(ArrayList<Paint2> colors) {
        // The list is swapped for a deduplicated copy, so the sort in showColorMatches does not
        // reorder the caller's list, though the Paint2 objects inside are shared.
        colorMatches = colors;
        dedupeColorMatches();

        if (scannedLab != null)
            showColorMatches();
    }

    private void showMenuTutorial() {
        // The tour is built only if it is not already showing, the activity is known and the
        // fragment is added.
        boolean shouldShow = (menuShowcase == null || !menuShowcase.isShowing()) && activity!=null ;
        if (shouldShow && isAdded()) {

            // The circle's x is half the toolbar height and its y is the toolbar's vertical middle
            // in the window: a 112-pixel toolbar at window y 50 gives the point (56, 106).
            Target locShowcase = () -> {
                View toolbar = activity.findViewById(R.id.toolbar);
                final int[] loc = new int[2];
                toolbar.getLocationInWindow(loc);

                return new Point(toolbar.getHeight() / 2, loc[1] + toolbar.getHeight() / 2);
            };
            try {
                final ShowcaseView.Builder showcaseCircle = new ShowcaseView.Builder(activity);
                showcaseCircle.setTarget(locShowcase);
                showcaseCircle.setContentTitle(context.getString(R.string.tutorial_home_title));
                showcaseCircle.setContentText(context.getString(R.string.tutorial_home_message));
                showcaseCircle.setStyle(R.style.CustomShowcaseTheme);
                menuShowcase = showcaseCircle.build();
                menuShowcase.setOnShowcaseEventListener(showcaseListener);
            } catch (Exception e) {
                // A failure while building the tour is logged and the tour is skipped.
                Log.e(TAG, "Error initializing ShowcaseViewForDrawer()");
            }
        }
    }

    private void showSwatchTutorial() {
        boolean shouldShow = (swatchShowcase == null || !swatchShowcase.isShowing()) && activity!=null ;
        if (shouldShow && isAdded()) {

            // Centers the circle horizontally on the root view and vertically on the closest-match
            // swatch: a root width of 1080 and a swatch at window y 900 with height 200 give (540,
            // 1000).
            Target locShowcase = () -> {
                View match = swatchClosestMatch;
                final int[] loc = new int[2];
                match.getLocationInWindow(loc);

                return new Point(rootView.getWidth() / 2, loc[1] + match.getHeight() / 2);
            };
            try {
                final ShowcaseView.Builder showcaseCircle = new ShowcaseView.Builder(activity);
                showcaseCircle.setTarget(locShowcase);
                showcaseCircle.setContentTitle(context.getString(R.string.tutorial_swatch_title));
                showcaseCircle.setContentText(context.getString(R.string.tutorial_swatch_message));
                showcaseCircle.setStyle(R.style.CustomShowcaseTheme);
                swatchShowcase = showcaseCircle.build();
            } catch (Exception e) {
                Log.e(TAG, "Error initializing ShowcaseViewForSwatch()");
            }
            // The flag is cleared once the tour has been attempted, even if building it failed.
            prefs.edit().putBoolean("swatch_tutorial", false).apply();
        }
    }

    private void showDisconnectDuringScanError() {
        // A plain dialog with no buttons; the user closes it by back press or outside tap.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setMessage(context.getString(R.string.error_disconnect_during_scan));
        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showColorMatches() {

        // With no candidates the user is asked to pick a library, and the method returns without
        // touching any match views drawn earlier.
        if (colorMatches.isEmpty()) {
            infoHeader.setText(this.context.getString(R.string.title_get_started));
            infoHint.setText(this.context.getString(R.string.library_hint, this.context.getString(R.string.action_select_library)));
            infoContainer.setVisibility(View.VISIBLE);

            return;
        }

        for (int i = 0; i < colorMatches.size(); i++) {
            // Each paint is given the scan's Lab values so that its deltaE and its sort position
            // refer to this scan; set writes the same object back.
            Paint2 colorMatch = colorMatches.get(i);
            colorMatch.setScanLab(scannedLab);
            colorMatches.set(i, colorMatch);
        }

        // The first element after sorting is shown as the match, so Paint2's natural ordering
        // decides which paint appears.
        Collections.sort(colorMatches);

        // Takes up to three: 5 candidates give 3 and 2 give 2; only the first is used below.
        int count = (colorMatches.size() < 3 ? colorMatches.size() : 3);
        ArrayList<Paint2> closestColorMatches = new ArrayList<>(colorMatches.subList(0, count));

        if (closestColorMatches.size() == 0)
            return;
        Paint2 match = closestColorMatches.get(0);

        // deltaE 1.4 gives a great match, 3.0 a good one, and 5.0 or more a poor one, since 5.0 is
        // not below 5.0.
        if (match.deltaE < 2.0) {
            matchTitle.setText(this.context.getString(R.string.title_great_match));
        } else if (match.deltaE < 5.0) {
            matchTitle.setText(this.context.getString(R.string.title_good_match));
        } else {
            matchTitle.setText(this.context.getString(R.string.title_poor_match));
        }

        // Draw color swatch

        double[] xyz = ColorCodec.labToXyz(match.labValues, ColorCodecKeys.DEFAULT_REFERENCE);
        // The swatch is drawn from the paint's stored Lab values, converted to XYZ and then to RGB
        // with the library's default reference, not from the scanned color.
        short[] rgb = ColorCodec.xyzToRgb(xyz, ColorCodecKeys.DEFAULT_REFERENCE);

        GradientDrawable gradientDrawable = new GradientDrawable();
        int bgColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
        int contrastColor = SwatchShare.pickContrastColor(bgColor);
        gradientDrawable.setColor(bgColor);

        swatchClosestMatch.setBackground(gradientDrawable);
        colorNameLabel.setText(match.getName());
        colorIdLabel.setText(match.number);
        colorNameLabel.setTextColor(contrastColor);
        colorIdLabel.setTextColor(contrastColor);
        // The same contrast color goes on both labels and the logo tint so all three stay readable
        // on the swatch.
        nixLogoView.setColorFilter(contrastColor);

        colorNameLabel.setVisibility(View.VISIBLE);
        colorIdLabel.setVisibility(View.VISIBLE);
        nixLogoView.setVisibility(View.VISIBLE);
        scanMatchListContainer.setVisibility(View.VISIBLE);
        // The match card takes the place of the info prompt.
        infoContainer.setVisibility(View.GONE);

        // Set color match callbacks
        swatchClosestMatch.setOnClickListener(view -> listener.onColorMatchSelected(match));

        // menu_tutorial defaults to true, so the first match drawn starts the tour;
        // showcaseListener clears the flag once the tour is hidden.
        boolean isFirst = prefs.getBoolean("menu_tutorial", true);
        if (isFirst)
            showMenuTutorial();
    }

    /**
     * Copies the device's identity and battery fields into public fields that the host can read
     * after onScanUpdated; the dialog gets the battery level, capped at 100 (so 120 shows as 100),
     * only if it exists and is added.
     */
    public void loadDeviceInfo() {
        batteryLevel = device.getBatteryLevel();
        deviceModel = device.getModel();
        firmwareVersion = device.getFirmwareVersion();
        serialNumber = device.getSerialNumber();
        deviceId = device.getDeviceId();

        if ((connectDialog == null) || !connectDialog.isAdded())
            return;
        connectDialog.setDataReceived(true);
        connectDialog.showBatteryLevel(batteryLevel > 100 ? 100 : batteryLevel);
    }

    /**
     * The host activity's side of the contract; onScanUpdated follows battery, connect and
     * disconnect events so the host can refresh what it shows about the device.
     */
    public interface ScanFragmentListener {
        void setDeviceFragmentTag(String tag);

        void onColorMatchSelected(Paint2 paint);

        void onScanUpdated();

        void onLibrarySelected();
    }
}
