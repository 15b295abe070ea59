package group.cottrell.android.forms.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.fragments.FormsFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Static helpers shared by the data, network and presentation code.
 */
public final class Utils {

  /**
   * The folder on external storage where resources are made public and data exports go.
   */
  private static final String EXTERNAL_STORAGE_FOLDER = "Forms";

  private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

  /**
   * Screens at least this wide in their smallest dimension count as tablets.
   */
  private static final int TABLET_MIN_WIDTH_DP = 600;

  /**
   * Half the side of the square that createRect builds around a touch.
   */
  private static final int TOUCH_RECT_HALF_SIZE_DP = 24;

  private static final int BUFFER_SIZE = 8 * 1024;

  private Utils() {
  }

  // Assertions //////////////////////////////////////////////////////////////////////////////////

  /**
   * A false condition is a programming error.
   *
   * @throws IllegalStateException when the condition is false
   */
  public static void assertTrue(boolean condition) {
    if (!condition) {
      throw new IllegalStateException("assertion failed");
    }
  }

  /**
   * Marks a branch that must never be reached.
   *
   * @throws IllegalStateException always
   */
  public static void assertError() {
    throw new IllegalStateException("unreachable code reached");
  }

  // Files and streams ///////////////////////////////////////////////////////////////////////////

  /**
   * Copies everything from in to out. Neither stream is closed.
   */
  public static void copyIO(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
      out.write(buffer, 0, read);
    }
    out.flush();
  }

  /**
   * Copies the file, replacing any file at the destination.
   */
  public static void copyFile(File source, File destination) throws IOException {
    InputStream in = new FileInputStream(source);
    try {
      OutputStream out = new FileOutputStream(destination);
      try {
        copyIO(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * @return the MD5 digest of the file's contents as lower-case hex.
   */
  public static String md5ChecksumForFileContents(File file)
      throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    InputStream in = new BufferedInputStream(new FileInputStream(file));
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
        digest.update(buffer, 0, read);
      }
    } finally {
      in.close();
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      hex.append(String.format(Locale.US, "%02x", b & 0xff));
    }
    return hex.toString();
  }

  /**
   * Deletes every file in the app's private files directory whose name starts with prefix.
   */
  public static void deleteAllAppFilesWithPrefix(Context context, String prefix) {
    String[] names = context.fileList();
    if (names != null) {
      for (String name : names) {
        if (name.startsWith(prefix)) {
          context.deleteFile(name);
        }
      }
    }
  }

  /**
   * @return the app's folder on shared external storage, created if needed, or null when
   * external storage is not mounted or the folder cannot be made.
   */
  public static File getDeviceMagicExternalStorageDirectory() {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return null;
    }
    File dir = new File(Environment.getExternalStorageDirectory(), EXTERNAL_STORAGE_FOLDER);
    // Asked for from two threads at once (Resource copies on the pool while the UI asks for the
    // path), mkdirs fails for the one that loses; the folder is there all the same.
    if (!dir.mkdirs() && !dir.isDirectory()) {
      return null;
    }
    return dir;
  }

  /**
   * Tells the media scanner about a new image so that gallery apps show it.
   */
  public static void galleryUpdate(File file, Context context) {
    MediaScannerConnection.scanFile(context.getApplicationContext(),
        new String[]{file.getAbsolutePath()}, null, null);
  }

  // App and device //////////////////////////////////////////////////////////////////////////////

  public static boolean isOnUiThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  @SuppressWarnings("deprecation")
  public static int getAppVersionCode(Context context)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
  }

  /**
   * @return whether the push services' package is installed on this device.
   */
  public static boolean isGooglePlayServicesAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * An org key with a server prefix has the form "prefix:key".
   */
  public static boolean orgKeyHasServerPrefix(String orgKey) {
    return orgKey != null && orgKey.indexOf(':') > 0;
  }

  public static boolean orgKeyHasServerPrefix() {
    return orgKeyHasServerPrefix(FormsApplication.getOrgKey());
  }

  // Screen //////////////////////////////////////////////////////////////////////////////////////

  public static int dpToPx(int dp, Context context) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  public static boolean isTablet(Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
  }

  public static boolean isPortrait(Context context) {
    return context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;
  }

  public static boolean isTabletAndPortrait(Context context) {
    return isTablet(context) && isPortrait(context);
  }

  /**
   * Stacked mode shows sub-forms beside their form: a tablet with the stacked layout setting on.
   */
  public static boolean isStackedMode(Context context) {
    return isTablet(context) && FormsApplication.isStackedLayoutEnabled();
  }

  /**
   * Keeps the activity in the orientation it has now.
   */
  public static void forceCurrentOrientationForActivity(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
  }

  public static void removeOnGlobalLayoutListener(View view,
                                                  ViewTreeObserver.OnGlobalLayoutListener listener) {
    view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
  }

  // Views and drawing ///////////////////////////////////////////////////////////////////////////

  /**
   * Makes the web addresses in the view's text clickable.
   */
  public static void enableWebLinks(TextView textView) {
    Linkify.addLinks(textView, Linkify.WEB_URLS);
  }

  /**
   * Marks each empty (or blank) field with the required-answer error.
   *
   * @return true if any field is empty
   */
  public static boolean isEditTextEmpty(Context context, EditText... editTexts) {
    boolean anyEmpty = false;
    for (EditText editText : editTexts) {
      if (TextUtils.isEmpty(editText.getText().toString().trim())) {
        editText.setError(context.getString(R.string.form_completion_required_answer_error));
        if (!anyEmpty) {
          editText.requestFocus();
        }
        anyEmpty = true;
      }
    }
    return anyEmpty;
  }

  public static AlertDialog.Builder getBuilder(Context context) {
    return new AlertDialog.Builder(context);
  }

  /**
   * @param factor 1 keeps the colour, smaller values darken it; alpha is kept
   */
  public static int darkenColor(int color, float factor) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    hsv[2] *= factor;
    return Color.HSVToColor(Color.alpha(color), hsv);
  }

  /**
   * @return a small square around the event's position on the screen.
   */
  public static Rect createRect(MotionEvent motionEvent) {
    int x = Math.round(motionEvent.getRawX());
    int y = Math.round(motionEvent.getRawY());
    int half = Math.round(
        TOUCH_RECT_HALF_SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
    return new Rect(x - half, y - half, x + half, y + half);
  }

  /**
   * @return the drawable drawn into a square bitmap sizeDp on each side.
   */
  public static Drawable resizeDrawable(Activity activity, Drawable drawable, int sizeDp) {
    int size = dpToPx(sizeDp, activity);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Drawable copy = drawable.mutate();
    copy.setBounds(0, 0, size, size);
    copy.draw(canvas);
    BitmapDrawable resized = new BitmapDrawable(activity.getResources(), bitmap);
    resized.setBounds(0, 0, size, size);
    return resized;
  }

  // Locations ///////////////////////////////////////////////////////////////////////////////////

  public static String getLatitude(Location location) {
    return location == null ? "" : String.format(Locale.US, "%.6f", location.getLatitude());
  }

  public static String getLongitude(Location location) {
    return location == null ? "" : String.format(Locale.US, "%.6f", location.getLongitude());
  }

  /**
   * @return the accuracy in whole metres, e.g. "12 m", or "" when unknown.
   */
  public static String getLocationAccuracy(Location location) {
    return location == null || !location.hasAccuracy()
        ? "" : String.format(Locale.US, "%.0f m", location.getAccuracy());
  }

  // Navigation //////////////////////////////////////////////////////////////////////////////////

  /**
   * @return an intent that opens the form screen on the active submission.
   */
  public static Intent getFormCompletionIntent(Activity activity) {
    return new Intent(activity, FormCompletionActivity.class);
  }

  /**
   * @return an intent that opens the form screen on a new submission of the form with this key.
   */
  public static Intent getFormCompletionIntent(Activity activity, long formSqlKey) {
    Intent intent = getFormCompletionIntent(activity);
    intent.putExtra(FormsFragment.INTENT_EXTRA_FORM_SQL_KEY, formSqlKey);
    return intent;
  }
}
