/*
 * Maps dialer label and hint screens and DTMF error codes to string resource ids; the context
 * parameters are not read.
 */
package phone.util;

import android.content.Context;

import jp.ralnetro.android.smartphonebook.R;

public abstract class ResourceIds {
    public static int getLabelRes(Context context){
        int resId = -1;
        resId = R.string.ringing_dialer_label;
        return resId;
    }

    public static int getHintRes(Context context){
        int resId = -1;
        resId = R.string.ringing_dialer_hint;;
        return resId;
    }

    public static int getErrorMessageRes(int errorCode) {
        // Code 1 and code 2 get specific messages; every other code, including 0 and negatives,
        // gets the generic one.
        switch (errorCode) {

            case 1:
                return R.string.ringing_dtmf_error;

            case 2:
                return R.string.ringing_dtmf_oversize;
        }
        return R.string.ringing_dtmf_unknown_error;
    }
}
