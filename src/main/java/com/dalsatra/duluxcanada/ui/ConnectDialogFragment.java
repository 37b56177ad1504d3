/*
 * Runs a Bluetooth LE scan in a dialog, picks the one device whose signal is clearly strongest,
 * and then shows connection progress as the host reports it. onCreateDialog builds the view once;
 * onResume then either starts a scan or, when setDeviceAddress gave an address, shows the
 * reconnecting state, and finally calls listener.onScanRequested. The scan callback keeps
 * scannedDevices sorted while a CountDownTimer inspects its first two entries every 2.5 s. The
 * host drives the later steps through setDataReceived, showBatteryLevel and showConnectTimeout.
 * onDismiss stops the scan and timer and tells the listener, which must be set before the dialog
 * resumes or the dialog closes itself.
 */
package com.dalsatra.duluxcanada.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvetra.dalsatra_lib.BleScanner;
import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.util.RssiComparator;
import com.dalsatra.duluxcanada.util.Pair;
import com.dalsatra.duluxcanada.util.SwatchShare;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog that scans for a nearby sensor over Bluetooth LE and shows the
 * connection progress. Events are reported to the
 * {@link ConnectDialogFragment.ConnectListener} set with setListener.
 */
public class ConnectDialogFragment extends DialogFragment {
	private static final String TAG = ConnectDialogFragment.class.getSimpleName();
	/**
	 * One entry per device address, holding the latest RSSI; the scan callback writes it, the
	 * timer ticks read it, and startScan clears it.
	 */
	private ArrayList<Pair<BluetoothDevice, Integer>> scannedDevices = new ArrayList<>();
	ConnectListener listener;
	private Context context;
	private FragmentActivity activity;
	private View dialogView;
	private Dialog dialog;

	private ImageView searchingCheckbox;
	private ImageView dataCheckbox;
	private ImageView batteryCheckbox;
	private ImageView blinkCheckbox;
	private ImageView progressIcon;
	private ProgressBar progressBar;

	private TextView progressLabel;
	private TextView searchingLabel;
	private TextView dataLabel;
	private TextView blinkLabel;
	private TextView batteryLabel;
	private TextView connectionErrorLabel;

	private CountDownTimer scanTimer;

	private BleScanner scanner;

	private String deviceAddress;
	/**
	 * Set once a tick has made a decision, so later ticks and onFinish do nothing and the
	 * search-timeout error cannot overwrite a found or multiple-device result.
	 */
	private boolean scanDone = false;

	private String deviceKind;
	/**
	 * Set when the auto-dismiss delay fires while the dialog is not resumed; onResume checks it
	 * and dismisses.
	 */
	private Boolean dismissPending = false;

	/**
	 * Counts timer ticks since startScan; the first three are ignored so the list can fill before
	 * a choice is made.
	 */
	private int tickCount;

	/**
	 * Needs dialogView already inflated and context from onAttach. setCancelable(false) keeps the
	 * back key from closing the dialog until updateOkButton enables the button.
	 */
	private void initViews() {
		searchingCheckbox = dialogView.findViewById(R.id.checkbox_searching);
		dataCheckbox = dialogView.findViewById(R.id.checkbox_device_data);
		blinkCheckbox = dialogView.findViewById(R.id.checkbox_blink);
		batteryCheckbox = dialogView.findViewById(R.id.checkbox_battery);

		progressIcon = dialogView.findViewById(R.id.progress_icon);

		progressBar = dialogView.findViewById(R.id.progressBar);
		progressLabel = dialogView.findViewById(R.id.progress_label);
		searchingLabel = dialogView.findViewById(R.id.searching_label);
		dataLabel = dialogView.findViewById(R.id.device_data_label);
		blinkLabel = dialogView.findViewById(R.id.device_blink_label);
		batteryLabel = dialogView.findViewById(R.id.device_battery_label);

		connectionErrorLabel = dialogView.findViewById(R.id.connection_error);

		searchingLabel.setText(getString(R.string.device_searching));
		dataLabel.setText(getString(R.string.device_data_waiting));
		batteryLabel.setText(getString(R.string.device_battery_check));

		scanner = new BleScanner(context);

		setCancelable(false);
	}

