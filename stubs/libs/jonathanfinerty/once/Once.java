/*
 * Replacement for the Once class of the Once library (jonathanfinerty.once), which no registry here
 * serves. Written for this project from its callers: markDone counts the marks of each tag in
 * SharedPreferences, and beenDone answers from that count. The app asks only about the install
 * scope, which counts every mark since the app was installed.
 */
package jonathanfinerty.once;

import android.content.Context;
import android.content.SharedPreferences;

public final class Once {

    public static final int THIS_APP_INSTALL = 0;

    private static final String PREFERENCES = "jonathanfinerty.once";
    private static SharedPreferences preferences;

    private Once() {
    }

    public static void initialise(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized void markDone(String tag) {
        prefs().edit().putInt(tag, count(tag) + 1).apply();
    }

    /** Whether the tag was marked done at least once. */
    public static boolean beenDone(String tag) {
        return count(tag) > 0;
    }

    public static boolean beenDone(int scope, String tag) {
        return count(tag) > 0;
    }

    public static boolean beenDone(int scope, String tag, CountChecker checker) {
        return checker.check(count(tag));
    }

    private static int count(String tag) {
        return prefs().getInt(tag, 0);
    }

    private static SharedPreferences prefs() {
        if (preferences == null) {
            throw new IllegalStateException("Once.initialise(Context) has not been called");
        }
        return preferences;
    }
}
