/*
 * Keeps one app-wide colour theme, persisted in a private SharedPreferences file, and applies it
 * to widgets. A single eagerly built instance loads its cached identifier, colours and logo path
 * on the first delayInit call and keeps them afterwards. update queues a PullThemeTask when a new
 * identifier arrives, configure stores the lightest and darkest of a colour list as background and
 * foreground, and reset clears the identifier; configure and a changing reset broadcast
 * ACTION_THEME_CHANGED. Most static configure helpers recolour their widget only while a non-empty
 * identifier is stored (isCustom); otherwise they leave it alone or use resource defaults.
 */
package group.cottrell.android.forms.presentation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageView;
import com.roughike.bottombar.BottomBar;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.net.PullThemeTask;
import group.cottrell.android.forms.presentation.activities.BaseCompatActivity;
import group.cottrell.android.forms.presentation.util.MenuTint;
import group.cottrell.android.forms.presentation.util.SearchViewStyle;
import group.cottrell.android.forms.presentation.views.FormProgressCircle;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class Theme {
    /**
     * Action and category of the broadcast sent by notifyListeners, so receivers can filter on
     * both.
     */
    public static final String CATEGORY_THEME = "group.cottrell.android.forms.CATEGORY_THEME";
    public static final String ACTION_THEME_CHANGED = "group.cottrell.android.forms.ACTION_THEME_CHANGED";

    /**
     * SharedPreferences file and keys; commitPreferences writes all four values together and
     * loadPreferences reads them back.
     */
    private static final String PREFERENCES_FILE = "FormsTheme";
    private static final String IDENTIFIER_KEY = "Identifier";
    private static final String BACKGROUND_COLOR_KEY = "BackgroundColor";
    private static final String FOREGROUND_COLOR_KEY = "ForegroundColor";
    private static final String LOGO_PATH_KEY = "LogoPath";

    /**
     * Fields of this instance hold nothing meaningful until delayInit has run with a Context.
     */
    private static Theme instance = new Theme();

    // cached values
    private SharedPreferences preferences;
    /**
     * A non-empty identifier marks a custom theme as active; it is null after reset or when
     * nothing was stored.
     */
    private String identifier;
    private int backgroundColor;
    private int foregroundColor;
    /**
     * logoPath is persisted, while logo is only an in-memory bitmap cached by loadLogo and dropped
     * by clearLogo.
     */
    private String logoPath;
    private Bitmap logo;

    private Theme() {
        // hidden
    }

    /**
     * The identifier is trimmed, so null, empty or whitespace-only input resets the theme and
     * notifies. Any other value is compared case-insensitively with the stored one, so "ABC"
     * against a stored "abc" queues no pull; only a different identifier queues a PullThemeTask on
     * the server queue.
     */
    public static void update(Context context, String identifier) {
        if (identifier != null) {
            identifier = identifier.trim();
        }
        if (TextUtils.isEmpty(identifier)) {
            reset(context, true);
        } else if (!identifier.equalsIgnoreCase(instance.delayInit(context).identifier)) {
            FormsApplication.queueServerTask(new PullThemeTask(identifier));
        }
    }

    /**
     * Background becomes the lightest and foreground the darkest colour of the list. The icon file
     * is deleted and only the logo path is kept. FormException is thrown for a blank identifier or
     * a null entry in colors.
     */
    public static void configure(Context context, String identifier, Vector<Integer> colors, File logo, File icon) throws FormException {
        if (identifier != null) {
            identifier = identifier.trim();
        }
        if (TextUtils.isEmpty(identifier)) {
            throw new FormException("Theme.configure requires a non-empty identifier");
        }
        // Example: for [0xFF336699, 0xFFFFFFFF] the intensities are 92565 and 255000, giving a
        // white background and a 0xFF336699 foreground. A one-colour list gives both roles the
        // same colour.
        int backgroundColor = lightestColor(context, colors);
        int foregroundColor = darkestColor(context, colors);

        if (icon != null && !icon.delete()) {
            FormsLog.logErrorLocally("Theme", "configure", "failed to delete icon image file");
        }

        instance.delayInit(context).configure(context, identifier, backgroundColor, foregroundColor, logo.getAbsolutePath());
        notifyListeners(context);
    }

    /**
     * A broadcast goes out only when a custom identifier was present before, so resetting an
     * already default theme sends none.
     */
    public static void reset(Context context, boolean notifyListeners) {
        if (instance.delayInit(context).reset(context) && notifyListeners) {
            notifyListeners(context);
        }
    }

    private static void notifyListeners(Context context) {
        Intent intent = new Intent(Theme.ACTION_THEME_CHANGED);
        intent.addCategory(Theme.CATEGORY_THEME);
        context.sendBroadcast(intent);
    }

    /**
     * Both defaults ignore the context: opaque white for background and opaque black for
     * foreground.
     */
    private static int defaultBackgroundColor(Context context) {
        return 0xFFFFFFFF;
    }

    private static int defaultForegroundColor(Context context) {
        return 0xFF000000;
    }

    /**
     * A null or empty list yields the default; a null entry throws even when a brighter colour
     * came earlier.
     */
    private static int lightestColor(Context context, Vector<Integer> colors) throws FormException {
        if (colors == null || colors.size() == 0) {
            return defaultBackgroundColor(context);
        }
        // The first color is the seed. Because the comparison is strict, the first of several
        // equally bright colors wins.
        Integer max = null;
        for (Integer curr : colors) {
            if (curr == null) {
                throw new FormException("Theme.lightestColor has a null color");
            }
            if (max == null || colorIntensity(curr) > colorIntensity(max)) {
                max = curr;
            }
        }
        return max;
    }

    private static int darkestColor(Context context, Vector<Integer> colors) throws FormException {
        if (colors == null || colors.size() == 0) {
            return defaultForegroundColor(context);
        }
        // The first color is the seed. A later color replaces the current one only if it is
        // strictly darker.
        Integer min = null;
        for (Integer curr : colors) {
            Log.v("color ones", String.valueOf(curr));
            if (curr == null) {
                throw new FormException("Theme.darkestColor has a null color");
            }
            if (min == null || colorIntensity(curr) < colorIntensity(min)) {
                min = curr;
            }
        }
        return min;
    }

    /**
     * Weighted sum of the RGB channels with weights 299, 587 and 114, which total 1000, so green
     * counts most and alpha is ignored. The range is 0 (black) to 255000 (white); pure red gives
     * 76245, green 149685 and blue 29070.
     */
    @SuppressLint("Range")
    private static int colorIntensity(int color) {
        return (Color.red(color) * 299) + (Color.green(color) * 587) + (Color.blue(color) * 114);
    }

    /**
     * Applies only with a custom theme and a non-null view.
     */
    public static void configureBackground(Context context, View view) {
        if (instance.delayInit(context).isCustom() && view != null) {
            view.setBackgroundColor(instance.delayInit(context).backgroundColor);
        }
    }

    /**
     * Sets the view's background, not its text, to the foreground colour.
     */
    public static void configureForeground(Context context, View view) {
        if (instance.delayInit(context).isCustom() && view != null) {
            view.setBackgroundColor(instance.delayInit(context).foregroundColor);
        }
    }

    /**
     * alpha is the alpha component, 0 to 255, applied to the foreground color.
     */
    public static void configureForeground(Context context, View view, int alpha) {
        if (instance.delayInit(context).isCustom() && view != null) {
            view.setBackgroundColor(
                    ColorUtils.setAlphaComponent(instance.delayInit(context).foregroundColor, alpha));
        }
    }

    /**
     * No null check here, so view must be non-null whenever a custom theme is active.
     */
    public static void configureTextView(Context context, TextView view) {
        if (instance.delayInit(context).isCustom()) {
            view.setTextColor(instance.delayInit(context).foregroundColor);
        }
    }

    /**
     * forward true enters search styling with the secondary colour; false restores the primary
     * toolbar background.
     */
    public static void toggleToolbarBackgroundForSearch(Context context, ActionBar toolbar, boolean forward) {
        if (forward)
            configureSecondaryToolbarBackground(context, toolbar);
        else
            configureToolbarBackground(context, toolbar);
    }

    /**
     * Search mode swaps the nav view to the foreground colour, and leaving it puts the background
     * colour back.
     */
    public static void toggleNavBackgroundForSearch(Context context, View view, boolean forward) {
        if (forward)
            Theme.configureForeground(context, view);
        else
            configureBackground(context, view);
    }

    /**
     * Without a custom theme the toolbar falls back to the white resource colour; a null toolbar
     * is ignored in both branches.
     */
    public static void configureToolbarBackground(Context context, ActionBar toolbar) {
        if (!instance.delayInit(context).isCustom()) {
            if (toolbar != null) toolbar.setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(context, R.color.white)));
        } else {
            if (toolbar != null) toolbar.setBackgroundDrawable(
                    new ColorDrawable(instance.delayInit(context).backgroundColor));
        }
    }

    /**
     * The fallback is the color_primary resource, and the custom colour is the foreground.
     */
    public static void configureSecondaryToolbarBackground(Context context, ActionBar toolbar) {
        if (!instance.delayInit(context).isCustom()) {
            if (toolbar != null) toolbar.setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(context, R.color.color_primary)));
        } else {
            if (toolbar != null) toolbar.setBackgroundDrawable(
                    new ColorDrawable(instance.delayInit(context).foregroundColor));
        }
    }

    public static void configureImageView(Activity activity, ImageView icon) {
        if (instance.delayInit(activity).isCustom()) {
            icon.setColorFilter(instance.delayInit(activity).foregroundColor);
        }
    }

    /**
     * The cursor turns white whenever a custom theme is active, independent of the stored colours.
     */
    public static void configureSearchView(Activity activity, SearchView searchView) {
        if (instance.delayInit(activity).isCustom()) {
            SearchViewStyle.on(searchView).setCursorColor(Color.WHITE);
        }
    }

    /**
     * Icons are tinted with the main_org_text resource colour, not a theme colour, and only when a
     * custom theme is active.
     */
    public static void configureMenuItems(Activity activity, Menu menu) {
        if (instance.delayInit(activity).isCustom()) {
            MenuTint.colorIcons(activity, menu, ContextCompat.getColor(activity, R.color.main_org_text));
        }
    }

    /**
     * Runs with or without a custom theme. The overflow button may not exist until the menu is
     * laid out, so the listener runs on every global layout until a view with the overflow content
     * description appears. It then tints the first match and unregisters itself. That match is
     * cast to AppCompatImageView.
     */
    public static void configureOverflowButtonColor(final Activity activity) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (!outViews.isEmpty()) {
                    AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                    overflow.setColorFilter(ContextCompat.getColor(activity, R.color.main_org_text));
                    Utils.removeOnGlobalLayoutListener(decorView, this);
                }
            }
        });
    }

    public static void configureBottomNavigationBar(Activity activity, BottomBar bottomBar) {
        if (instance.delayInit(activity).isCustom()) {
            int activeColor = instance.delayInit(activity).foregroundColor;
            bottomBar.setActiveTabColor(activeColor);
        }
    }

    /**
     * The inner circle uses the foreground, the ring the background, and the ring background the
     * foreground darkened by Utils.darkenColor with factor 0.8.
     */
    public static void configureSaveProgressCircle(Activity activity,
                                                   FormProgressCircle progressCircle) {
        if (instance.delayInit(activity).isCustom()) {
            progressCircle.setInnerCircleColor(instance.delayInit(activity).foregroundColor);
            progressCircle.setCircleRingColor(instance.delayInit(activity).backgroundColor);
            progressCircle.setRingBackgroundColor(Utils.darkenColor(
                    instance.delayInit(activity).foregroundColor, 0.8f));
        }
    }

    /**
     * Both branches set the same ring background resource; only the progress colour differs, theme
     * foreground versus colorPrimary.
     */
    public static void configureProgressCircle(Activity activity,
                                               FormProgressCircle progressCircle) {
        if (instance.delayInit(activity).isCustom()) {
            progressCircle.setProgressColor(instance.delayInit(activity).foregroundColor);
            progressCircle.setRingBackgroundColor(ContextCompat.getColor(activity,
                    R.color.circle_ring_background_color));
        } else {
            progressCircle.setRingBackgroundColor(ContextCompat.getColor(activity,
                    R.color.circle_ring_background_color));
            progressCircle.setProgressColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    }

    public static void configureSubFormProgressCircle(Activity activity,
                                                      FormProgressCircle progressCircle) {
        if (instance.delayInit(activity).isCustom()) {
            progressCircle.setRingBackgroundColor(instance.delayInit(activity).foregroundColor);
        }
    }

    public static void configureFab(Activity activity, FloatingActionButton fab) {
        if (instance.delayInit(activity).isCustom()) {
            int activeColor = instance.delayInit(activity).foregroundColor;
            fab.setBackgroundTintList(ColorStateList.valueOf(activeColor));
        }
    }

    /**
     * Runs without the isCustom check, so the selector gets backgroundColor even without a theme;
     * on a first run that is the white default from loadPreferences.
     */
    public static void configureList(Context context, ListView view) {
        if (view != null) {
            view.setSelector(new ColorDrawable(instance.delayInit(context).backgroundColor));
        }
    }

    /**
     * Takes effect only on API 21 and later, darkening the foreground by factors 0.85 for the
     * navigation bar and 0.8 for the status bar.
     */
    public static void configureStatusBarColor(Activity activity) {
        if (instance.delayInit(activity).isCustom()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setNavigationBarColor(
                        Utils.darkenColor(instance.delayInit(activity).foregroundColor, 0.85f));
                activity.getWindow().setStatusBarColor(
                        Utils.darkenColor(instance.delayInit(activity).foregroundColor, 0.8f));
            }
        }
    }

    public static void configureBackArrow(BaseCompatActivity activity) {
        if (instance.delayInit(activity).isCustom()) {
            activity.setToolbarBackButtonColorInt(instance.delayInit(activity).foregroundColor,
                    activity);
        }
    }

    /**
     * Applies with or without a custom theme. SRC_ATOP keeps the arrow's shape and replaces its
     * grey with main_org_text; toolbar must be non-null.
     */
    public static void setUpIndicatorColor(Context context, ActionBar toolbar) {
        final Drawable upArrow = ContextCompat.getDrawable(context,
                R.drawable.ic_arrow_left_grey600_24dp);
        upArrow.setColorFilter(ContextCompat.getColor(context, R.color.main_org_text),
                PorterDuff.Mode.SRC_ATOP);
        toolbar.setHomeAsUpIndicator(upArrow);
    }

    /**
     * A custom theme makes the view visible and shows the stored logo; with shouldChangeLayout the
     * width becomes wrap_content first, which needs existing layout params. Otherwise the bundled
     * logo resource is shown. If a custom logo fails to decode, the view is still made visible but
     * keeps its old image. Any exception is logged, not thrown.
     */
    public static void configureLogo(Context context, ImageView view, boolean shouldChangeLayout) {
        Bitmap logo;
        if (view != null) {
            try {
                if (instance.delayInit(context).isCustom()) {
                    view.setVisibility(View.VISIBLE);
                    logo = instance.loadLogo(context);
                    if (logo != null) {
                        if (shouldChangeLayout) {
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            params.width = ActionBar.LayoutParams.WRAP_CONTENT;
                            view.setLayoutParams(params);
                        }
                        view.setImageBitmap(scaleLogo(logo, context));
                    }
                } else {
                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
                    if (logo != null) {
                        view.setImageBitmap(scaleLogo(logo, context));
                    }
                }
            } catch (Exception e) {
                FormsLog.logError(view.getContext(), "Theme", "configureLogo", e);
            }
        }
    }

    /**
     * Fits the logo in a box 6/5 of the short screen side wide and 1/4 of the long side high,
     * keeping aspect ratio. Example on 1080x1920: the box is 1296x480, and a 600x300 logo gives
     * scales 0.463 and 0.625. Dividing by the larger, 0.625, yields 960x480. Logos smaller than
     * the box are enlarged.
     */
    private static Bitmap scaleLogo(Bitmap logo, Context context) {
        if (logo == null) {
            return null;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        int maxWidth = (Math.min(width, height) * 6) / 5;
        int maxHeight = Math.max(width, height) / 4;
        float x = ((float) logo.getWidth()) / maxWidth;
        float y = ((float) logo.getHeight()) / maxHeight;
        float maxScale = Math.max(x, y);
        int desiredWidth = (int) (logo.getWidth() / maxScale);
        int desiredHeight = (int) (logo.getHeight() / maxScale);
        return Bitmap.createScaledBitmap(logo, desiredWidth, desiredHeight, true);
    }

    private boolean isCustom() {
        return !TextUtils.isEmpty(identifier);
    }

    /**
     * Preferences load once, keyed on preferences being null. The method is synchronized, so
     * concurrent first calls load only once. Every public entry reaches the fields through this
     * call, and it returns this for chaining.
     */
    private synchronized Theme delayInit(Context context) {
        if (preferences == null) {
            loadPreferences(context);
        }
        return this;
    }

    /**
     * Returns whether a custom identifier was set before clearing, which reset(Context, boolean)
     * uses to decide on a broadcast; the cleared state is committed at once.
     */
    private synchronized boolean reset(Context context) {
        boolean changed = !TextUtils.isEmpty(identifier);
        identifier = null;
        backgroundColor = defaultBackgroundColor(context);
        clearLogo();
        commitPreferences();
        return changed;
    }

    /**
     * A failed delete of the logo file is only logged locally; the path is forgotten either way.
     */
    private synchronized void clearLogo() {
        logo = null;
        if (!TextUtils.isEmpty(logoPath)) {
            File logoFile = new File(logoPath);
            if (!logoFile.delete()) {
                FormsLog.logErrorLocally("Theme", "clearLogo", "Failed to delete logo image file");
            }
        }
        logoPath = null;
    }

    /**
     * clearLogo runs before the new path is stored, so it deletes the previous logo file and not
     * the new one. If both paths name the same file, that file is deleted before being recorded.
     */
    private synchronized void configure(Context context, String identifier, int backgroundColor, int foregroundColor, String logoPath) {
        this.identifier = identifier;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        clearLogo();
        this.logoPath = logoPath;
        commitPreferences();
    }

    /**
     * A cached bitmap is returned directly. Otherwise the file is decoded;
     * BitmapFactory.decodeFile returns null for a missing or unreadable file, so null stays cached
     * and decoding is retried on the next call.
     */
    private synchronized Bitmap loadLogo(Context context) {
        if (delayInit(context).logo != null) {
            return logo;
        }
        if (TextUtils.isEmpty(logoPath)) {
            return null;
        }
        try {
            logo = BitmapFactory.decodeFile(logoPath);
        } catch (Exception e) {
            FormsLog.logError(context, "Theme", "loadLogo", e);
        }
        return logo;
    }

    /**
     * Missing keys fall back to no identifier, the white and black defaults, and no logo path.
     */
    private synchronized void loadPreferences(Context context) {
        preferences = context.getSharedPreferences(Theme.PREFERENCES_FILE, Context.MODE_PRIVATE);
        identifier = preferences.getString(IDENTIFIER_KEY, null);
        backgroundColor = preferences.getInt(BACKGROUND_COLOR_KEY, defaultBackgroundColor(context));
        foregroundColor = preferences.getInt(FOREGROUND_COLOR_KEY, defaultForegroundColor(context));
        logoPath = preferences.getString(LOGO_PATH_KEY, null);
    }

    /**
     * commit writes synchronously and reports success; putString with null removes the key, so a
     * reset identifier or logo path disappears from the file.
     */
    private synchronized boolean commitPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(IDENTIFIER_KEY, identifier);
        editor.putInt(BACKGROUND_COLOR_KEY, backgroundColor);
        editor.putInt(FOREGROUND_COLOR_KEY, foregroundColor);
        editor.putString(LOGO_PATH_KEY, logoPath);
        return editor.commit();
    }

    /**
     * Returns the circle resource, filled with the foreground colour only under a custom theme.
     */
    public static Drawable configureSolidBooleanControl(Context activity) {
        GradientDrawable bgShape = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.solid_boolean_circle);
        if (instance.delayInit(activity).isCustom()) {
            int color = instance.delayInit(activity).foregroundColor;
            bgShape.setColor(color);
        }
        return bgShape;
    }

    /**
     * Only the outline changes: a 3-pixel stroke in the foreground colour.
     */
    public static Drawable configureInActiveBooleanControl(Context activity){
        GradientDrawable bgShape = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.inactive_boolean_circle);
        if (instance.delayInit(activity).isCustom()) {
            int color = instance.delayInit(activity).foregroundColor;
            bgShape.setStroke(3, color);
        }
        return bgShape;
    }

    /**
     * A null activity is ignored, but description and iconBackground must be non-null under a
     * custom theme.
     */
    public static void configureIconTextButtons(Activity activity, TextView description, View iconBackground) {
        if (activity != null) {
            if (instance.delayInit(activity).isCustom()) {
                int color = instance.delayInit(activity).foregroundColor;
                description.setTextColor(color);
                GradientDrawable bgShape = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.rounded_icon_bg);
                bgShape.setColor(color);
                iconBackground.setBackground(bgShape);
            }
        }
    }

    /**
     * White-label builds and custom themes get ic_menu; other builds without a theme get
     * ic_d_menu.
     */
    public static void configureSettingsIcon(Activity activity, ImageView icon) {
        if (FormsApplication.IS_WHITELABEL_BUILD || instance.delayInit(activity).isCustom()) {
            icon.setImageResource(R.drawable.ic_menu);
        } else {
            icon.setImageResource(R.drawable.ic_d_menu);
        }
    }

    public static void configureIconicsImageView(Activity activity, IconicsImageView icon) {
        if (instance.delayInit(activity).isCustom()) {
            int color = instance.delayInit(activity).foregroundColor;
            icon.getIcon().color(color);
        }
    }

    /**
     * The view's existing background must be a GradientDrawable for the cast to succeed.
     */
    public static void configureBackgroundDrawable(Activity activity, View background) {
        if (activity != null) {
            if (instance.delayInit(activity).isCustom()) {
                int color = instance.delayInit(activity).foregroundColor;
                GradientDrawable bgShape = (GradientDrawable) background.getBackground();
                bgShape.setColor(color);
                background.setBackground(bgShape);
            }
        }
    }

    /**
     * Only ever shows the logo, when both a custom theme and a white-label build apply; it never
     * hides it.
     */
    public static void setLogoAsVisible(Activity activity, ImageView imageView) {
        if (activity != null)
            if (instance.delayInit(activity).isCustom() && FormsApplication.IS_WHITELABEL_BUILD)
                imageView.setVisibility(View.VISIBLE);
    }
}
