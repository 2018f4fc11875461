/*
 * Builds an AlertDialog with one or two buttons whose labels and callbacks follow a ButtonType
 * chosen by one of the set...Args methods. One of those methods must run before the dialog is
 * created: it stores the title, message, labels and listeners in fields and sets argsSet, which
 * onCreateDialog checks. Button clicks and back or cancel events go through onPositiveClicked,
 * onNegativeClicked and onCancelled. Each of these calls the listener that matches the current
 * type, if one is set, and then dismisses the dialog. When set...Args is called more than once,
 * the last call decides the type.
 */
package app.contacts2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.log.LogBuilder;
import app.log.StringUtils;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * OK_ONLY and BUTTON1 show only a positive button, while OK_CANCEL, YES_NO and BUTTON2 add a
     * negative one; BUTTON1 and BUTTON2 take labels from the caller, and the others use string
     * resources.
     */
    public enum ButtonType {
        OK_ONLY,
        OK_CANCEL,
        YES_NO,
        BUTTON1,
        BUTTON2, // 「左ボタンの文言」「右ボタンの文言」
    }

    /**
     * Null until a set...Args method runs; a switch on a null enum throws, so onCreateDialog stops
     * early when argsSet is false.
     */
    private ButtonType buttonType;

    private String title;
    private String message;
    private String leftButtonText;
    private String rightButtonText;
    /**
     * Held only in instance fields, not in fragment arguments, so an instance the framework
     * creates on its own starts with this false.
     */
    private boolean argsSet = false;

    public interface OkOnlyListener {
        void onOk();
    }
    private OkOnlyListener okOnlyListener;

    public interface CancelListener {
        void onCancel();
    }
    private CancelListener cancelListener;

    public interface OkCancelListener {
        void onPositiveClick();
        void onNegativeClick();
    }
    private OkCancelListener okCancelListener;

    public interface Button1Listener {
        void onButton1Click();
    }
    private Button1Listener button1Listener;

    public interface Button2Listener {
        void onButton2Positive();
        void onButton2Negative();
    }
    private Button2Listener button2Listener;

    /**
     * For YES_NO the positive button only closes the dialog.
     */
    private void onPositiveClicked() {
        switch (buttonType) {
            case OK_ONLY:
                if (okOnlyListener != null) {
                    okOnlyListener.onOk();
                }
                break;

            case OK_CANCEL:
                if (okCancelListener != null) {
                    okCancelListener.onPositiveClick();
                }
                break;

            case BUTTON1:
                if (button1Listener != null) {
                    button1Listener.onButton1Click();
                }
                break;

            case BUTTON2:
                if (button2Listener != null) {
                    button2Listener.onButton2Positive();
                }
                break;

            case YES_NO:
                break;
        }
        dismiss();
    }

    /**
     * OK_ONLY and BUTTON1 never get a negative button (see hasNegativeButton), so their case does
     * nothing.
     */
    private void onNegativeClicked() {
        switch (buttonType) {
            case OK_ONLY:
            case BUTTON1:
                break;

            case OK_CANCEL:
                if (okCancelListener != null) {
                    okCancelListener.onNegativeClick();
                }
                break;

            case BUTTON2:
                if (button2Listener != null) {
                    button2Listener.onButton2Negative();
                }
                break;

            case YES_NO:
                break;
        }
        dismiss();
    }

    /**
     * All types report to the same cancelListener, which stays null when the dialog is set up
     * through setOkCancelArgs or setOkOnlyArgs.
     */
    private void onCancelled() {
        switch (buttonType) {
            case OK_ONLY:
            case OK_CANCEL:
            case BUTTON1:
            case BUTTON2:
            case YES_NO:
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                break;
        }
        dismiss();
    }

    /**
     * BUTTON2 puts the caller's left label on the negative button; the empty strings for
     * single-button types are never used because hasNegativeButton is false for them.
     */
    private String getNegativeButtonText() {
        switch (buttonType) {
            case OK_ONLY:
                return "";

            case OK_CANCEL:
                return getString(2131755498);

            case YES_NO:
                return getString(2131755617);

            case BUTTON1:
                return "";

            case BUTTON2:
                return this.leftButtonText;
        }
        return "";
    }

    /**
     * Example: setButton2Args with left "No" and right "Yes" puts Yes on the positive button and
     * No on the negative one; BUTTON1 uses rightButtonText the same way.
     */
    private String getPositiveButtonText() {
        switch (buttonType) {
            case OK_ONLY:
            case OK_CANCEL:
                return getString(2131755629);

            case YES_NO:
                return getString(2131755773);

            case BUTTON1:
            case BUTTON2:
                return this.rightButtonText;
        }
        return "";
    }

    /**
     * Matches getNegativeButtonText: it returns true exactly for the types whose negative label is
     * not forced empty.
     */
    private boolean hasNegativeButton() {
        switch (buttonType) {
            case OK_ONLY:
            case BUTTON1:
                return false;

            case OK_CANCEL:
            case YES_NO:
            case BUTTON2:
                return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag(getClass().getSimpleName())
                .withMessage("onCreateDialog")
                .log();

        // Dismisses, then still returns a plain Dialog because this method must hand the framework
        // a Dialog.
        if (!argsSet) {
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag(getClass().getSimpleName())
                    .withMessage("illegal case.")
                    .log();
            dismiss();
            return new Dialog(getActivity());
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Title and message are added only when non-empty, so null or empty values leave them out.
        if (StringUtils.isNotEmpty(this.title)) {
           builder.setTitle(this.title);
        }
        if (StringUtils.isNotEmpty(this.message)) {
            builder.setMessage(this.message);
        }
        builder.setPositiveButton(getPositiveButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClicked();
            }
        });
        if (hasNegativeButton()) {
            builder.setNegativeButton(getNegativeButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeClicked();
                }
            });
        }
        // Consuming the BACK key-up event stops the dialog's own back handling, so onCancelled
        // runs once per press; the key-down event is passed on.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                    if (KeyEvent.ACTION_UP == event.getAction()) {
                        onCancelled();
                        return true;
                    }
                }
                return false;
            }
        });
        return builder.create();
    }

    /**
     * Covers cancels other than the BACK key handled above, such as a tap outside the dialog when
     * cancelling on outside touch is enabled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        onCancelled();
    }

    /**
     * Must run before the fragment is shown; only rightButtonText and button1Listener are used for
     * this type.
     */
    public void setButton1Args(
            final String title,
            final String message,
            final String rightButtonText,
            final Button1Listener button1Listener,
            final CancelListener cancelListener) {
        this.buttonType = ButtonType.BUTTON1;
        this.title = title;
        this.message = message;
        this.argsSet = true;
        this.button1Listener = button1Listener;
        this.rightButtonText = rightButtonText;
        this.cancelListener = cancelListener;
    }

    public void setButton2Args(
            final String title,
            final String message,
            final String leftButtonText,
            final String rightButtonText,
            final Button2Listener button2Listener,
            final CancelListener cancelListener) {
        this.buttonType = ButtonType.BUTTON2;
        this.title = title;
        this.message = message;
        this.argsSet = true;
        this.button2Listener = button2Listener;
        this.leftButtonText = leftButtonText;
        this.rightButtonText = rightButtonText;
        this.cancelListener = cancelListener;
    }

    /**
     * Passes a null CancelListener, so a back press or other cancel only dismisses.
     */
    public void setOkCancelArgs(
            final String title,
            final String message,
            final OkCancelListener okCancelListener) {
        setOkCancelArgsWithCancel(title, message, okCancelListener, null);
    }

    public void setOkCancelArgsWithCancel(
            final String title,
            final String message,
            final OkCancelListener okCancelListener,
            final CancelListener cancelListener) {
        this.buttonType = ButtonType.OK_CANCEL;
        this.title = title;
        this.message = message;
        this.argsSet = true;
        this.okCancelListener = okCancelListener;
        this.cancelListener = cancelListener;
    }

    /**
     * Passes a null CancelListener, so a back press or other cancel only dismisses.
     */
    public void setOkOnlyArgs(String title, String message, OkOnlyListener okOnlyListener) {
        setOkOnlyArgsWithCancel(title, message, okOnlyListener, null);
    }

    public void setOkOnlyArgsWithCancel(
            final String title,
            final String message,
            final OkOnlyListener okOnlyListener,
            final CancelListener cancelListener) {
        this.buttonType = ButtonType.OK_ONLY;
        this.title = title;
        this.message = message;
        this.argsSet = true;
        this.okOnlyListener = okOnlyListener;
        this.cancelListener = cancelListener;
    }
}
