/*
 * Runs the app's main screen: a bottom bar whose tab selections swap list fragments into the
 * content frame, a toolbar search that hides the bar and shows a filter row, and badges that count
 * dispatched forms and finished uploads. Three broadcast receivers (push, resource download,
 * theme) are created when their fields are null in onCreate or onResume and are unregistered in
 * onDestroy, while the event bus subscription lasts from onStart to onStop. On resume it reopens
 * an active submission or a form named in the launch intent, showing a progress dialog while the
 * form store is still loading. Search text, filter choices and download notices are forwarded to
 * whatever listeners have been handed to the activity.
 */
package group.cottrell.android.forms.presentation.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.transition.Explode;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.roughike.bottombar.BottomBar;
import com.squareup.otto.Subscribe;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.FormStoreListener;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.events.BottombarTabChangedEvent;
import group.cottrell.android.forms.presentation.events.BusProvider;
import group.cottrell.android.forms.presentation.events.DispatchNotificationEvent;
import group.cottrell.android.forms.presentation.events.UploadBadgeClearEvent;
import group.cottrell.android.forms.presentation.fragments.AllFormFragment;
import group.cottrell.android.forms.presentation.fragments.DispatchFormFragment;
import group.cottrell.android.forms.presentation.fragments.DraftsFormFragment;
import group.cottrell.android.forms.presentation.fragments.SubmissionsFormFragment;
import group.cottrell.android.forms.presentation.listeners.OnFormFilterClickedListener;
import group.cottrell.android.forms.presentation.listeners.OnFormSearchListener;
import group.cottrell.android.forms.presentation.listeners.OnFormStoreRefreshListener;
import group.cottrell.android.forms.presentation.listeners.OnResourceUpdatedListener;
import group.cottrell.android.forms.presentation.util.LocationsUtil;
import group.cottrell.android.forms.presentation.util.SnackBarFactory;
import group.cottrell.android.forms.presentation.viewmodels.AllListModel;
import group.cottrell.android.forms.presentation.viewmodels.FormType;
import group.cottrell.android.forms.presentation.views.FormFilterView;
import group.cottrell.android.forms.util.SubmissionHistoryCache;
import group.cottrell.android.forms.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Receives filter-row clicks from formFilter through onFilterOptionClicked and refresh requests
 * through onRefresh.
 */
public class MainActivity extends BaseCompatActivity implements OnFormFilterClickedListener, OnFormStoreRefreshListener {

    /**
     * Set from outside through setSearchQueryListener. It must be set before the search item is
     * expanded, collapsed or cleared, or a filter option is clicked, because those paths call it
     * without a null check.
     */
    private OnFormSearchListener searchQueryListener;
    /**
     * Kept from onCreateOptionsMenu so that onPause can collapse the search item. It stays null
     * until the menu is first built.
     */
    private Menu menu;
    /**
     * Maps filter view ids (boxed Integers) to FormType values. It is filled once in
     * setupSearchFilter and read in onFilterOptionClicked.
     */
    private HashMap<Object, Object> filterCategories;
    private ResourceDownloadReceiver resourceDownloadReceiver;
    /**
     * Created on the first addResourceListener call, so it is null until a listener arrives.
     */
    private List<OnResourceUpdatedListener> onResourceUpdatedListenerList;
    private ThemeChangeReceiver themeReceiver;
    private PushNotificationReceiver pushReceiver;
    /**
     * Bottom bar position indices used only for badges, not tab ids. Position 1 gets the dispatch
     * count and position 3 gets the upload badge.
     */
    private static final int DISPATCH_TAB_POSITION = 1;
    private static final int UPLOADS_TAB_POSITION = 3;

