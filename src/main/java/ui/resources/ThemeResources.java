package ui.resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Resolves theme attributes that a theme must set into TypedValues; Material's own
 * MaterialAttributes has no such form in this version.
 */
public class ThemeResources {

    /**
     * Like MaterialAttributes.resolve, but a missing attribute is an error that names the caller's
     * resource.
     */
    public static TypedValue resolveAttrByName(Context context, int attrResId, String resourceName) {
        TypedValue value = MaterialAttributes.resolve(context, attrResId);
        if (value == null) {
            throw new IllegalArgumentException(resourceName + " requires a value for the attribute "
                    + context.getResources().getResourceName(attrResId) + " in the theme");
        }
        return value;
    }

    public static TypedValue resolveViewAttr(View view, int attrResId) {
        return resolveAttrByName(view.getContext(), attrResId, view.getClass().getCanonicalName());
    }
}
