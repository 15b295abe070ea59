/*
 * Shows a question that attaches a stored resource file as a paperclip and a file name, and
 * tapping it opens the file in another app. The label follows the answer's description, both when
 * the view is built and on every change, and the colours follow the read-only state. Opening looks
 * the resource up by the question's resource identifier in the ResourceStore singleton and hands
 * the file to Android as a view intent with its MIME type. A missing file or a missing viewer app
 * is reported with a toast.
 */
package group.cottrell.android.forms.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceStore;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.ResourceAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.util.Utils;

import java.io.File;

/**
 * Resource question controller
 */
public class ResourceQuestionController extends QuestionController {

    @BindView(R.id.paper_clip)
    ImageView paperClip;

    @BindView(R.id.file_name)
    TextView fileName;

    /**
     * The same object that the base constructor registered its listeners on.
     */
    private ResourceAnswer answer;

    public ResourceQuestionController(ResourceAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public ResourceAnswer getAnswer() {
        return answer;
    }
    @Override
    public View createView(final FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);
        View answerView = View.inflate(activity, R.layout.resource_answer_view, null);
        // Bound before createView(activity, answerView), because that call's updateAppearance may
        // reach updateReadonly, which uses paperClip and fileName.
        ButterKnife.bind(this, answerView);
        answerView.setOnClickListener(view -> showResource());

        // With an empty description the layout's own text stays; later changes use the attachment
        // string instead.
        if (!TextUtils.isEmpty(answer.getDescription())) {
            fileName.setText(answer.getDescription());
        }
        return createView(activity, answerView);
    }

    /**
     * The answer parameter shadows the field, so the description comes from the answer that
     * reported the change.
     */
    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(() -> {
            if(!TextUtils.isEmpty(answer.getDescription())) {
                fileName.setText(answer.getDescription());
            } else {
                fileName.setText(this.activity.getString(R.string.resource_view_attachment));
            }
        });
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);
        if (readonly){
            fileName.setTextColor(ContextCompat.getColor(activity, R.color.read_only_primary));
            // mutate gives this ImageView its own drawable state, so the colour filter does not
            // spread to other users of the same paperclip drawable.
            Drawable paperclipDrawable = paperClip.getDrawable().mutate();
            // MULTIPLY tints the icon with the chosen colour.
            paperclipDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.read_only_primary), PorterDuff.Mode.MULTIPLY));
            paperClip.setImageDrawable(paperclipDrawable);
        } else {
            fileName.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            Drawable paperclipDrawable = paperClip.getDrawable().mutate();
            paperclipDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY));
            paperClip.setImageDrawable(paperclipDrawable);
        }
    }

    /**
     * Does nothing once destroy has cleared activity.
     */
    private void showResource() {
        if (this.activity != null) {
            String resourceIdentifier = answer.getQuestion().getResourceIdentifier();
            Resource resource = ResourceStore.getInstance().getResource(resourceIdentifier);
            // A missing resource and a missing file both lead to the not-available toast.
            File resourceFile = resource == null ? null : resource.getPubliclyAccessibleContent();

            if (resourceFile != null && resourceFile.exists()) {
                Intent viewResourceIntent = new Intent(Intent.ACTION_VIEW);
                viewResourceIntent.setDataAndType(Uri.fromFile(resourceFile), resource.getMimeType());
                // setFlags replaces any flags already on the intent, leaving only CLEAR_TOP.
                viewResourceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    activity.startActivity(viewResourceIntent);
                } catch (ActivityNotFoundException e) {
                    FormsLog.logErrorLocally("ResourceQuestionController", "showResource", e);
                    Toast.makeText(activity, R.string.resource_question_no_viewer_toast, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, R.string.resource_question_not_available_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
