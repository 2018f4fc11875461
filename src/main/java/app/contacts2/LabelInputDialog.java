package app.contacts2;

import app.log.LogBuilder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.fragment.app.e_2;
import jp.ralnetro.android.smartphonebook.R;

/**
 * The entered text is reported from onDismiss, so every way of dismissing delivers the current
 * text, even an empty one.
 */
public class LabelInputDialog extends e_2 {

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
    public Dialog Z1(Bundle savedInstanceState) {
        LogBuilder.debug().withPriority(2).withTag(getClass().getSimpleName()).withMessage("onCreateDialog").log();
        if (!ready) {
            LogBuilder.debug().withPriority(2).withTag(getClass().getSimpleName()).withMessage("illegal case.").log();
            V1();
            return new Dialog(o());
        }
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(o());
        builder.p(R.string.contactsActivity_buttonAdd);
        input = new EditText(o());
        if (limitLength) {
            // With limitLength set, input is capped at 15 characters.
            InputFilter[] filters = {new InputFilter.LengthFilter(15)};
            input.setFilters(filters);
        }
        builder.r(input);
        builder.l(R.string.common_btnClose, null);
        return builder.a();
    }

    public void configure(boolean limitLength, OnLabelEnteredListener listener) {
        this.limitLength = limitLength;
        this.listener = listener;
        ready = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // input stays null when configure was never called, so no label is reported then.
        if (input != null) {
            LogBuilder.debug().withPriority(2).withTag("UI").withKeyValue("input label", input.getText().toString()).log();
            if (listener != null) {
                listener.onLabelEntered(input.getText().toString());
            }
        }
        super.onDismiss(dialog);
    }
}
