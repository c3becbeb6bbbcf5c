package c.a.a.b;

import com.valbetia.ocrtextscanner.R;

/** The attribute ids that com.google.android.material.theme.a.a reads. */
public final class b_2 {
  public static final int theme = R.attr.theme;
  public static final int materialThemeOverlay = R.attr.materialThemeOverlay;
}
