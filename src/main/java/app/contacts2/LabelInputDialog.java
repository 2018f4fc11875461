/*
 * Asks the user for a free-text label in a single EditText and hands the text to a listener when
 * the dialog goes away. configure must be called first. Otherwise onCreateDialog closes
 * immediately and no text is reported.
 */
package app.contacts2;

import app.log.LogBuilder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import jp.ralnetro.android.smartphonebook.R;

public class LabelInputDialog extends DialogFragment {

    public interface OnLabelEnteredListener {
        void onLabelEntered(String label);
    }

    private boolean limitLength = false;
    private OnLabelEnteredListener listener = null;
    private EditText input = null;
    private boolean ready = false;

    public LabelInputDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogBuilder.debug().withPriority(2).withTag(getClass().getSimpleName()).withMessage("onCreateDialog").log();
        if (!ready) {
            LogBuilder.debug().withPriority(2).withTag(getClass().getSimpleName()).withMessage("illegal case.").log();
            dismiss();
            return new Dialog(getActivity());
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.contactsActivity_buttonAdd);
        input = new EditText(getActivity());
        // With limitLength set, the field accepts at most 15 characters.
        if (limitLength) {
            InputFilter[] filters = {new InputFilter.LengthFilter(15)};
            input.setFilters(filters);
        }
        builder.setView(input);
        // The button has no click handler, so it only closes the dialog, and the text is delivered
        // from onDismiss.
        builder.setPositiveButton(R.string.common_btnClose, null);
        return builder.create();
    }

    public void configure(boolean limitLength, OnLabelEnteredListener listener) {
        this.limitLength = limitLength;
        this.listener = listener;
        ready = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (input != null) {
            LogBuilder.debug().withPriority(2).withTag("UI").withKeyValue("input label", input.getText().toString()).log();
            if (listener != null) {
                listener.onLabelEntered(input.getText().toString());
            }
        }
        super.onDismiss(dialog);
    }
}
