package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

/**
 * A dialog without a title bar that shows one layout and closes on a tap outside it.
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }
}
