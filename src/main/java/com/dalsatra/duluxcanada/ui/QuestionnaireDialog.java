package com.dalsatra.duluxcanada.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.duluxcanada.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A prompt asking for the user's usage, age, gender and whether or not they would like to
 * participate in the questionnaire.
 */
public class QuestionnaireDialog extends DialogFragment {
    /**
     * Used to invoke the host activity's method.
     */
    QuestionnaireListener listener;

    /**
     * The current context.
     */
    private Context context;
    /**
     * The host activity.
     */
    private FragmentActivity activity;

    /**
     * The customer field label.
     */
    private TextView customerHeading;
    /**
     * The room field label.
     */
    private TextView roomHeading;
    /**
     * The note field label.
     */
    private TextView noteHeading;

    /**
     * The button next to the customer field.
     */
    private ImageButton customerButton;
    /**
     * The button next to the room field.
     */
    private ImageButton roomButton;
    /**
     * The button next to the note field.
     */
    private ImageButton noteButton;

    /**
     * The customer field.
     */
    private EditText customerField;
    /**
     * The room field.
     */
    private EditText roomField;
    /**
     * The note field.
     */
    private EditText noteField;

    /**
     * The parent view.
     */
    private View dialogView;

    /**
     * Initializes UI elements.
     */
    private void bindViews() {
        // Requires dialogView to be inflated and context to be set. The shared layout's customer,
        // room and note widgets are relabelled here for usage, age and gender.
        customerHeading = dialogView.findViewById(R.id.customer_heading);
        roomHeading = dialogView.findViewById(R.id.room_heading);
        noteHeading = dialogView.findViewById(R.id.note_heading);
        customerField = dialogView.findViewById(R.id.customer_field);
        roomField = dialogView.findViewById(R.id.room_field);
        noteField = dialogView.findViewById(R.id.note_field);
        customerButton = dialogView.findViewById(R.id.customer_button);
        roomButton = dialogView.findViewById(R.id.room_button);
        noteButton = dialogView.findViewById(R.id.note_button);

        // Questionnaire-specific UI bindings
        // Choose appropriate visibility and labels for customer, room and note fields for the
        // questionnaire
        noteButton.setVisibility(View.VISIBLE);
        customerHeading.setText(context.getString(R.string.questionnaire_usage));
        roomHeading.setText(context.getString(R.string.questionnaire_age));
        noteHeading.setText(context.getString(R.string.questionnaire_gender));

        // These fields can't take focus, so their values come only from the popup menus below.
        customerField.setFocusable(false);
        roomField.setFocusable(false);
        noteField.setFocusable(false);

        // Show overflow menu for usages
        customerButton.setOnClickListener(view -> {
            // The menu entries are rebuilt from resources on every click.
            ArrayList<String> usageList = new ArrayList<>(Arrays.asList(
                    context.getResources().getStringArray(R.array.usages)
            ));
            PopupMenu popupMenu = new PopupMenu(context, customerButton);
            Menu menu = popupMenu.getMenu();
            for (String entry : usageList) {
                menu.add(entry);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                // Clearing first and then appending replaces any earlier choice.
                customerField.setText("");
                customerField.append(item.getTitle());
                // Enable the positive button only when all the fields are populated
                if (!roomField.getText().toString().isEmpty() &&
                        !noteField.getText().toString().isEmpty()) {
                    setPositiveEnabled(true);
                } else {
                    setPositiveEnabled(false);
                }
                return true;
            });
            popupMenu.show();
        });

        // Show overflow menu for ages
        roomButton.setOnClickListener(view -> {
            ArrayList<String> ageList = new ArrayList<>(Arrays.asList(
                    context.getResources().getStringArray(R.array.ages)
            ));
            PopupMenu popupMenu = new PopupMenu(context, roomButton);
            Menu menu = popupMenu.getMenu();
            for (String entry : ageList) {
                menu.add(entry);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                roomField.setText("");
                roomField.append(item.getTitle());
                // Enable the positive button only when all the fields are populated
                if (!customerField.getText().toString().isEmpty() &&
                        !noteField.getText().toString().isEmpty()) {
                    setPositiveEnabled(true);
                } else {
                    setPositiveEnabled(false);
                }
                return true;
            });
            popupMenu.show();
        });

        // Show overflow menu for genders
        noteButton.setOnClickListener(view -> {
            ArrayList<String> genderList = new ArrayList<>(Arrays.asList(
                    context.getResources().getStringArray(R.array.genders)
            ));
            PopupMenu popupMenu = new PopupMenu(context, noteButton);
            Menu menu = popupMenu.getMenu();
            for (String entry : genderList) {
                menu.add(entry);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                noteField.setText("");
                noteField.append(item.getTitle());
                // Enable the positive button only when all the fields are populated
                if (!roomField.getText().toString().isEmpty() &&
                        !customerField.getText().toString().isEmpty()) {
                    setPositiveEnabled(true);
                } else {
                    setPositiveEnabled(false);
                }
                return true;
            });
            popupMenu.show();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // We define the on-click listeners here since the buttons aren't created when
        // the listeners are defined in onCreateDialog().
        final AlertDialog dialog = (AlertDialog)getDialog();
        // Nothing is wired up when there is no dialog.
        if (dialog != null) {
            // Disable the positive button until all the fields are populated.
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setEnabled(false);

            // When the user clicks the "participate" button, send the data and
            // dismiss the dialog.
            button.setOnClickListener(view -> {
                // The argument order maps customerField to usage, roomField to age and noteField
                // to gender. listener must already be set through setListener.
                listener.onSubmitted(QuestionnaireDialog.this,
                        customerField.getText().toString(),
                        roomField.getText().toString(),
                        noteField.getText().toString());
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
        // Inflated with no parent; the builder places it inside the dialog.
        dialogView = inflater.inflate(R.layout.dialog_questionnaire, null);
        builder.setView(dialogView)
                .setTitle(context.getString(R.string.questionnaire_title))

                .setPositiveButton(R.string.questionnaire_participate, (dialog, which) -> {
                    // Left empty; the actual callback is set in onStart().
                })

                .setNegativeButton(R.string.action_skip, (dialog, id) ->
                        // Skip the questionnaire and dismiss the prompt
                        listener.onSkipped(QuestionnaireDialog.this));

        // This must follow the inflation above, because bindViews reads dialogView and its fields.
        bindViews();

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Enable/disable the positive button, (participate)
     *
     * @param isEnabled whether the button should be enabled
     */
    private void setPositiveEnabled(Boolean isEnabled) {
        // Does nothing when there is no dialog yet. isEnabled is unboxed, so passing null throws.
        final AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isEnabled);
        }
    }

    /**
     * Set the listener instance.
     *
     * @param listener the listener instance
     */
    public void setListener(QuestionnaireListener listener) {
        // Must be called before either button is clicked, since both call listener without a null
        // check.
        this.listener = listener;
    }

    /**
     * Callback methods for the questionnaire dialog.
     */
    public interface QuestionnaireListener {
        /**
         * The user has satisfied all required fields and submitted the dialog.
         *
         * @param dialog       the dialog instance
         * @param usagePattern the usage pattern of the paint
         * @param age          the user's age
         * @param gender       the user's gender
         */
        void onSubmitted(DialogFragment dialog, String usagePattern, String age,
                                  String gender);

        /**
         * The user chose to skip the questionnaire.
         *
         * @param dialog the dialog instance
         */
        void onSkipped(DialogFragment dialog);
    }
}
