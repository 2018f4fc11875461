/*
 * Static helpers that resolve colors from theme attributes and mix colors by alpha. Resolution
 * returns a color resource's value when the attribute points at a resource id and the raw data
 * value otherwise; the Context-based lookups go through MaterialAttributes and can return null or
 * a fallback, while the View and name-based ones go through ThemeResources. The blend helpers draw
 * the second color over the first after scaling its alpha.
 */
package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

import ui.resources.ThemeResources;

public abstract class ThemeColors {

    /** アルファを乗算した新しい色 */
    public static int withAlpha(int color, int alpha) {
        int baseAlpha = Color.alpha(color);
        // The new alpha multiplies the old one, in integer math: base alpha 128 with alpha 128
        // gives 128 * 128 / 255 = 64.
        return ColorUtils.setAlphaComponent(color, (baseAlpha * alpha) / 255);
    }

    /** 指定属性の色を解決し、失敗時は fallback を返す */
    public static int resolveColorOrDefault(@NonNull Context context, int attrResId, int fallbackColor) {
        Integer resolved = resolveColorOrNull(context, attrResId);
        return resolved != null ? resolved : fallbackColor;
    }

    /** 名前付き属性から色を解決 */
    public static int resolveColorByName(@NonNull Context context, int attrResId, String resourceName) {
        TypedValue value = ThemeResources.resolveAttrByName(context, attrResId, resourceName);
        return resolveTypedColor(context, value);
    }

    /** ViewのContextテーマから指定属性の色を解決 */
    public static int resolveViewColor(@NonNull View view, int attrResId) {
        TypedValue value = ThemeResources.resolveViewAttr(view, attrResId);
        return resolveTypedColor(view.getContext(), value);
    }

    /** ViewのContextテーマから色を解決、失敗時は fallbackColor を返す */
    public static int resolveViewColorOrDefault(@NonNull View view, int attrResId, int fallbackColor) {
        // Uses the view's context through the Context-based lookup, so a missing attribute gives
        // the fallback.
        return resolveColorOrDefault(view.getContext(), attrResId, fallbackColor);
    }

    /** 指定属性の色を解決、失敗時は null を返す */
    public static Integer resolveColorOrNull(@NonNull Context context, int attrResId) {
        TypedValue value = MaterialAttributes.resolve(context, attrResId);
        if (value == null) {
            return null;
        }
        return resolveTypedColor(context, value);
    }

    /** 指定属性のカラーステートリストを解決 */
    public static ColorStateList resolveColorStateList(@NonNull Context context, int resId) {
        TypedValue value = MaterialAttributes.resolve(context, resId);
        if (value == null) {
            return null;
        }
        // A resource reference becomes that resource's color state list; otherwise a non-zero raw
        // color becomes a single-color list.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        if (value.data != 0) {
            return ColorStateList.valueOf(value.data);
        }
        // A raw value of 0 also returns null, so a literal transparent black is treated as
        // unresolved.
        return null;
    }

    /** 明るい色かどうかを判定 */
    public static boolean isLightColor(int color) {
        // 0, fully transparent black, is never treated as light.
        if (color == 0) {
            return false;
        }
        return ColorUtils.calculateLuminance(color) > 0.5d;
    }

    /** Wrapper around {@link ColorUtils#compositeColors(int, int)} with color2 drawn over color1. */
    public static int blendColors(int color1, int color2) {
        // compositeColors takes the foreground first, so the arguments are swapped to draw color2
        // over color1.
        return ColorUtils.compositeColors(color2, color1);
    }

    /**
     * Scales the alpha of color2 by ratio and draws it over color1.
     */
    public static int blendColorWithAlpha(int color1, int color2, float ratio) {
        // Example: color2 with alpha 255 and ratio 0.4 gets alpha round(102.0) = 102 before it is
        // drawn over color1.
        int alpha = ColorUtils.setAlphaComponent(color2, Math.round(Color.alpha(color2) * ratio));
        return blendColors(color1, alpha);
    }

    /**
     * Resolve theme colors from a view and blend them with alpha.
     */
    public static int blendViewColors(@NonNull View view, int baseAttrResId, int overlayAttrResId, float overlayRatio) {
        int baseColor = resolveViewColor(view, baseAttrResId);
        int overlayColor = resolveViewColor(view, overlayAttrResId);
        return blendColorWithAlpha(baseColor, overlayColor, overlayRatio);
    }

    private static int resolveTypedColor(@NonNull Context context, @NonNull TypedValue value) {
        // A resource id is looked up as a color; otherwise data already holds the color value.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
