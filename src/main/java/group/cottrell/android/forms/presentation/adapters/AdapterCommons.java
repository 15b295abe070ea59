/*
 * Maps form and submission states to display styles for list rows and drives the spinning of their
 * status icons. The two factory methods turn a state into a view model holding that state, an icon
 * (which may be null), a color resource and a localized label. The two rotate methods take the
 * same kind of state and start or stop a rotation on an ImageView. Both pairs agree on which
 * states are in progress: LOADING and DOWNLOADING for forms and UPLOADING for submissions get the
 * sync icon, and they are the ones that rotate. All methods are static and keep no state.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.viewmodels.FormDownloadState;
import group.cottrell.android.forms.presentation.viewmodels.SubmissionViewType;

/**
 * Shared display logic for the states a form or submission can be in.
 */
public class AdapterCommons {

    /**
     * Builds the row style for a form state by switching on the state; labels come from the
     * activity's string resources, so it needs a live activity, and a null status throws when the
     * switch reads it.
     */
    public static FormDownloadState getFormDownloadState(Form.State status, Activity activity, String details) {

        FormDownloadState retStatus;

        switch (status) {
            case NOT_DOWNLOADED:
                retStatus = new FormDownloadState(Form.State.NOT_DOWNLOADED, CommunityMaterial.Icon.cmd_alert, R.color.submission_item_upload_error,
                        activity.getString(R.string.adapter_commons_not_downloading));
                break;
            case DOWNLOADING:
                retStatus = new FormDownloadState(Form.State.DOWNLOADING, CommunityMaterial.Icon.cmd_sync, R.color.submission_item_upload_pending,
                        activity.getString(R.string.adapter_commons_downloading));
                break;
            case LOADING:
                retStatus = new FormDownloadState(Form.State.LOADING, CommunityMaterial.Icon.cmd_sync, R.color.submission_item_upload_pending,
                        activity.getString(R.string.adapter_commons_loading));
                break;
            case READY:
                // A ready form gets no icon, only the default indicator color.
                retStatus = new FormDownloadState(Form.State.READY, null, R.color.list_item_indicator_default,
                        activity.getString(R.string.adapter_commons_ready));
                break;
            case HAS_ERROR:
            // HAS_ERROR and any state not listed above both end here, so an unknown state is shown
            // as an error rather than yielding no style.
            default:
                // Null or empty details fall back to the generic error description, so the error
                // row always has text; non-empty details pass through unchanged as the label.
                if (TextUtils.isEmpty(details)) {
                    details = activity.getString(R.string.form_default_error_description);
                }

                retStatus = new FormDownloadState(Form.State.HAS_ERROR, CommunityMaterial.Icon.cmd_alert, R.color.submission_item_upload_error,
                        details);
                break;
        }

        return retStatus;
    }

    /**
     * Builds the row style for a submission state; unlike the form variant there is no default
     * branch, so a state not listed returns null.
     */
    public static SubmissionViewType getSubmissionStateStyle(Context context, Submission.State submissionState) {

        SubmissionViewType retStatus = null;
        switch (submissionState) {
            case QUEUED_FOR_UPLOAD:
                retStatus = new SubmissionViewType(Submission.State.QUEUED_FOR_UPLOAD, CommunityMaterial.Icon.cmd_cloud_upload,
                        R.color.submission_item_upload_pending,
                        context.getString(R.string.adapter_commons_submission_queued_upload));
                break;
            case UPLOADING:
                retStatus = new SubmissionViewType(Submission.State.UPLOADING, CommunityMaterial.Icon.cmd_sync, R.color.submission_item_upload_pending,
                        context.getString(R.string.adapter_commons_submission_upload_pending));
                break;
            case UPLOAD_FAILED:
                retStatus = new SubmissionViewType(Submission.State.UPLOAD_FAILED, CommunityMaterial.Icon.cmd_alert,
                        R.color.submission_item_upload_error,
                        context.getString(R.string.adapter_commons_submission_upload_failed));
                break;
            case SAVED:
                retStatus = new SubmissionViewType(Submission.State.SAVED, CommunityMaterial.Icon.cmd_check, R.color.submission_item_upload_saved,
                        context.getString(R.string.adapter_commons_submission_saved));
                break;
            case UNSAVED:
                retStatus = new SubmissionViewType(Submission.State.UNSAVED, CommunityMaterial.Icon.cmd_cloud_upload, R.color.submission_item_upload_pending,
                        context.getString(R.string.adapter_commons_submission_unsaved));
                break;
        }
        return retStatus;

    }

    /**
     * Spins the icon while a form is loading or downloading and stops it otherwise; it is safe to
     * call on every bind because it checks the view's current animation first.
     */
    public static void rotateFormStateIcon(ImageView imageView, Form.State state) {

        // In test mode no animation is ever started or cancelled.
        if (FormsApplication.isTestMode()) {
            return;
        }

        if (state.equals(Form.State.LOADING) || state.equals(Form.State.DOWNLOADING)) {
            Animation rotateAnimation = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.circle_rotate);
            // Setting the duration here overrides whatever the animation resource declares, giving
            // one full turn per second.
            rotateAnimation.setDuration(1000);
            // A new rotation starts only when none is attached or the attached one has not begun,
            // so a recycled view that is already spinning keeps its running animation instead of
            // restarting.
            if (imageView.getAnimation() == null) {
                imageView.startAnimation(rotateAnimation);
            } else {
                if (!imageView.getAnimation().hasStarted()) {
                    imageView.startAnimation(rotateAnimation);
                }
            }
        } else {
            // Cancelling and then detaching leaves the view with no animation, so the next
            // in-progress state is treated as fresh.
            if (imageView.getAnimation() != null) {
                imageView.getAnimation().cancel();
                imageView.setAnimation(null);
            }

        }
    }

    /**
     * Same start and stop rules as the form variant, with UPLOADING as the only state that spins.
     */
    public static void rotateSubmissionStateIcon(ImageView imageView, Submission.State state) {

        if (FormsApplication.isTestMode()) {
            return;
        }

        if (state.equals(Submission.State.UPLOADING)) {
            Animation rotateAnimation = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.circle_rotate);
            rotateAnimation.setDuration(1000);
            if (imageView.getAnimation() == null) {
                imageView.startAnimation(rotateAnimation);
            } else {
                if (!imageView.getAnimation().hasStarted()) {
                    imageView.startAnimation(rotateAnimation);
                }
            }
        } else {
            if (imageView.getAnimation() != null) {
                imageView.getAnimation().cancel();
                imageView.setAnimation(null);
            }
        }
    }
}
