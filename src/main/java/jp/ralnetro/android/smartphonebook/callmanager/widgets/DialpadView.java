/*
 * Lays out the dialpad as a LinearLayout whose key buttons and digits field come from inflated
 * XML. When inflation finishes, onFinishInflate gives each of the twelve keys its drawable and
 * then makes the digits field fully editable. Hover events are reported as handled, so the layout
 * shows no hover reaction. setDigitsCanBeEdited can also be called later to lock or unlock the
 * digits field.
 */
package jp.ralnetro.android.smartphonebook.callmanager.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.ralnetro.android.smartphonebook.R;

public class DialpadView extends LinearLayout {

    /**
     * This is the constructor used during XML inflation; it passes defStyle 0, so no default style
     * attribute is applied.
     */
    public DialpadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialpadView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
    }

    // Setting the Button images
    private void setButtonImages() {
        // findViewById only finds these children after inflation, which is why this runs from
        // onFinishInflate; the layout must contain every id used below, or setImageResource is
        // called on a null view.
        ImageButton digit_1 = findViewById(R.id.one);
        digit_1.setImageResource(R.drawable.ic_dialpad_1_button);

        ImageButton digit_2 = (ImageButton) findViewById(R.id.two);
        digit_2.setImageResource(R.drawable.ic_dialpad_2_button);

        ImageButton digit_3 = (ImageButton) findViewById(R.id.three);
        digit_3.setImageResource(R.drawable.ic_dialpad_3_button);

        ImageButton digit_4 = (ImageButton) findViewById(R.id.four);
        digit_4.setImageResource(R.drawable.ic_dialpad_4_button);

        ImageButton digit_5 = (ImageButton) findViewById(R.id.five);
        digit_5.setImageResource(R.drawable.ic_dialpad_5_button);

        ImageButton digit_6 = (ImageButton) findViewById(R.id.six);
        digit_6.setImageResource(R.drawable.ic_dialpad_6_button);

        ImageButton digit_7 = (ImageButton) findViewById(R.id.seven);
        digit_7.setImageResource(R.drawable.ic_dialpad_7_button);

        ImageButton digit_8 = (ImageButton) findViewById(R.id.eight);
        digit_8.setImageResource(R.drawable.ic_dialpad_8_button);

        ImageButton digit_9 = (ImageButton) findViewById(R.id.nine);
        digit_9.setImageResource(R.drawable.ic_dialpad_9_button);

        // The last three variables hold hash, zero and star, so their numbers follow the order of
        // the code, not the digit shown.
        ImageButton digit_10 = (ImageButton) findViewById(R.id.hash);
        digit_10.setImageResource(R.drawable.ic_dialpad_hash_button);

        ImageButton digit_11 = (ImageButton) findViewById(R.id.zero);
        digit_11.setImageResource(R.drawable.ic_dialpad_0_button);

        ImageButton digit_12 = (ImageButton) findViewById(R.id.star);
        digit_12.setImageResource(R.drawable.ic_dialpad_star_button);

        // Runs last, so the digits field starts editable after every image is set.
        setDigitsCanBeEdited(true);
    }

    @Override
    protected void onFinishInflate() {
        // Images are set before super.onFinishInflate, so they are in place before the base class
        // finishes its own inflation handling.
        setButtonImages();
        super.onFinishInflate();
    }

    // Disabling the Hover effect
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return true;
    }

    // Controls whether the digits field can be clicked, long-pressed,
    // focused by touch and shows a cursor.
    public void setDigitsCanBeEdited(boolean editable) {
        // The layout needs an edt_digits child that is a DigitsEditText; otherwise the cast or the
        // calls below fail.
        DigitsEditText digits = (DigitsEditText) findViewById(R.id.edt_digits);
        // toggle click, long-click, touch focus and cursor
        digits.setClickable(editable);
        digits.setLongClickable(editable);
        digits.setFocusableInTouchMode(editable);
        digits.setCursorVisible(editable);
    }
}
