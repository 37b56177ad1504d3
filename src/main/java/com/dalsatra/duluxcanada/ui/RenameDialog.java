package com.dalsatra.duluxcanada.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.duluxcanada.R;

/**
 * The renaming prompt.
 */
public class RenameDialog extends DialogFragment {
    /**
     * Invokes the host activity's callback method.
     */
    RenameListener listener;

    /**
     * The current context.
     */
    private Context context;
    /**
     * The host activity.
     */
    private FragmentActivity activity;

    /**
     * The name field heading.
     */
    private TextView nameHeading;

    /**
     * The name field.
     */
    EditText nameField;

    /**
     * The current name.
     */
    String currentName = "";

    /**
     * Flag for whether we're editing a customer or a room name.
     */
    private Boolean isCustomer = true;

    /**
     * The parent view.
     */
    private View dialogView;

    /**
     * Initializes UI elements.
     */
    private void bindViews() {
        nameField = dialogView.findViewById(R.id.name_field);
        nameHeading = dialogView.findViewById(R.id.name_heading);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Choose appropriate heading for the name field
        if (isCustomer) {
            nameHeading.setText(context.getString(R.string.title_customer_name));
        } else {
            nameHeading.setText(context.getString(R.string.title_room));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog the system rebuilt, after a rotation, has lost its listener: it closes.
        if (listener == null) {
            dismiss();
            return;
        }
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Replacing the builder's listener keeps the dialog open on an empty name, so the
            // toast can be shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Send the data and dismiss the dialog if name field is populated
                if (!nameField.getText().toString().isEmpty()) {
                    // The new name is not passed; it stays in nameField, which is package-visible.
                    listener.onConfirmed(RenameDialog.this, isCustomer);
                    dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.save_empty_name),
                            Toast.LENGTH_LONG).show();
                }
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
        dialogView = inflater.inflate(R.layout.dialog_rename, null);
        builder.setView(dialogView)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // Left empty; the actual callback is set in onStart().
                })
                .setNegativeButton(R.string.cancel, (dialog, id) ->
                        // Cancel and dismiss the prompt.
                        listener.onCancelled(RenameDialog.this));
        // Needs the dialogView inflated just above.
        bindViews();
        // Filled once, here: onResume() runs again on return to the app and keeps an edit.
        nameField.setText("");
        nameField.append(currentName);
        return builder.create();
    }

    /**
     * Sets the current name.
     *
     * @param name the current name
     */
    void setCurrentName(String name) {
        currentName = name;
    }

    /**
     * Sets the listener instance.
     *
     * @param listener the listener instance
     */
    void setListener(RenameListener listener) {
        this.listener = listener;
    }

    /**
     * Callback methods for the renaming prompt.
     */
    public interface RenameListener {
        void onConfirmed(DialogFragment dialog, Boolean isCustomer);

        void onCancelled(DialogFragment dialog);
    }

    /**
     * Sets whether we're editing a customer or a room name.
     *
     * @param customerMode true for customer, or false for room
     */
    void setCustomerMode(Boolean customerMode) {
        isCustomer = customerMode;
    }
}
