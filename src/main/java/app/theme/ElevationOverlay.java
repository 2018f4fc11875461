package app.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;

import ui.theme.ThemeColors;

public class ElevationOverlay {
   /**
    * Rounds to 5, so the accent colour is passed on with an alpha value of 5 out of 255.
    */
   private static final int blendAlpha = (int)Math.round(5.1000000000000005D);
   private final boolean enabled;
   private final int surfaceColor;
   private final int accentColor;
   private final float displayDensity;
   private final int overlayColor;

   private boolean isSurfaceColor(int color) {
      return ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor;
   }

   // Overlay strength grows logarithmically with the elevation relative to the display density.
   public float calculateOverlayFraction(float elevation) {
      // Zero or negative density or elevation gives 0. Example: elevation 2, density 2 gives (ln 2
      // · 4.5 + 2) / 100 ≈ 0.051. The result is capped at 1.
      return !(this.displayDensity <= 0.0F) && !(elevation <= 0.0F) ? Math.min(((float)Math.log1p((double)(elevation / this.displayDensity)) * 4.5F + 2.0F) / 100.0F, 1.0F) : 0.0F;
   }

   public int compositeOverlay(int color, float elevation) {
      float fraction = this.calculateOverlayFraction(elevation);
      // The input's alpha is read before blending so it can be handed back on the final colour.
      int alpha = Color.alpha(color);
      int blended = ThemeColors.blendColorWithAlpha(ColorUtils.setAlphaComponent(color, 255), this.overlayColor, fraction);
      // An accent colour of 0, the default when the attribute is missing, skips the second blend.
      if (fraction > 0.0F && this.accentColor != 0) {
         color = ThemeColors.blendColors(blended, ColorUtils.setAlphaComponent(this.accentColor, blendAlpha));
      } else {
         color = blended;
      }

      return ColorUtils.setAlphaComponent(color, alpha);
   }

   public int overlayIfEnabled(int color, float elevation) {
      // Returns the colour untouched when disabled or when it is not the theme's surface colour.
      return this.enabled && this.isSurfaceColor(color) ? this.compositeOverlay(color, elevation) : color;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Missing theme attributes fall back to false or 0, so a bare theme yields a disabled overlay.
    */
   public ElevationOverlay(Context context) {
      this(MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false), ThemeColors.resolveColorOrDefault(context, R.attr.elevationOverlayColor, 0), ThemeColors.resolveColorOrDefault(context, R.attr.elevationOverlayAccentColor, 0), ThemeColors.resolveColorOrDefault(context, R.attr.colorSurface, 0), context.getResources().getDisplayMetrics().density);
   }

   public ElevationOverlay(boolean enabled, int overlayColor, int accentColor, int surfaceColor, float displayDensity) {
      this.enabled = enabled;
      this.overlayColor = overlayColor;
      this.accentColor = accentColor;
      this.surfaceColor = surfaceColor;
      this.displayDensity = displayDensity;
   }
}
