/*
 * Forwards a "fully drawn" report to an Activity, picking the implementation once, in the static
 * initializer, from the running SDK level. Callers use only the static reportFullyDrawn, which
 * delegates to that chosen IMPL.
 */
package group.cottrell.android.forms.presentation.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

public final class ActivityCompatUtil {
  private interface Impl {
    void reportFullyDrawn(Activity activity);
  }

  private static final class LollipopImpl implements Impl {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void reportFullyDrawn(Activity activity) {
      // Activity.reportFullyDrawn exists from API 19, and a SecurityException it raises is
      // swallowed so it does not reach the caller.
      try {
        activity.reportFullyDrawn();
      } catch (SecurityException e) {
        // Ignore.
      }
    }
  }

  private static final class KitKatImpl implements Impl {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void reportFullyDrawn(Activity activity) {
      try {
        activity.reportFullyDrawn();
      } catch (SecurityException e) {
        // Ignore.
      }
    }
  }

  private static final class BaseImpl implements Impl {
    /**
     * Below API 19 there is no platform method to call, so the report does nothing.
     */
    public void reportFullyDrawn(Activity activity) {}
  }

  private static Impl IMPL;

  static {
    // Checked from the highest level down: API 21 and above gets LollipopImpl, 19 and 20 get
    // KitKatImpl, and anything lower gets BaseImpl.
    if(Build.VERSION.SDK_INT >= 21)
      IMPL = new LollipopImpl();
    else if (Build.VERSION.SDK_INT >= 19)
      IMPL = new KitKatImpl();
    else
      IMPL = new BaseImpl();
  }

  private ActivityCompatUtil() {}

  public static void reportFullyDrawn(Activity activity) {
    IMPL.reportFullyDrawn(activity);
  }
}