    @BindView(R.id.bottomBar)
    BottomBar bottomBar;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.nav_parent_layout) LinearLayout navParentLayout;
    @BindView(R.id.form_filter)
    FormFilterView formFilter;
    @BindView(R.id.logo) ImageView logo;
    @BindView(R.id.company) TextView company;
    @BindView(R.id.settings_icon) ImageView settingsIcon;
    @BindView(R.id.main_content) FrameLayout mainContent;
    @BindView(R.id.coordinator) CoordinatorLayout coordinator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding must come before setupBottomBar and every other line that touches a @BindView
        // field, since those fields are null until ButterKnife fills them.
        ButterKnife.bind(this);
        setupBottomBar();
        setSupportActionBar(toolbar);
        setupSearchFilter();
        // An empty title leaves the toolbar to the logo and company views.
        setTitle("");
        company.setText(FormsApplication.getOrgName());
        formFilter.setOnFormFilterClickedListener(this);
        Theme.configureSettingsIcon(this, settingsIcon);
        settingsIcon.setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });

        // On a new instance both receiver fields are null, so they are registered here. onResume
        // then sees them non-null and does not register them twice.
        if ( pushReceiver == null ) {
            pushReceiver = new PushNotificationReceiver(this);
            pushReceiver.register();
        }

        if (resourceDownloadReceiver == null) {
            resourceDownloadReceiver = new ResourceDownloadReceiver();
            resourceDownloadReceiver.register();
        }

        // Starts a quiet sync (no snackbar) and sets the dispatch badge from the store's current
        // contents.
        syncWithServer(false);
        updateTabDispatchNotificationCounter();

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window transitions are only set on Lollipop or later, and only when the build
            // fingerprint does not contain "generic". Otherwise the default transitions apply.
            if(!Build.FINGERPRINT.contains("generic")) {
                setupEnterAnimations();
                setupExitAnimations();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupExitAnimations() {
        Slide returnSlide = new Slide();
        returnSlide.setDuration(1000);
        // A one-second slide plays when this activity is closed back to the previous screen.
        getWindow().setReturnTransition(returnSlide);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupEnterAnimations() {
        Explode explode = new Explode();
        explode.setDuration(600);
        getWindow().setEnterTransition(explode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu reference is saved before inflation so that onPause can find the search item
        // later.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        // Theme styling runs first. The loop below then overrides each title's colour with a span,
        // so the span colour is what shows.
        Theme.configureMenuItems(this, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            // The span covers the whole title, from index 0 to its length. Each item's title is
            // replaced by this coloured copy.
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());

            // Fix text colour.
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.menu_item_color)), 0, spanString.length(), 0);

            item.setTitle(spanString);
        }

        MenuItemCompat.setOnActionExpandListener(searchViewItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Opening search first jumps to tab position 0 and hides the bottom bar. The
                // listener is then told to open search and load results, and the toolbar swaps the
                // logo and company name for the filter row.
                navigateToSearchablePage();
                bottomBar.setVisibility(View.GONE);
                searchQueryListener.onFormSearchOpened();
                searchQueryListener.loadFormSearchResults();
                Theme.toggleToolbarBackgroundForSearch(MainActivity.this, getSupportActionBar(), true);
                Theme.toggleNavBackgroundForSearch(MainActivity.this, navParentLayout, true);

                company.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
                // The nav layout gets fresh match-parent and wrap-content params so it resizes
                // after its children's visibility changes. The collapse path does the same.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                navParentLayout.setLayoutParams(params);
                formFilter.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Theme.toggleNavBackgroundForSearch(MainActivity.this, navParentLayout, false);
                Theme.toggleToolbarBackgroundForSearch(MainActivity.this, getSupportActionBar(), false);
                bottomBar.setVisibility(View.VISIBLE);
                // Collapsing resets the listener's filter to All before closing search. The filter
                // row is also reset, so the next search starts unfiltered.
                searchQueryListener.onFilterOptionChanged(FormType.All);
                searchQueryListener.onFormSearchClosed();
                searchQueryListener.removeFormSearchResults();
                company.setVisibility(View.VISIBLE);
                Theme.setLogoAsVisible(MainActivity.this, logo);
                formFilter.reset();
                formFilter.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                navParentLayout.setLayoutParams(params);
                return true;
            }
        });

        SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchViewItem);
        Theme.configureSearchView(this, searchViewAndroidActionBar);

        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView itself, since results
                // already update on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Non-empty text is forwarded and marked as handled. Cleared text resets the
                // filter and closes the result set, but the search view stays expanded.
                if (!TextUtils.isEmpty(newText)) {
                    if (searchQueryListener != null) {
                        searchQueryListener.onFormSearchQuery(newText);
                        return true;
                    }
                } else {
                    formFilter.reset();
                    searchQueryListener.onFormSearchClosed();
                    searchQueryListener.onFilterOptionChanged(FormType.All);
                }
                return false;
            }
        });

        // search_src_text is the id of the SearchView's internal text field. Its colour is forced
        // to white regardless of theme.
        EditText searchEditText = (EditText) searchViewAndroidActionBar.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.WHITE);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A receiver is created only if none exists. The theme receiver is created only here, so
        // it first starts listening on the first resume.
        if ( pushReceiver == null ) {
            pushReceiver = new PushNotificationReceiver(this);
            pushReceiver.register();
        }

        if ( resourceDownloadReceiver == null ) {
            resourceDownloadReceiver = new ResourceDownloadReceiver();
            resourceDownloadReceiver.register();
        }

        if ( themeReceiver == null ) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        FormStore store = FormStore.getInstance();
        // An active submission takes precedence over a form named in the launch intent. The
        // loading toast shows only when neither opens and the store is still loading, because the
        // && short-circuits once a form opens.
        if (store.hasActiveSubmission()) {
            openActiveSubmission();
        } else if (!openFormFromIntent() && store.isLoading()) {
            showLoadingToast();
        }

        updateTheme();
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so menu colours pick up the new
     * theme along with the logo, icons, status bar and bottom bar. ThemeChangeReceiver calls this
     * too.
     */
    public void updateTheme() {
        invalidateOptionsMenu();
        Theme.configureLogo(this, logo, true);
        Theme.configureSettingsIcon(this, settingsIcon);
        Theme.configureStatusBarColor(this);
        Theme.configureBottomNavigationBar(this, bottomBar);
    }

    private void navigateToFragment(Fragment fragment){
        // Nothing is committed once the activity is finishing.
        if(!isFinishing()) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.main_content, fragment);
                // commitAllowingStateLoss lets a tab switch commit even after state has been
                // saved, for example from a bus event. Any exception is swallowed, leaving the
                // current fragment in place.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void setupBottomBar(){
        // Every selection builds a new fragment instance, so no tab keeps its earlier fragment. An
        // unknown tab id navigates nowhere.
        bottomBar.setOnTabSelectListener(tabId -> {
            switch (tabId) {
                case R.id.all_tab:
                    navigateToFragment(new AllFormFragment());
                    break;
                case R.id.drafts_tab:
                    navigateToFragment(new DraftsFormFragment());
                    break;
                case R.id.submissions_tab:
                    navigateToFragment(new SubmissionsFormFragment());
                    break;
                case R.id.yours_tab:
                    navigateToFragment(new DispatchFormFragment());
                    break;
            }
            // Selecting any tab except submissions removes the upload badge. The same happens for
            // an id the switch does not handle.
            if (tabId != R.id.submissions_tab) {
                clearUploadBadge(new UploadBadgeClearEvent());
            }
        });
    }

    /**
     * Position 0 hosts search results. Selecting it fires the tab listener above, which swaps in
     * that tab's fragment.
     */
    public void navigateToSearchablePage() {
        int searchablePageIndex = 0;
        if(bottomBar.getCurrentTabPosition() != searchablePageIndex) {
            bottomBar.selectTabAtPosition(searchablePageIndex);
        }
    }

    public void setSearchQueryListener(OnFormSearchListener l) {
        searchQueryListener = l;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a snackbar only when asked, then starts a store sync. It refreshes the dispatch badge
     * and posts a DispatchNotificationEvent so subscribers can refresh as well.
     */
    private void syncWithServer(boolean showToast) {
        if (showToast) {
            SnackBarFactory.createSnackbar(this, coordinator, R.string.forms_list_server_sync_toast).show();
        }

        FormStore.getInstance().syncWithServer();
        updateTabDispatchNotificationCounter();
        BusProvider.getInstance().post(new DispatchNotificationEvent());
    }

    private void openActiveSubmission() {
        // When the application has flagged the active submission as missing, the flag is cleared
        // and nothing is opened. Otherwise the completion screen opens once loading ends.
        if (FormsApplication.isActiveSubmissionMissing()) {
            FormsApplication.setActiveSubmissionMissingStatus(false);
        } else {
            startAfterLoading(Utils.getFormCompletionIntent(this));
        }
    }

    private void showLoadingToast() {
        Toast.makeText(this, R.string.forms_store_loading, Toast.LENGTH_SHORT).show();
    }

    private boolean openFormFromIntent() {
        boolean opening = false;
        FormStore store = FormStore.getInstance();
        // This returns true only when a form from the intent was found and its completion screen
        // was started. It returns false when a submission is already active.
        if (!store.hasActiveSubmission()) {
            Form form = getFormFromIntent();
            if (form != null) {
                FormsLog.logInfo("MainActivity", "opening form '" + form.getTitle() + "' from launch intent");
                startAfterLoading(Utils.getFormCompletionIntent(this, form.getSqlKey()));
                opening = true;
            }
        }
        return opening;
    }

    private Form getFormFromIntent() {
        Form form;
        Intent intent = getIntent();
        if (intent == null) {
            form = null;
        } else {
            // -1 is the sentinel for an absent id. The extras are removed right after reading so
            // that a later resume with the same intent does not open the form again.
            long formId = intent.getLongExtra("group.cottrell.android.forms.LaunchArguments.formId", -1L);
            String formNamespace = intent.getStringExtra("group.cottrell.android.forms.LaunchArguments.formNamespace");

            intent.removeExtra("group.cottrell.android.forms.LaunchArguments.formId");
            intent.removeExtra("group.cottrell.android.forms.LaunchArguments.formNamespace");

            FormStore store = FormStore.getInstance();
            form = null;
            // The id lookup comes first. The namespace is tried only when the id is absent or
            // finds no form. For example, id 7 with no matching form plus a non-empty namespace
            // falls through to findFormByNamespace.
            if (formId != -1L) {
                form = store.findFormById(formId);
            }
            if (form == null && !TextUtils.isEmpty(formNamespace)) {
                form = store.findFormByNamespace(formNamespace);
            }
        }
        return form;
    }

    private void startAfterLoading(Intent intent) {
        // While the store is loading, a progress dialog is shown and a Timer polls every 50 ms,
        // starting after 50 ms. There is no timeout, so polling lasts until loading ends.
        if (!FormStore.getInstance().isLoading()) {
            startActivity(intent);
        } else {
            final Dialog dialog = BaseActivity.showProgressDialog(this, null, getString(R.string.forms_store_loading), true);
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (!FormStore.getInstance().isLoading()) {
                        // The timer is cancelled first so that no second poll can start the
                        // activity again. Errors from closing the dialog are only logged.
                        timer.cancel();
                        try {
                            dialog.cancel();
                        } catch (Exception e) {
                            FormsLog.logErrorLocally("MainActivity", "startAfterLoading", e);
                        }
                        // Timer tasks run on a background thread, so the start is queued onto the
                        // UI thread.
                        BaseActivity.queueOnUiThread(() -> startActivity(intent));
                    }
                }
            }, 50, 50);
        }
    }

    /**
     * Forwards push broadcasts to pushNotificationReceived on the activity it was given.
     * Registration uses that activity as the context, so unregister must use the same one.
     */
    class PushNotificationReceiver extends BroadcastReceiver {
        MainActivity activity;

        PushNotificationReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.pushNotificationReceived();
        }

        void register() {
            // The filter holds one action and one category. Broadcasts must use this action to
            // arrive.
            IntentFilter filter = new IntentFilter();
            filter.addCategory("group.cottrell.android.forms.CATEGORY_PUSH_NOTIFICATION");
            filter.addAction("group.cottrell.android.forms.ACTION_PUSH_RECEIVED");
            activity.registerReceiver(this, filter);
        }

        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }

    void pushNotificationReceived() {
        // One sync runs at once with a snackbar, and a quiet one runs two seconds later.
        syncWithServer(true);
        syncWithServerDelayed();
    }

    public void syncWithServerDelayed() {
        // new Handler() binds to the calling thread's looper. From onReceive that is the main
        // thread, so the delayed sync runs there.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
                syncWithServer(false);
            BusProvider.getInstance().post(new DispatchNotificationEvent());
        }, 2000);
    }

    private void updateTabDispatchNotificationCounter() {
        FormStore store = FormStore.getInstance();
        // The badge on tab position 1 and the launcher icon count both equal the number of
        // dispatched forms the store returns. This listener is passed along with the call.
        List<Form> dispatches = store.getDispatchedForms(formStoreListener);
        bottomBar.getTabAtPosition(DISPATCH_TAB_POSITION).setBadgeCount(dispatches.size());
        try {
            // A launcher badge failure is ignored, so an unsupported launcher does not affect the
            // rest of onCreate or the sync.
            ShortcutBadger.applyCountOrThrow(this, dispatches.size());
        } catch (Exception ex) {
            // Not important if anything goes wrong
        }
    }

    /**
     * Field initializers run during construction, before onCreate, so this listener already exists
     * when updateTabDispatchNotificationCounter first passes it to the store. Only dispatch
     * additions and removals, upload-queue removals and location requests do anything.
     */
    private FormStoreListener formStoreListener = new FormStoreListener() {
        @Override
        public void formAdded(Form form) {
        }

        @Override
        public void formRemoved(Form form) {
        }

        @Override
        public void formUpdated(Form original, Form updated) {}

        @Override
        public void dispatchAdded(Form form) {
            // The count is recomputed from the store rather than adjusted by one. Bottom bar and
            // launcher updates are queued onto the UI thread.
            List<Form> dispatches = FormStore.getInstance().getDispatchedForms(formStoreListener);
            BaseActivity.queueOnUiThread(() -> {
                bottomBar.getTabAtPosition(DISPATCH_TAB_POSITION).setBadgeCount(dispatches.size());
                try {
                    ShortcutBadger.applyCountOrThrow(MainActivity.this, dispatches.size());
                } catch (ShortcutBadgeException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void dispatchRemoved(Form form) {
            // A removal recounts the remaining dispatches the same way, so the badge matches the
            // store, not a running tally.
            List<Form> dispatches = FormStore.getInstance().getDispatchedForms(null);
            BaseActivity.queueOnUiThread(() -> {
                bottomBar.getTabAtPosition(DISPATCH_TAB_POSITION).setBadgeCount(dispatches.size());
                try {
                    ShortcutBadger.applyCountOrThrow(MainActivity.this, dispatches.size());
                } catch (ShortcutBadgeException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void dispatchUpdated(Form original, Form updated) {}

        @Override
        public void savedSubmissionAdded(Submission submission) {
        }

        @Override
        public void savedSubmissionRemoved(Submission submission) {
        }

        @Override
        public void savedSubmissionUpdated(Submission original, Submission updated) {
        }

        @Override
        public void uploadQueueSubmissionAdded(Submission submission) {
        }

        @Override
        public void uploadQueueSubmissionRemoved(Submission submission) {
            SubmissionHistoryCache cache = new SubmissionHistoryCache(MainActivity.this);
            // A submission leaving the upload queue sets the upload badge only if the history
            // cache has a record under its server id. The badge is always set to 1, not a count,
            // and clearUploadBadge removes it.
            AllListModel successfulSubmission = cache.getSubmissionAllModelById(submission.getIdToServer());
            if (successfulSubmission != null) {
                BaseActivity.queueOnUiThread(() -> bottomBar.getTabAtPosition(UPLOADS_TAB_POSITION).setBadgeCount(1));
            }
        }

        @Override
        public void uploadQueueSubmissionChanged(Submission submission) {
        }

        @Override
        public void requiresLocationPermission() {
            // Location permission requests are handed to LocationsUtil with this activity.
            LocationsUtil.runLocator(MainActivity.this);
        }
    };

    private void setupSearchFilter() {
        filterCategories = new HashMap<>();
        // R.id values are autoboxed to Integer keys. Any id not listed here looks up to null, so
        // null is passed on as the FormType.
        filterCategories.put(R.id.all_forms, FormType.All);
        filterCategories.put(R.id.your_forms, FormType.Dispatch);
        filterCategories.put(R.id.draft_forms, FormType.Draft);
        filterCategories.put(R.id.submission_forms, FormType.Upload);
    }

    @Override
    public void onFilterOptionClicked(int id) {
        // The int id autoboxes to match the Integer keys stored in setupSearchFilter.
        searchQueryListener.onFilterOptionChanged((FormType) filterCategories.get(id));
    }

    @Override
    public void onRefresh() {
        // A refresh brings the bottom bar back in case search had hidden it, then syncs with a
        // snackbar.
        bottomBar.setVisibility(View.VISIBLE);
        syncWithServer(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered and its field set to null. The null checks skip any
        // receiver that was never created, such as the theme receiver when onResume never ran.
        if (pushReceiver != null) {
            pushReceiver.unregister();
            pushReceiver = null;
        }
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }
        if (resourceDownloadReceiver != null) {
            resourceDownloadReceiver.unregister();
            resourceDownloadReceiver = null;
        }
    }

    /**
     * The list grows with each call and allows duplicates, and no method removes entries.
     * Listeners are notified in the order they were added.
     */
    public void addResourceListener(OnResourceUpdatedListener resourceUpdatedListener){
        if(onResourceUpdatedListenerList == null){
            onResourceUpdatedListenerList = new ArrayList<>();
        }
        onResourceUpdatedListenerList.add(resourceUpdatedListener);
    }

    class ResourceDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is handled by hopping to the UI thread, so listeners always run there.
            BaseActivity.queueOnUiThread(() -> notifyResourceListeners());
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("group.cottrell.android.forms.CATEGORY_RESOURCES");
            filter.addAction("group.cottrell.android.forms.ACTION_RESOURCE_DOWNLOADED");
            MainActivity.this.registerReceiver(this, filter);
        }

        void unregister() {
            BaseActivity.safelyUnregisterReceiver(MainActivity.this, this);
        }
    }

    private void notifyResourceListeners() {
        // No listener may have been added yet when a download finishes
        if (onResourceUpdatedListenerList == null) {
            return;
        }
        // Each registered listener is told once per download broadcast, in the order it was added.
        for (OnResourceUpdatedListener resourceUpdatedListener : onResourceUpdatedListenerList) {
            resourceUpdatedListener.resourceUpdated();
        }
    }

    @Subscribe
    public void bottomBarTabChanged(BottombarTabChangedEvent event) {
        // Selecting by id fires the bottom bar's tab listener, which also swaps the fragment and
        // applies the badge rule.
        BaseActivity.queueOnUiThread(() -> bottomBar.selectTabWithId(event.getTabId()));
    }

    @Subscribe
    public void clearUploadBadge(UploadBadgeClearEvent Event) {
        // Called directly by the tab listener and through the bus. The event argument is not read.
        bottomBar.getTabAtPosition(UPLOADS_TAB_POSITION).removeBadge();
    }

    public void cancelAssignment() {
        // Clears the local submission history, records the cancelled state, and then starts
        // BaseActivity with NEW_TASK and CLEAR_TOP.
        SubmissionHistoryCache historyCache =  new SubmissionHistoryCache(this);
        historyCache.clear();

        FormsApplication.updateState(ApplicationState.CANCEL_ASSIGMENT);

        Intent intent = new Intent(this, BaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The bus subscription lasts from onStart to onStop, so @Subscribe methods get events only
        // while the activity is started.
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

    @Override
    protected void onPause() {
        // Collapsing before super.onPause fires the collapse listener, which restores the bottom
        // bar, logo and filter state before the activity leaves the foreground.
        if (menu != null) {
            MenuItem searchViewItem = menu.findItem(R.id.action_search);
            searchViewItem.collapseActionView();
        }
        super.onPause();
    }

    /**
     * Applies the new theme through updateTheme on the activity it was given. It is registered in
     * onResume and unregistered in onDestroy.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {
        MainActivity activity;

        ThemeChangeReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            // Like the other receivers, it needs the theme-changed action to receive anything.
            filter.addCategory("group.cottrell.android.forms.CATEGORY_THEME");
            filter.addAction("group.cottrell.android.forms.ACTION_THEME_CHANGED");
            activity.registerReceiver(this, filter);
        }

        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
