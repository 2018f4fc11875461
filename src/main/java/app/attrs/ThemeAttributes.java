package app.attrs;

import com.google.android.material.R;

/**
 * The Material theme attributes that the elevation overlay reads.
 */
public class ThemeAttributes {
    public static final int overlayEnabled = R.attr.elevationOverlayEnabled;
    public static final int surfaceColor = R.attr.elevationOverlayColor;
    public static final int overlayColor = R.attr.elevationOverlayAccentColor;
    public static final int overlayAlpha = R.attr.colorSurface;
}