	/**
	 * Callers set connectionErrorLabel's text first; this hides every progress row and turns the
	 * button into an enabled OK.
	 */
	private void showErrorState() {
		searchingCheckbox.setVisibility(View.GONE);
		dataCheckbox.setVisibility(View.GONE);
		blinkCheckbox.setVisibility(View.GONE);
		batteryCheckbox.setVisibility(View.GONE);

		searchingLabel.setVisibility(View.GONE);
		dataLabel.setVisibility(View.GONE);
		blinkLabel.setVisibility(View.GONE);
		batteryLabel.setVisibility(View.GONE);

		progressLabel.setVisibility(View.GONE);
		progressBar.setVisibility(View.INVISIBLE);
		progressIcon.setVisibility(View.VISIBLE);
		connectionErrorLabel.setVisibility(View.VISIBLE);

		updateOkButton(context.getString(R.string.ok), true);
	}

	/**
	 * For an address already in the list only its RSSI is replaced, otherwise a new entry is
	 * added, so repeated advertisements never duplicate a device. The whole list is re-sorted
	 * after every advertisement.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord) {
			boolean updatedRecord = false;

			for (Pair<BluetoothDevice, Integer> dev : scannedDevices) {
				BluetoothDevice eventDev = dev.first;

				// Devices are matched by address string, not by object identity.
				if (eventDev.getAddress().compareTo(bluetoothDevice.getAddress()) == 0) {
					dev.second = rssi;
					updatedRecord = true;
				}
			}

			if (!updatedRecord) {
				scannedDevices.add(new Pair<>(bluetoothDevice, rssi));
			}

			// sort
			Collections.sort(scannedDevices, new RssiComparator());
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// A dialog the system rebuilt, after a rotation, has no listener and closes as well.
		if (dismissPending || listener == null) {
			dismiss();
			return;
		}

		// A null or empty address means no known device, so a fresh scan starts.
		if (deviceAddress == null || deviceAddress.isEmpty()) {
			startScan();
		} else {
			// Device address already known: show the reconnecting state
			searchingLabel.setText(getString(R.string.device_reconnecting));
			searchingCheckbox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bluetooth_connected_black_24dp));
			searchingCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
		}

		// deviceKind fills the multiple-devices error message.
		if (getResources().getBoolean(R.bool.isTab)) {
			deviceKind = getString(R.string.device_tablet);
		} else {
			deviceKind = getString(R.string.device_phone);
		}

		listener.onScanRequested();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built only once, so the views and the scanner are created once per
		// fragment instance.
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

			dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_connect, null);
			builder.setView(dialogView);
			// The single negative button serves as Cancel or OK; dismissing goes through
			// onDismiss, which does the cleanup.
			builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismiss());

			initViews();

			dialog = builder.create();
		}

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (scanner.isScanning()) {
			scanner.stopScan();
		}

		if (scanTimer != null) {
			scanTimer.cancel();
		}

		if (listener != null) {
			listener.onDismissed();
		}
	}

	/**
	 * Host-called when connecting fails after a device was chosen; it reuses the error layout with
	 * the connect-timeout text.
	 */
	void showConnectTimeout() {
		connectionErrorLabel.setText(R.string.device_connect_timeout);
		showErrorState();
	}

	void setDeviceAddress(String macAddress) {
		deviceAddress = macAddress;
	}

