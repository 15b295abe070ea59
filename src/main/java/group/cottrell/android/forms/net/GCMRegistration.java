/*
 * Manages this app's GCM registration ID, stored in a private SharedPreferences file together with
 * the app version code at registration and a running notification counter. Static entry points
 * delegate to one shared instance whose synchronized methods open the preferences lazily. A stored
 * ID is cleared when the app version has changed, which makes isRegistered report false again.
 */
package group.cottrell.android.forms.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.util.Utils;

import java.io.IOException;

public class GCMRegistration {

  /* package */static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  private static GCMRegistration instance = new GCMRegistration();

  public static boolean isRegistered(Context context) {
    return !TextUtils.isEmpty(instance.loadRegistrationID(context));
  }

  public static String getRegistrationID(Context context) {
    return instance.loadRegistrationID(context);
  }

  /* package */static boolean shouldRegister(Context context) {
    // Registration is wanted only when no ID is stored, the build is not whitelabel and Google
    // Play services are available.
    return !isRegistered(context) && !FormsApplication.IS_WHITELABEL_BUILD
        && Utils.isGooglePlayServicesAvailable(context);
  }

  /* package */static void register(Context context) throws IOException {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    // gcm.register blocks on the network and may throw IOException, in which case nothing is
    // stored.
    instance.storeRegistrationID(gcm.register(SENDER_ID), context);
  }

  /* package */static int getNextNotificationID(Context context) {
    return instance.incrementNotificationID(context);
  }

  private static final String ID_KEY = "RegistrationID";
  private static final String APP_VERSION_CODE_KEY = "AppVersionCode";
  private static final String LAST_NOTIFICATION_ID_KEY = "LastNotificationID";
  private static final String PREFERENCES_FILE = "FormsGCMRegistration";

  private SharedPreferences preferences;

  private synchronized String loadRegistrationID(Context context) {
    if (preferences == null) {
      createPreferences(context);
      // The version check runs only if this call is the one that opens the preferences, so at most
      // once per instance.
      if (appVersionHasChanged(context)) {
        // app version has changed --> must reregister, clear old ID
        clearRegistrationID(context);
      }
    }
    return preferences.getString(ID_KEY, null);
  }

  private synchronized boolean storeRegistrationID(String regID, Context context) {
    if (preferences == null) {
      createPreferences(context);
    }
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(ID_KEY, regID);
    try {
      // If the version code cannot be read, only the ID is written and the previous version code
      // stays.
      editor.putInt(APP_VERSION_CODE_KEY, Utils.getAppVersionCode(context));
    } catch (PackageManager.NameNotFoundException e) {
      FormsLog.logError(context, getClass().getName(), "storeRegistrationID", e);
    }
    return editor.commit();
  }

  private synchronized void clearRegistrationID(Context context) {
    // Clearing also records the current version code, so appVersionHasChanged reports false until
    // the app is updated again.
    storeRegistrationID(null, context);
  }

  private synchronized boolean appVersionHasChanged(Context context) {
    if (preferences == null) {
      createPreferences(context);
    }
    // A missing stored value reads as -1, which differs from any real version code and so counts
    // as a change.
    int versionCodeAtRegistration = preferences.getInt(APP_VERSION_CODE_KEY, -1);
    try {
      return Utils.getAppVersionCode(context) != versionCodeAtRegistration;
    } catch (PackageManager.NameNotFoundException e) {
      FormsLog.logError(context, getClass().getName(), "appVersionHasChanged", e);
    }
    return false;
  }

  private synchronized int incrementNotificationID(Context context) {
    if (preferences == null) {
      createPreferences(context);
    }
    // The counter starts at 0, so the first call returns 1; e.g. a stored 41 yields and saves 42.
    int nextId = preferences.getInt(LAST_NOTIFICATION_ID_KEY, 0) + 1;
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(LAST_NOTIFICATION_ID_KEY, nextId);
    editor.commit();
    return nextId;
  }

  private synchronized void createPreferences(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
  }

}
