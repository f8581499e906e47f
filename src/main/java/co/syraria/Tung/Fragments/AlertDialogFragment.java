/*
 * A dialog fragment that shows an optional title, message, text input and up to two buttons from
 * the alert_dialog layout on a transparent window. Callers configure it through the setters and
 * the addXButton methods before it is shown; onCreateView then reads those fields once and reveals
 * only the views whose value was set. Each button runs its listener, if one was given, and then
 * dismisses the dialog. Only setInputEnabled and getInputText act on the live view, so the other
 * setters take effect only when the view is created after they are called.
 */
package co.syraria.Tung.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.syraria.Tung.R;

public class AlertDialogFragment extends DialogFragment {

    private String title = null;
    private String message = null;

    private TextView titleTV;
    private TextView messageTV;
    private View buttonDivider;
    private Button positiveButton;
    private Button neutralButton;
    private EditText editText;

    private String positiveButtonTitle;
    private String neutralButtonTitle;

    private boolean inputEnabled = false;

    public boolean dims = true;

    private View.OnClickListener positiveClick;
    private View.OnClickListener neutralClick;

    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Remove Dialog Title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window's content is set, which is why it is
        // done while building the Dialog rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Return the Dialog object
        return dialog;
    }


    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.alert_dialog, container, false);

        // Make background transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // dims is true by default; a caller that sets it to false before the view is created gets
        // no dimming behind the dialog.
        if (!dims) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Title header
        titleTV = (TextView) rootView.findViewById(R.id.title_text_view);

        // Add title if available
        if (this.title != null) {
            // A null title leaves titleTV with whatever visibility the layout gives it; the same
            // rule applies to the message below.
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(this.title);
        }

        // Message header
        messageTV = (TextView) rootView.findViewById(R.id.message_text_view);

        // Add message if available
        if (this.message != null) {
            messageTV.setVisibility(View.VISIBLE);
            messageTV.setText(this.message);
        }

        // EditText
        editText = (EditText) rootView.findViewById(R.id.edit_text);
        // Applies the flag stored by setInputEnabled, so input can be turned on before the view
        // exists.
        editText.setVisibility((this.inputEnabled ? View.VISIBLE : View.GONE));

        // Neutral Button
        neutralButton = (Button) rootView.findViewById(R.id.neutral_button);

        if (this.neutralButtonTitle != null) {
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(this.neutralButtonTitle);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (neutralClick != null) {
                        // The listener receives the button itself rather than the clicked view v.
                        // dismiss() follows in every case, so a listener cannot keep the dialog
                        // open.
                        neutralClick.onClick(neutralButton);
                    }
                    dismiss();
                }
            });
        }

        buttonDivider = rootView.findViewById(R.id.button_divider);

        // Positive Button
        positiveButton = (Button) rootView.findViewById(R.id.positive_button);

        if (this.positiveButtonTitle != null) {
            if (this.neutralButtonTitle != null) {
                // The divider appears only when both buttons are present.
                buttonDivider.setVisibility(View.VISIBLE);
            }
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(this.positiveButtonTitle);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (positiveClick != null) {
                        positiveClick.onClick(positiveButton);
                    }
                    dismiss();
                }
            });
        }

        return rootView;
    }

    // =========
    // Title
    // =========

    public void setTitle(String title) {
        this.title = title;
    }

    // =========
    // Message
    // =========

    public void setMessage(String message) {
        this.message = message;
    }

    // =========
    // Input
    // =========

    public void setInputEnabled(boolean inputEnabled) {
        // editText is null until onCreateView runs, so before then only the flag is stored; after
        // that, the live view changes too.
        if (editText != null) {
            editText.setVisibility((inputEnabled ? View.VISIBLE : View.GONE));
        }
        this.inputEnabled = inputEnabled;
    }

    public String getInputText() {
        // Returns an empty string if the view has not been created yet.
        if (editText != null) {
            return editText.getText().toString();
        }
        return "";
    }

    // =========
    // Buttons
    // =========

    public void addNeutralButton(String title, View.OnClickListener onClickListener) {
        // A non-null title is what makes the button appear; a null listener still gives a button
        // that only dismisses.
        this.neutralButtonTitle = title;
        this.neutralClick = onClickListener;
    }

    public void addPositiveButton(String title, View.OnClickListener onClickListener) {
        this.positiveButtonTitle = title;
        this.positiveClick = onClickListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
