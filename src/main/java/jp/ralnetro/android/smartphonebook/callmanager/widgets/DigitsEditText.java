/*
 * Provides the dialpad's number field, which holds the dialled text but keeps the soft keyboard
 * closed. The constructor turns off suggestions and show-on-focus and keeps the text selectable.
 * onFocusChanged and onTouchEvent each close the keyboard when this view holds the input method.
 * getNumbers returns the text filtered through DeviceUtils.digitsOnly.
 */
package jp.ralnetro.android.smartphonebook.callmanager.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import phone.util.DeviceUtils;

public class DigitsEditText extends AppCompatEditText {
    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // OR-ing in the flag keeps whatever input type the XML set and only adds no-suggestions.
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setShowSoftInputOnFocus(false);
        setTextIsSelectable(true);
    }

    public boolean isTextEmpty() {
        return length() == 0;
    }

    public String getNumbers() {
        String digits = getText().toString();
        return DeviceUtils.digitsOnly(digits);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Hides the keyboard when the focus changes
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null && inputMethodManager.isActive(this)) {
            // Hides the keyboard only when this view holds the input method. This applies even
            // though setShowSoftInputOnFocus(false) was set.
            inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call runs first so selection and cursor placement still happen; any keyboard
        // the touch opened is hidden afterwards.
        final boolean ret = super.onTouchEvent(event);
        // hide the keyboard after handling the touch
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
        return ret;
    }
}
