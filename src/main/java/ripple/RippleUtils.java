/*
 * Derives touch-feedback colors from a ColorStateList. createRippleColorStateList samples the
 * source at three states and doubles each alpha, sanitizeRippleColor replaces null with
 * transparent and warns on API 27 and below, and isEnabledAndInteractive tests a state array.
 */
package ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;

public abstract class RippleUtils {
    private static final int[] PRESSED_STATE = new int[]{android.R.attr.state_pressed};
    private static final int[] FOCUSED_STATE = new int[]{android.R.attr.state_focused};
    private static final int[] SELECTED_PRESSED_STATE =
            new int[]{android.R.attr.state_selected, android.R.attr.state_pressed};
    private static final int[] SELECTED_STATE = new int[]{android.R.attr.state_selected};
    private static final int[] ENABLED_PRESSED_STATE =
            new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
    static final String TAG = RippleUtils.class.getSimpleName();

    /**
     * Builds a selected / focused / default state list whose colors are taken from the given list
     * with doubled alpha.
     *
     * @param rippleColor The source colors, may be null.
     */
    public static ColorStateList createRippleColorStateList(ColorStateList rippleColor) {
        final int[][] rippleColorStates = new int[3][];
        final int[] rippleColors = new int[3];
        // ColorStateList takes the first entry that matches, so StateSet.NOTHING, which matches
        // anything, must stay last; each slot samples a different source state, e.g. the selected
        // slot uses the selected-and-pressed color.
        rippleColorStates[0] = SELECTED_STATE;
        rippleColors[0] = getRippleColorForState(rippleColor, SELECTED_PRESSED_STATE);

        rippleColorStates[1] = FOCUSED_STATE;
        rippleColors[1] = getRippleColorForState(rippleColor, FOCUSED_STATE);

        rippleColorStates[2] = StateSet.NOTHING;
        rippleColors[2] = getRippleColorForState(rippleColor, PRESSED_STATE);

        return new ColorStateList(rippleColorStates, rippleColors);
    }

    /**
     * Example: alpha 48 becomes 96, while 200 would become 400 and is capped at 255; the RGB part
     * is kept.
     */
    private static int applyDoubledAlpha(int color) {
        int alpha = Color.alpha(color);
        // Doubles the alpha, capped at 255.
        alpha = Math.min(alpha * 2, 255);
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, alpha);
    }


    private static int getRippleColorForState(
            ColorStateList rippleColor, int[] states) {
        // A null list gives 0, which stays 0 after doubling, so every slot is transparent; states
        // that match nothing fall back to the default color.
        return applyDoubledAlpha(
                rippleColor != null ? rippleColor.getColorForState(states, rippleColor.getDefaultColor()) : 0);
    }

    /** Returns the given list (or a transparent one for null), warning on old devices about a transparent default color. */
    public static ColorStateList sanitizeRippleColor(ColorStateList rippleColor) {
        if (rippleColor != null) {
            // O_MR1 is API 27; the warning fires when the default is fully transparent but the
            // enabled-and-pressed color is not.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && Color.alpha(rippleColor.getDefaultColor()) == 0
                    && Color.alpha(rippleColor.getColorForState(ENABLED_PRESSED_STATE, 0)) != 0) {
                Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish "
                        + "ripple animations.");
            }
            return rippleColor;
        }
        return ColorStateList.valueOf(Color.TRANSPARENT);
    }

    /**
     * True only when state_enabled appears together with at least one of focused, pressed or
     * hovered. Example: {enabled, pressed} gives true, while {pressed} alone or an empty array
     * gives false.
     */
    public static boolean isEnabledAndInteractive(int[] states) {
        boolean enabled = false;
        boolean interactive = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_focused
                    || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                interactive = true;
            }
        }
        return interactive && enabled;
    }
}
