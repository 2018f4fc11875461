package ui.resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes of a context's theme into TypedValues.
 */
public class ThemeResources {

    /** The attribute's value in the context's theme, or null when the theme does not set it. */
    public static TypedValue resolveAttr(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrResId, value, true)) {
            return value;
        }
        return null;
    }

    /** Like resolveAttr, but a missing attribute is an error that names the caller's resource. */
    public static TypedValue resolveAttrByName(Context context, int attrResId, String resourceName) {
        TypedValue value = resolveAttr(context, attrResId);
        if (value == null) {
            throw new IllegalArgumentException(resourceName + " requires a value for the attribute "
                    + context.getResources().getResourceName(attrResId) + " in the theme");
        }
        return value;
    }

    public static TypedValue resolveViewAttr(View view, int attrResId) {
        return resolveAttrByName(view.getContext(), attrResId, view.getClass().getCanonicalName());
    }

    public static boolean resolveBoolean(Context context, int attrResId, boolean defaultValue) {
        TypedValue value = resolveAttr(context, attrResId);
        return (value != null && value.type == TypedValue.TYPE_INT_BOOLEAN) ? value.data != 0 : defaultValue;
    }
}
