/*
 * Shows a six-slide introduction to a user whose application state is not yet assigned, and sends
 * them on to join an organization or sign up. onCreate builds the slides, wires the two buttons
 * and the settings menu, and queues one CheckAssignmentTask with ServerConnector. Each onResume
 * first lets launch extras move the state from NOT_ASSIGNED to REQUEST_ASSIGNMENT, then reads
 * FormsApplication's state and starts the activity that matches it. Skip and Done both end in
 * FormsApplication.resetActivityStack.
 */
package group.cottrell.android.forms.presentation.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.net.CheckAssignmentTask;
import group.cottrell.android.forms.net.ServerConnector;
import group.cottrell.android.forms.presentation.fragments.IntroFragment;
import group.cottrell.android.forms.presentation.views.CustomAppIntro;
import group.cottrell.android.forms.presentation.views.CustomIndicatorController;
import group.cottrell.android.forms.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UnassignedActivity
        extends CustomAppIntro
{
    /**
     * Filled by ButterKnife.bind in onCreate and null before that call; organizationId opens the
     * join-organization screen and newCompany opens sign-up.
     */
    @BindView(R.id.organization_id)LinearLayout organizationId;
    @BindView(R.id.new_company)Button newCompany;
    @BindView(R.id.toolbar)Toolbar toolbar;

    @Override protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A resource flag lets some configurations lock the intro to portrait; when it is false
        // the normal orientation rules apply.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.setTitle(getString(R.string.unassigned_activity));
        // Must run before setSupportActionBar and the click listeners below, since they read the
        // bound fields.
        ButterKnife.bind(this);
        this.setSupportActionBar(this.toolbar);

        // Slides appear in the order added; all six pass white and the same two parsed colors, and
        // differ only in title, description and icon.
        this.addSlide(IntroFragment.newInstance(getString(R.string.activity_intro_slider_welcome_title),
                getString(R.string.activity_intro_slider_welcome_description),
                R.drawable.ic_welcome,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")));
        this.addSlide(IntroFragment.newInstance(getString(R.string.activity_intro_slider_paperless_title),
                getString(R.string.activity_intro_slider_paperless_description),
                R.drawable.ic_paperless,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")));
        this.addSlide(IntroFragment.newInstance(getString(R.string.activity_intro_slider_connectivity_title),
                getString(R.string.activity_intro_slider_connectivity_description),
                R.drawable.ic_slider_2_icon,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")));
        this.addSlide(IntroFragment.newInstance(getString(R.string.activity_intro_slider_distribute_title),
                getString(R.string.activity_intro_slider_distribute_description),
                R.drawable.ic_slider_3_icon,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")));
        this.addSlide(IntroFragment.newInstance(getString(R.string.activity_intro_slider_customize_title),
                getString(R.string.activity_intro_slider_customize_description),
                R.drawable.ic_slider_4_icon,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")));
        this.addSlide(IntroFragment.newInstance(getString(R.string.activity_intro_slider_starting_title),
                getString(R.string.activity_intro_slider_starting_description),
                R.drawable.ic_acc_slide_4,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")));

        this.setCustomIndicator(new CustomIndicatorController());

        this.organizationId.setOnClickListener(v -> startJoinOrgActivity());

        this.newCompany.setOnClickListener(v -> startSignUpActivity());

        // Queued once per creation of the activity, not on each resume; its outcome is not read
        // here.
        ServerConnector.queueTask(this, new CheckAssignmentTask());
    }

    /**
     * Returning true makes the inflated menu, which holds the settings item, visible.
     */
    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.unassigned_menu, menu);
        return true;
    }

    /**
     * Only the settings item is handled here; any other id goes to the superclass and its return
     * value is passed through.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.SettingsMenuItem:
                this.startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onResume()
    {
        super.onResume();

        // Runs before the state is read, so launch extras can turn NOT_ASSIGNED into
        // REQUEST_ASSIGNMENT and the switch below opens AssignmentRequestActivity in this same
        // resume.
        updateStateFromIntent();

        ApplicationState state = FormsApplication.getState();
        // NOT_ASSIGNED keeps the intro on screen; both assignment states share one screen,
        // SIGNING_UP goes to sign-up, and any other state is reported through Utils.assertError.
        switch (state)
        {
            case NOT_ASSIGNED:
                break;
            case REQUEST_ASSIGNMENT:
            case ASSIGNMENT_PENDING:
                this.startActivity(new Intent(this, AssignmentRequestActivity.class));
                break;
            case SIGNING_UP:
                this.startActivity(new Intent(this, SignUpRequestActivity.class));
                break;
            default:
                Utils.assertError();
                break;
        }
    }

    /**
     * Acts only while the state is NOT_ASSIGNED and only when both extras are non-empty; if either
     * is missing or empty, nothing changes and the extras stay on the intent. For example,
     * operatorName "A" with an empty orgKey leaves the state at NOT_ASSIGNED.
     */
    private void updateStateFromIntent()
    {
        ApplicationState applicationState = FormsApplication.getState();

        if (applicationState == ApplicationState.NOT_ASSIGNED){

            // Are there launch arguments?
            Intent intent = this.getIntent();
            if (intent != null){
                String operatorName = intent.getStringExtra("group.cottrell.android.forms.LaunchArguments.operatorName");
                String orgKey = intent.getStringExtra("group.cottrell.android.forms.LaunchArguments.orgKey");

                if (!TextUtils.isEmpty(operatorName) && !TextUtils.isEmpty(orgKey)){
                    FormsLog.logInfo("UnassignedActivity",
                            "requesting assignment for operator '" + operatorName
                                    + "' to org '" + orgKey + "' from launch arguments");

                    // Null is passed for the other three arguments; only the operator name and org
                    // key come from the launch.
                    FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT,
                            operatorName,
                            null,
                            orgKey, null,
                            null);

                    // Removing the extras keeps a later resume with the same intent from
                    // requesting assignment a second time.
                    intent.removeExtra("group.cottrell.android.forms.LaunchArguments.operatorName");
                    intent.removeExtra("group.cottrell.android.forms.LaunchArguments.orgKey");
                }
            }
        }
    }

    private void startJoinOrgActivity()
    {
        this.startActivity(new Intent(this, AssignmentRequestActivity.class));
    }

    private void startSignUpActivity()
    {
        this.startActivity(new Intent(this, SignUpRequestActivity.class));
    }

    @Override protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font handling to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Both skip and done let CustomAppIntro handle the press first, then reset the activity stack
     * through navigateToStart.
     */
    @Override public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        navigateToStart();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        navigateToStart();
    }

    private void navigateToStart(){
        FormsApplication.resetActivityStack();
    }
}
