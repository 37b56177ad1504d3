package com.dalsatra.duluxcanada.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.duluxcanada.R;
import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * The save prompt that populates a customer and room name.
 */
public class SaveDialog extends DialogFragment {
    /**
     * Invokes the host activity's callback method.
     */
    SaveListener listener;

    /**
     * The current context.
     */
    private Context context;
    /**
     * The host activity.
     */
    private FragmentActivity activity;

    /**
     * The overflow button for customer names.
     */
    private ImageButton customerButton;
    /**
     * The overflow button for room names.
     */
    private ImageButton roomButton;

    /**
     * The customer name field.
     */
    EditText customerField;
    /**
     * The room name field.
     */
    EditText roomField;
    /**
     * The note field.
     */
    EditText noteField;

    /**
     * The parent view.
     */
    View dialogView;

    /**
     * Initializes UI elements.
     */
    private void bindViews() {
        customerField = dialogView.findViewById(R.id.customer_field);
        roomField = dialogView.findViewById(R.id.room_field);
        noteField = dialogView.findViewById(R.id.note_field);
        customerButton = dialogView.findViewById(R.id.customer_button);
        roomButton = dialogView.findViewById(R.id.room_button);

        // Prefills the last saved customer and room, or leaves each empty when nothing is stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        customerField.setText("");
        customerField.append(preferences.getString("last_customer", ""));
        roomField.setText("");
        roomField.append(preferences.getString("last_room", ""));

        // Show overflow menu for customer names
        customerButton.setOnClickListener(view -> {
            ArrayList<String> customerList =
                    ColorDatabaseHelper.getInstance(context).getCustomerNames();
            // With no saved customers the button does nothing.
            if (customerList.isEmpty()) {
                return;
            }
            PopupMenu popupMenu = new PopupMenu(context, customerButton);
            Menu menu = popupMenu.getMenu();
            for (String entry : customerList) {
                menu.add(entry);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                customerField.setText("");
                customerField.append(item.getTitle());
                return true;
            });
            popupMenu.show();
        });

        // Show overflow menu for room names
        roomButton.setOnClickListener(view -> {
            ArrayList<String> roomList = new ArrayList<>(Arrays.asList(
                    context.getResources().getStringArray(R.array.rooms)
            ));

            // Sort the hard-coded room names alphabetically
            Collections.sort(roomList);

            // Add any custom room names for the selected customer.
            if (!customerField.getText().toString().isEmpty()) {
                // Custom rooms are looked up by the exact text currently in the customer field.
                roomList.addAll(ColorDatabaseHelper.getInstance(context).getRoomNames(
                        customerField.getText().toString()
                ));
            }
            Collections.sort(roomList);

            // Remove duplicates
            LinkedHashSet<String> hashSet = new LinkedHashSet<>(roomList);
            ArrayList<String> cleanedRoomList = new ArrayList<>(hashSet);
            PopupMenu popupMenu = new PopupMenu(context, roomButton);
            Menu menu = popupMenu.getMenu();
            for (String entry : cleanedRoomList) {
                menu.add(entry);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                roomField.setText("");
                roomField.append(item.getTitle());
                return true;
            });
            popupMenu.show();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog the system rebuilt, after a rotation, has lost its listener: it closes.
        if (listener == null) {
            dismiss();
            return;
        }
        // We define the on-click listeners here since the buttons aren't created when
        // the listeners are defined in onCreateDialog().
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // When the user clicks "OK", send the data and dismiss the dialog if all the fields
            // were populated.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Customer is checked before room, so only one toast shows at a time. Text made
                // only of spaces passes.
                if (customerField.getText().toString().isEmpty()) {
                    Toast.makeText(context,
                            context.getString(R.string.save_empty_customer),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (roomField.getText().toString().isEmpty()) {
                    Toast.makeText(context,
                            context.getString(R.string.save_empty_room),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // No values are passed; the listener must read the package-visible fields.
                listener.onConfirmed(SaveDialog.this);
                dismiss();
            });
        }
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, R.style.AlertDialogStyle);

        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_save, null);
        builder.setView(dialogView)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // Left empty; the actual callback is set in onStart().
                })
                .setNegativeButton(R.string.cancel, (dialog, id) ->
                        // Cancel and dismiss the prompt.
                        listener.onCancelled(SaveDialog.this));
        // Needs the dialogView inflated above. bindViews also reads preferences through context,
        // which onAttach(Context) must have set.
        bindViews();
        return builder.create();
    }

    /**
     * Sets the listener instance.
     *
     * @param callbackInstance the listener instance
     */
    void setListener(SaveListener callbackInstance) {
        listener = callbackInstance;
    }

    /**
     * Callback methods for the save prompt.
     */
    public interface SaveListener {
        void onConfirmed(DialogFragment dialog);

        void onCancelled(DialogFragment dialog);
    }
}
