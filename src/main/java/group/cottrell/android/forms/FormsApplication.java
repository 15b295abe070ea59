/*
 * Application subclass that keeps the app's registration state (state, operator, email, org key
 * and name, phone number, private server URL) in fields of one static instance and persists them
 * in a private SharedPreferences file. Static accessors also read and write boolean and string
 * flags in that file. onCreate restores those fields, installs the app as the default
 * uncaught-exception handler, creates the pool behind runInThreadPool and sets instance, so most
 * static methods work only after it has run in the main process. Every state change goes through
 * updateStateImpl. A server URL change also resets ServerConnector and FormStore and restarts the
 * activity stack.
 */
package group.cottrell.android.forms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.Iconics;
import com.squareup.leakcanary.LeakCanary;

import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.net.ServerConnector;
import group.cottrell.android.forms.net.ServerTask;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jonathanfinerty.once.Once;

public class FormsApplication extends MultiDexApplication
        implements Thread.UncaughtExceptionHandler {

    private static final String ORIENTATION_CHANGED_KEY = "OrientationChanged";
    private static final String ENABLE_DIAGNOSTICS_LOGGING = "EnableDiagnosticsLogging";
    private static final String PREFERENCES_FILE = "FormsApplicationState";
    private static final String STATE_KEY = "State";
    private static final String OPERATOR_KEY = "Operator";
    private static final String EMAIL_KEY = "Email";
    private static final String ORG_KEY_KEY = "OrgKey";
    private static final String ORG_NAME_KEY = "OrgName";
    private static final String PHONE_NUMBER_KEY = "PhoneNumber";
    private static final String PRIVATE_SERVER_URL_KEY = "PrivateServerUrl";
    private static final String FORM_JUST_SUBMITTED = "FormJustSubmitted";
    private static final String SIGN_UP_SLIDER_KEY = "Slider";
    private static final String TEST_MODE = "Testmode";
    private static final String MISSING_ACTIVE_SUBMISSION = "MissingActiveSubmission";
    private static final String CURRENT_IMAGE_CAPTURE = "CurrentImageCapture";
    private static final String CACHED_DEVICE_ID_KEY = "SubstituteDeviceId";
    private static final String ENABLE_STACKED_LAYOUT = "EnableStackedLayout";
    private static final String SAVE_IMAGE_IN_GALLERY = "SaveImageInGallery";
    private static final String DIAGNOSTICS_LOG_FILE_NAME = "diagnostics.log";

    public static Boolean IS_WHITELABEL_BUILD = true;
    /**
     * Set before the LeakCanary check, so unlike instance it is also set in the analyzer process.
     */
    private static Context context;
    private static FormsApplication instance;

    /**
     * Saved in onCreate so uncaughtException can pass each crash on after logging it.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    private ExecutorService executorService;
    /**
     * In-memory copies of the persisted values, written only by onCreate and updateStateImpl; the
     * getters below return these rather than rereading preferences.
     */
    private ApplicationState state;
    private String operator;
    private String email;
    private String orgKey;
    private String orgName;
    private String personPhoneNumber;
    /**
     * Null when there is no private server; setServerUrl turns blank input into null.
     */
    private String privateServerUrl;

    /**
     * Matches "sdk" anywhere in the product name in any case, e.g. "sdk_gphone_x86" gives true.
     */
    public static boolean isSimulator() {
        String product = Build.PRODUCT;
        return (product != null && product.toLowerCase(Locale.US).contains("sdk"));
    }

    public static boolean isPlaybook() {
        return "RIM".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String deviceId() {
        return DeviceIdentifier.get();
    }

    /**
     * Defaults to false, so Diagnostics records nothing until enableDiagnosticsLogging is called.
     */
    public static boolean isDiagnosticsLoggingOn() {
        return instance.formsSharedPreferences().getBoolean(ENABLE_DIAGNOSTICS_LOGGING, false);
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    public static boolean isSaveImageInGalleryOn() {
        return instance.formsSharedPreferences().getBoolean(SAVE_IMAGE_IN_GALLERY, true);
    }

    /**
     * commit writes synchronously, so a read straight after sees the new value; the other setters
     * work the same way.
     */
    public static void saveImageImagesInGallery(boolean toBeSaved) {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(SAVE_IMAGE_IN_GALLERY, toBeSaved);
        editor.commit();
    }

    public static void enableDiagnosticsLogging() {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(ENABLE_DIAGNOSTICS_LOGGING, true);
        editor.commit();
    }

    public static void disableDiagnosticsLogging() {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(ENABLE_DIAGNOSTICS_LOGGING, false);
        editor.commit();
    }

    /**
     * Same file name as getDiagnosticsOutputStream, so the upload reads exactly what the writes
     * appended.
     */
    static File getDiagnosticsFileStreamPath() {
        return instance.getFileStreamPath(DIAGNOSTICS_LOG_FILE_NAME);
    }

    static OutputStream getDiagnosticsOutputStream() throws FileNotFoundException {
        // MODE_APPEND makes each opened stream add to the log instead of replacing it.
        return instance.openFileOutput(DIAGNOSTICS_LOG_FILE_NAME, MODE_PRIVATE | MODE_APPEND);
    }

    public static boolean hasOrientationChanged() {
        return instance.formsSharedPreferences().getBoolean(ORIENTATION_CHANGED_KEY, false);
    }

    public static boolean wasAFormJustSubmitted() {
        return instance.formsSharedPreferences().getBoolean(FORM_JUST_SUBMITTED, false);
    }

    public static void setFormJustSubmitted(boolean wasSubmitted) {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(FORM_JUST_SUBMITTED, wasSubmitted);
        editor.commit();
    }

    public static void setTestMode(boolean status) {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(TEST_MODE, status);
        editor.commit();
    }

    public static boolean isTestMode() {
        return instance.formsSharedPreferences().getBoolean(TEST_MODE, false);
    }

    /**
     * Shares SIGN_UP_SLIDER_KEY with didSignUpJustOccur and clearSignUpCompletion; the flag stays
     * true until it is cleared.
     */
    public static void setSignUpJustCompleted() {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(SIGN_UP_SLIDER_KEY, true);
        editor.commit();
    }

    /**
     * Returns an empty string, not null, when no path has been stored.
     */
    public static String getCurrentImageCapturePath() {
        return instance.formsSharedPreferences().getString(CURRENT_IMAGE_CAPTURE, "");
    }

    public static void setCurrentImageCapturePath(String currPath) {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putString(CURRENT_IMAGE_CAPTURE, currPath);
        editor.commit();
    }

    public static void setStackLayoutEnabled(Boolean onOff) {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(ENABLE_STACKED_LAYOUT, onOff);
        editor.commit();
    }

    public static void clearSignUpCompletion() {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(SIGN_UP_SLIDER_KEY, false);
        editor.commit();
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    public static boolean isStackedLayoutEnabled() {
        return instance.formsSharedPreferences().getBoolean(ENABLE_STACKED_LAYOUT, true);
    }

    public static boolean isActiveSubmissionMissing() {
        return instance.formsSharedPreferences().getBoolean(MISSING_ACTIVE_SUBMISSION, false);
    }

    public static boolean didSignUpJustOccur() {
        return instance.formsSharedPreferences().getBoolean(SIGN_UP_SLIDER_KEY, false);
    }

    public static void setOrientationChanged(boolean hasOrientationChanged) {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(ORIENTATION_CHANGED_KEY, hasOrientationChanged);
        editor.commit();
    }

    public static void setActiveSubmissionMissingStatus(boolean status) {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(MISSING_ACTIVE_SUBMISSION, status);
        editor.commit();
    }

    public static ApplicationState getState() {
        return instance.state;
    }

    public static String getOperatorName() {
        return instance.operator;
    }

    public static String getEmailAddress() {
        return instance.email;
    }

    public static String getOrgKey() {
        return instance.orgKey;
    }

    public static String getOrgName() {
        return instance.orgName;
    }

    public static String getPhoneNumber() { return instance.personPhoneNumber; }

    public static String getPrivateServerUrl() {
        return instance.privateServerUrl;
    }

    /**
     * Null and empty both count as no private server; canInteractWithExternalServices below is its
     * exact inverse.
     */
    public static boolean hasPrivateServerUrl() { return !TextUtils.isEmpty(instance.privateServerUrl); }

    public static boolean canInteractWithExternalServices() { return !hasPrivateServerUrl(); }

    /**
     * Exceptions thrown by r are logged as non-fatal and stop there, so they never reach
     * uncaughtException. The outer catch covers failures while queuing, such as the executor
     * rejecting the task.
     */
    public static void runInThreadPool(final Runnable r) {
        try {
            System.out.println("Queuing task for thread pool.");
            instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                        System.out.println("Task execution on thread pool complete.");
                    } catch (Exception e) {
                        FormsLog.logError(instance, "FormsApplication", "runInThreadPool#run",
                                e, false);
                    }
                }
            });
        } catch (Exception e) {
            FormsLog.logError(instance, "FormsApplication", "runInThreadPool", e, false);
        }
    }

    /**
     * Resets to NO_STATE and clears all user fields, but only when the trimmed URL differs from
     * the stored one; otherwise it changes nothing and returns false.
     */
    public static boolean setServerUrl(String serverUrl) {
        return setServerUrl(serverUrl, ApplicationState.NO_STATE, null, null, null, null, null);
    }

    /**
     * Keeps every current value except the state; returns false and writes nothing if the state is
     * already newState.
     */
    public static boolean updateState(ApplicationState newState) {
        return instance.updateStateImpl(newState,
                getOperatorName(), getEmailAddress(), getOrgKey(), getOrgName(),
                getPrivateServerUrl(), getPhoneNumber());
    }

    /**
     * Replaces the user fields but always keeps the current private server URL.
     */
    public static boolean updateState(ApplicationState newState,
                                      String operator, String email, String orgKey,
                                      String orgName, String phoneNumber) {
        return instance.updateStateImpl(newState, operator, email, orgKey, orgName,
                getPrivateServerUrl(), phoneNumber);
    }

    public static void queueServerTask(ServerTask task) {
        ServerConnector.queueTask(instance, task);
    }

    public static void stateInConflictWithServer(String message) {
        // The message must contain this device's id (e.g. "Android_" plus its UUID). Otherwise the
        // message is logged as spurious and the state is left unchanged.
        if (!message.contains(deviceId())) {
            FormsLog.logError(instance, "FormsApplication", "stateInConflictWithServer",
                    "spurious conflict message '" + message + "' for device " + deviceId());
        } else {
            FormsApplication.updateState(ApplicationState.CONFLICT);
            FormsApplication.resetActivityStack();
        }
    }

    public static void stateIsUnrecognized() {
        FormsApplication.updateState(ApplicationState.CONFLICT);
        FormsApplication.resetActivityStack();
    }

    /**
     * Keeps operator and orgKey, clears email, orgName and phone, and moves to REQUEST_ASSIGNMENT.
     * It does this only if the URL actually differs.
     */
    public static boolean redirectedToAlternateServerAtAssignmentRequest(String alternateServerUrl) {
        return setServerUrl(alternateServerUrl, ApplicationState.REQUEST_ASSIGNMENT,
                instance.operator, null, instance.orgKey, null, null);
    }

    public static void resetActivityStack() {
        Intent main = new Intent(instance, BaseActivity.class);
        // NEW_TASK is required when starting from the Application context instead of an Activity.
        // CLEAR_TOP brings BaseActivity to the top and finishes the activities above it.
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(main);
    }

    public static void shutdown() {
        Intent main = new Intent(instance, BaseActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same launch as resetActivityStack plus an exitApp extra set to true for BaseActivity.
        main.putExtra("group.cottrell.android.forms.presentation.activities.BaseActivity.exitApp", true);
        instance.startActivity(main);
    }

    /**
     * Clears the state and every user field except the private server URL, after resetting the
     * server queue and form store, then calls shutdown.
     */
    public static void hardReset() {
        FormsLog.logError(instance, "FormsApplication", "hardReset", "resetting and exiting app", false);
        ServerConnector.reset(instance);
        FormStore.getInstance().reset();
        instance.updateStateImpl(ApplicationState.NO_STATE, null, null, null, null, getPrivateServerUrl(), null);
        shutdown();
    }

    public static void setUserInformationInFabric() {
    }

    public static void logCrashlyticsException(Throwable e) {
    }

    public static void logUncaughtException(String className, String fn, Throwable ex,
                                            boolean isFatal) {
        FormsLog.logError(instance, className, fn, ex, isFatal);
    }

    /**
     * Logs the crash as non-fatal, then hands it to the handler that was installed before this
     * one.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logUncaughtException("FormsApplication", "uncaughtException", e, false);
        defaultUncaughtExceptionHandler.uncaughtException(t, e);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Once.initialise(this);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Installs a VM policy built with no checks enabled, replacing whatever policy was active.
        StrictMode.setVmPolicy(builder.build());
        context = this;
        // LeakCanary runs its analysis in a separate process. There the remaining setup is skipped
        // and instance, the pool and the state fields stay unset.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            executorService = Executors.newCachedThreadPool();

            SharedPreferences prefs = formsSharedPreferences();
            String stateName = prefs.getString(STATE_KEY, null);
            // valueOf throws if the stored name matches no ApplicationState constant; an absent
            // key gives NO_STATE.
            state = (stateName != null) ? ApplicationState.valueOf(stateName) : ApplicationState.NO_STATE;
            operator = prefs.getString(OPERATOR_KEY, null);
            email = prefs.getString(EMAIL_KEY, null);
            orgKey = prefs.getString(ORG_KEY_KEY, null);
            orgName = prefs.getString(ORG_NAME_KEY, null);
            personPhoneNumber = prefs.getString(PHONE_NUMBER_KEY, null);
            privateServerUrl = prefs.getString(PRIVATE_SERVER_URL_KEY, null);
            // Assigned only after the fields are restored, and before FormStore and the fonts are
            // set up.
            instance = this;
            FormStore.createInstance(this);
            initializeCustomFontandIconProvider();

            setUserInformationInFabric();
        }
    }

    /**
     * Input is trimmed and blank becomes null, so " " against a stored null counts as no change
     * and returns false. A real change resets the connector and form store, stores the given
     * values and restarts the activity stack.
     */
    private static boolean setServerUrl(String serverUrl, ApplicationState providedState,
                                        String operator, String email, String orgKey,
                                        String orgName, String phoneNumber) {
        if (serverUrl != null) {
            serverUrl = serverUrl.trim();
            if (serverUrl.length() == 0) {
                serverUrl = null;
            }
        }

        boolean hasChanged = !TextUtils.equals(serverUrl, instance.privateServerUrl);
        if (hasChanged) {
            ServerConnector.reset(instance);
            FormStore.getInstance().reset();
            instance.updateStateImpl(providedState, operator, email, orgKey, orgName, serverUrl, phoneNumber);
            FormsApplication.resetActivityStack();
        }
        return hasChanged;
    }

    /**
     * Synchronized on the instance so concurrent callers cannot interleave the compare and the
     * write. If the state and all six strings match the current values, it writes nothing and
     * resets nothing.
     */
    private synchronized boolean updateStateImpl(ApplicationState newState, String operator,
                                                 String email, String orgKey, String orgName,
                                                 String url, String phoneNumber) {
        boolean hasChanged = state != newState || !TextUtils.equals(this.operator, operator)
                || !TextUtils.equals(this.email, email) || !TextUtils.equals(this.orgName, orgName)
                || !TextUtils.equals(this.orgKey, orgKey)
                || !TextUtils.equals(this.personPhoneNumber, phoneNumber)
                || !TextUtils.equals(this.privateServerUrl, url);

        if (hasChanged) {
            this.state = newState;
            this.operator = operator;
            this.email = email;
            this.orgKey = orgKey;
            this.orgName = orgName;
            this.privateServerUrl = url;
            this.personPhoneNumber = phoneNumber;

            // Save the application state so we can restore it later
            SharedPreferences.Editor editor = formsSharedPreferences().edit();
            // A null value passed to putString removes that key, so onCreate reads it back as
            // null.
            editor.putString(STATE_KEY, state.name());
            editor.putString(OPERATOR_KEY, operator);
            editor.putString(EMAIL_KEY, email);
            editor.putString(ORG_KEY_KEY, orgKey);
            editor.putString(ORG_NAME_KEY, orgName);
            editor.putString(PHONE_NUMBER_KEY, phoneNumber);
            editor.putString(PRIVATE_SERVER_URL_KEY, url);
            editor.commit();

            // CONFLICT keeps the current theme and stored forms; every other change resets both.
            if (state != ApplicationState.CONFLICT) {
                Theme.reset(this, false);
                FormStore.getInstance().reset();
            }
        }
        return hasChanged;
    }

    private SharedPreferences formsSharedPreferences() {
        // Every flag and state value in this class lives in this one private file.
        return getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    }

    public void initializeCustomFontandIconProvider() {
        Iconics.registerFont(new CommunityMaterial());
    }

    /**
     * Can be non-null even when instance is null, as in the analyzer process.
     */
    public static Context getAppContext() {
        return FormsApplication.context;
    }

    /**
     * Builds the id sent with server messages: a prefix chosen by isPlaybook followed by a UUID
     * kept in preferences.
     */
    static class DeviceIdentifier {

        private static final String ANDROID_DEVICE_ID_PREFIX = "Android_";
        private static final String PLAYBOOK_DEVICE_ID_PREFIX = "Playbook_";

        private DeviceIdentifier() {
        }

        /**
         * E.g. "Android_" followed by a 36-character UUID string.
         */
        static String get() {
            String prefix = (isPlaybook() ? PLAYBOOK_DEVICE_ID_PREFIX : ANDROID_DEVICE_ID_PREFIX);
            String suffix = extractID();
            return (prefix + suffix);
        }

        /**
         * The cached id is used when present. A missing or empty one is regenerated, so the id
         * stays the same across launches until preferences are cleared.
         */
        private static String extractID() {
            String uuid;

            uuid = cachedDeviceId();

            if (TextUtils.isEmpty(uuid)) {
                uuid = generateDeviceId();
            }

            return uuid;
        }

        private static String cachedDeviceId() {
            return instance.formsSharedPreferences().getString(CACHED_DEVICE_ID_KEY, null);
        }

        /**
         * Stored with commit so a second call finds it at once instead of making another UUID.
         */
        private static String generateDeviceId() {
            String uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
            editor.putString(CACHED_DEVICE_ID_KEY, uuid);
            editor.commit();
            return uuid;
        }
    }
}
