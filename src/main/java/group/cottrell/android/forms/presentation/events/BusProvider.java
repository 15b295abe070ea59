/*
 * Holds a single process-wide Otto Bus and wraps registering and unregistering objects on it, so
 * that any exception thrown by the bus is logged instead of reaching the caller.
 */
package group.cottrell.android.forms.presentation.events;

import android.util.Log;

import com.squareup.otto.Bus;

public final class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
        // No instances.
    }

    public static void register(Object activity) {
        try {
            BusProvider.getInstance().register(activity);
        } catch (Exception e) {
            Log.e(BusProvider.class.getName(), Log.getStackTraceString(e));
        }
    }

    /**
     * Otto throws when asked to unregister an object it does not hold; here that exception is
     * caught and logged, so a repeated unregister call is harmless.
     */
    public static void unregister(Object activity) {
        try {
            BusProvider.getInstance().unregister(activity);
        } catch (Exception e) {
            Log.e(BusProvider.class.getName(), Log.getStackTraceString(e));
        }
    }
}
