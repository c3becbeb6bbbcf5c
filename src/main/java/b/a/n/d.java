package b.a.n;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/** A context wrapped in one theme, which c() names. */
public class d extends ContextThemeWrapper {

  public d(Context base, int themeResId) {
    super(base, themeResId);
  }

  /** The theme resource id this context was wrapped with. */
  public int c() {
    return getThemeResId();
  }
}