	/**
	 * Below 20 an alert icon is shown; from 20 up the full-battery bitmap is passed with the level
	 * to SwatchShare.applyFadeMask. For example, 19 gives the alert icon and 20 the masked bitmap.
	 * The dialog then switches to the connected state, enables OK and schedules the auto-dismiss.
	 */
	void showBatteryLevel(int level) {
		if (level < 20) {
			batteryCheckbox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_battery_alert_black_24dp));
		} else {
			Bitmap batteryBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_battery_full_black_24dp);
			Bitmap maskedBmp = SwatchShare.applyFadeMask(level, batteryBmp);

			BitmapDrawable batteryDrawable = new BitmapDrawable(getResources(), maskedBmp);
			batteryCheckbox.setImageDrawable(batteryDrawable);
		}

		batteryCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
		batteryLabel.setText(getString(R.string.device_battery_level, level));

		progressLabel.setText(getString(R.string.device_connected));

		progressBar.setVisibility(View.INVISIBLE);
		progressIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_black_48dp));
		progressIcon.setVisibility(View.VISIBLE);

		updateOkButton(context.getString(R.string.ok), true);

		// A no-argument Handler posts to the looper of the calling thread.
		Handler handler = new Handler();

		// Auto-dismisses 10000 ms after connecting. If isResumed() is false at that moment, dismissPending
		// makes the next onResume() call dismiss instead.
		handler.postDelayed(() -> {
			if (isResumed()) {
				dismiss();
			} else {
				dismissPending = true;
			}
		}, 10000L);
	}

	@Override
	public void onAttach(Context context) {
		// Stores the context that initViews later uses for the scanner and resources.
		super.onAttach(context);

		this.context = context;

		try {
			activity = getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must extent FragmentActivity");
		}
	}

	void setListener(ConnectListener lis) {
		listener = lis;
	}

	/**
	 * true marks both the data row and the blink row as done; false resets only the data row to
	 * waiting and grey and leaves the blink row as it is.
	 */
	void setDataReceived(Boolean val) {
		if (val) {
			dataCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
			blinkCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));

			dataCheckbox.setVisibility(View.VISIBLE);
			blinkCheckbox.setVisibility(View.VISIBLE);

			dataLabel.setText(getString(R.string.device_data_received));
			blinkLabel.setText(getString(R.string.device_blinked));
		} else {
			dataLabel.setText(getString(R.string.device_data_waiting));
			dataCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.darkGray));
		}
	}

	private void updateOkButton(String label, boolean enabled) {
		// The negative button is the dialog's only button; its enabled state also sets whether the
		// back key can close the dialog.
		Button btnOk = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
		btnOk.setText(label);
		btnOk.setEnabled(enabled);

		setCancelable(enabled);
	}

	/**
	 * Resets the tick count, cancels any earlier timer and empties the list before starting a
	 * 30000 ms scan. If the scanner does not report scanning, the dialog closes and a
	 * Bluetooth-state toast is shown instead.
	 */
	private void startScan() {
		tickCount = 0;
		if (scanTimer != null) {
			scanTimer.cancel();
		}

		scannedDevices.clear();
		scanner.startScan(scanCallback, 30000L);

		if (!scanner.isScanning()) {
			dismiss();
			Toast.makeText(context, context.getString(R.string.bluetooth_state_error), Toast.LENGTH_LONG).show();
		} else {
			// 30 s total with a tick every 2.5 s; since ticks 0 to 2 are skipped, the first
			// decision comes about 7.5 s after start.
			scanTimer = new CountDownTimer(30000, 2500L) {
				@Override
				public void onFinish() {
					// Reached when no tick made a decision within 30 s.
					if (scanDone) {
						return;
					}

					connectionErrorLabel.setText(R.string.device_search_timeout);
					showErrorState();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					if (scanDone) {
						return;
					}

					if (tickCount++ < 3) {
						// skip the first three ticks
						return;
					}

					// The first two sorted entries are compared against -60. For example, -50 and
					// -70 connects to the first device, -50 and -55 aborts as ambiguous, and -65
					// waits for the next tick. With only one device, rssi2 stays -100 and never
					// counts as a rival.
					if (scannedDevices.size() > 0) {
						Pair<BluetoothDevice, Integer> dev1 = scannedDevices.get(0);
						long rssi1 = dev1.second;
						long rssi2 = -100L;

						if (scannedDevices.size() > 1) {
							Pair<BluetoothDevice, Integer> dev2 = scannedDevices.get(1);
							rssi2 = dev2.second;
						}

						String addr = dev1.first.getAddress();
						Log.d(TAG, "Found device " + addr + " with RSSI " + String.format("%d", rssi1));

						if (rssi1 > -60L) {
							scanTimer.cancel();
							scanDone = true;

							if (rssi2 > -60L) {
								// abort connect
								scanner.stopScan();
								connectionErrorLabel.setText(getString(R.string.device_search_multiple, deviceKind));
								showErrorState();
							} else {
								// The button stays disabled while connecting; showBatteryLevel or
								// showConnectTimeout re-enables it.
								updateOkButton(context.getString(R.string.cancel), false);

								scanner.stopScan();
								// The scan is stopped before the device is handed to the host.
								listener.onDeviceSelected(dev1.first);

								searchingCheckbox.setVisibility(View.VISIBLE);
								searchingCheckbox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bluetooth_connected_black_24dp));
								searchingCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));

								searchingLabel.setText(getString(R.string.device_found));
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * onScanRequested is called from onResume, onDeviceSelected at most once per scan, and
	 * onDismissed from onDismiss.
	 */
	public interface ConnectListener {
		void onScanRequested();

		void onDeviceSelected(BluetoothDevice device);

		void onDismissed();
	}
}
