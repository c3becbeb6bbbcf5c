package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.valbetia.ocrtextscanner.R;

/**
 * Wraps a context in the theme overlay named by the {@code materialThemeOverlay} attribute and
 * applies any {@code android:theme} attribute on top of it.
 */
public class a {

  /**
   * Order matters: obtainAndroidThemeOverlayId() reads android:theme at index 0 and the app's
   * theme attribute at index 1.
   */
  private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {
    android.R.attr.theme, R.attr.theme
  };
  private static final int[] MATERIAL_THEME_OVERLAY_ATTRS = {
    R.attr.materialThemeOverlay
  };

  private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
    TypedArray array = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
    int androidTheme = array.getResourceId(0, 0);
    int appCompatTheme = array.getResourceId(1, 0);
    array.recycle();
    // android:theme wins when both are set; 0 means neither is set.
    return androidTheme == 0 ? appCompatTheme : androidTheme;
  }

  private static int obtainMaterialThemeOverlayId(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray array = context.obtainStyledAttributes(
        attrs, MATERIAL_THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
    int materialThemeOverlay = array.getResourceId(0, 0);
    array.recycle();
    return materialThemeOverlay;
  }

  /**
   * Returns {@code baseContext} unchanged when no overlay is set or it already carries the same
   * overlay; otherwise returns a new wrapper with the overlay and the {@code android:theme} style
   * applied.
   */
  public static Context c(Context baseContext, AttributeSet set, int defStyleAttr, int defStyleRes) {
    int overlay = obtainMaterialThemeOverlayId(baseContext, set, defStyleAttr, defStyleRes);
    boolean hasOverlayContext = baseContext instanceof ContextThemeWrapper;
    // A base that is already a ContextThemeWrapper of this overlay is returned as is, so the same
    // overlay is never stacked twice.
    boolean sameOverlayContext =
        hasOverlayContext && ((ContextThemeWrapper) baseContext).getThemeResId() == overlay;

    if (overlay != 0 && !sameOverlayContext) {
      ContextThemeWrapper overlayContext = new ContextThemeWrapper(baseContext, overlay);
      int theme = obtainAndroidThemeOverlayId(baseContext, set);
      if (theme != 0) {
        // Forced so the view's own theme values override those from the overlay.
        overlayContext.getTheme().applyStyle(theme, true);
      }
      return overlayContext;
    }

    return baseContext;
  }
}
