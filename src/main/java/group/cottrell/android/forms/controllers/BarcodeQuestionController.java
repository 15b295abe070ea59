/*
 * Shows a barcode answer as a text field with a scan icon and keeps it in step with a
 * BarcodeAnswer. createView inflates and binds the layout, fills the field from the answer and
 * records whether the device has a camera. A tap on the field or its clickable layout goes through
 * scanAction, which asks for camera access and then starts BarcodeCaptureActivity with the
 * answer's path. Typed text flows into the answer through afterTextChanged, and answer changes
 * flow back to the views through answerChanged and updateViews on the UI thread. Whether the
 * number can be typed by hand depends on the question's manual-override flag and on the read-only
 * state.
 */
package group.cottrell.android.forms.controllers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.BarcodeAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BarcodeCaptureActivity;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.util.PermissionsRequest;
import group.cottrell.android.forms.presentation.views.IconEditText;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

/**
 * Acts as its own text watcher for hand-typed numbers and as its own click listener, so every
 * click it receives starts a scan attempt.
 */
public class BarcodeQuestionController extends QuestionController implements TextWatcher, View.OnClickListener {
    /**
     * Kept as the narrower BarcodeAnswer type so getAnswer can return it without a cast; the same
     * object is also handed to the superclass.
     */
    private BarcodeAnswer answer;
    @BindView(R.id.super_edit_text)
    IconEditText superEditText;

    private EditText editText;
    /**
     * Set in createView from the package manager and read by scanAction on each click; it is false
     * until createView has run.
     */
    private boolean hasCamera;

    public BarcodeQuestionController(BarcodeAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public BarcodeAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(final FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        final View answerView = View.inflate(activity, R.layout.barcode_answer_view, null);
        // The layout must be bound before superEditText and its inner views are read below.
        ButterKnife.bind(this, answerView);
        editText = superEditText.getEditText();
        Utils.assertTrue(editText != null);
        // visual setup
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTypeface(Typeface.SANS_SERIF);
        titleTextView = superEditText.geTitleTextView();
        descriptionTextView = superEditText.getDescriptionTextVIew();
        validationTextView = superEditText.getValidationTextView();
        clear = superEditText.getClearButton();

        configureAnswerWidget(editText);
        updateSuperEditText();
        updateEditText();
        Theme.configureTextView(activity, editText);
        // The watcher is added only after updateEditText has filled in the stored value, so that
        // initial fill is not written back into the answer.
        editText.addTextChangedListener(this);

        // This replaces the input type set above with the no-suggestions flag alone;
        // updateReadonly sets the type again from the read-only state when it runs.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // choose how to launch
        hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        final View v = configureView(activity, answerView);
        // updateViews queues its work on the UI thread and checks view, so the icon and override
        // setup only happen once view is non-null when the task runs.
        updateViews();
        return v;
    }

    private void scanAction() {
        // Without a camera no scan is attempted and a short toast explains why; with one,
        // scanBarcode runs through PermissionsRequest.withCameraAccess with the rationale text.
        if (hasCamera) {
            PermissionsRequest.withCameraAccess(
                    activity,
                    activity.getString(R.string.barcode_controller_camera_permissions_rationale),
                    this::scanBarcode
            );
        } else {
            Toast.makeText(activity, R.string.barcode_controller_requires_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupIcons() {

        // White 25dp barcode-scan icon built from the application context and placed in the
        // widget's icon slot.
        final IconicsDrawable icon = new IconicsDrawable(FormsApplication.getAppContext())
                .icon(CommunityMaterial.Icon.cmd_barcode_scan)
                .color(Color.WHITE)
                .sizeDp(25);
        superEditText.getIcon().setImageDrawable(icon);
    }


    @Override
    public void onClearClicked() {
        answer.clearAnswer();
    }

    @Override
    public void answerChanged(final Answer answer) {
        // The views may only be touched on the UI thread; the view check skips the refresh when no
        // view exists.
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                updateViews();
            }
        });
    }

    private void setupManuallyOverridable() {
        // In read-only mode the wrapper widget loses the listener that would open the scanner.
        if(readOnly) {
            superEditText.setListener(null);
        } else {
            superEditText.setListener(() -> onClick(null));
        }
        // Overridable questions lose their click-to-scan listeners and the field becomes
        // focusable, so a tap places the cursor for typing; other questions keep the listeners and
        // a non-focusable field, so a tap only starts a scan.
        enableAction(!answer.getQuestion().isManuallyOverridable());
        // support editable barcode number
        if (answer.getQuestion().isManuallyOverridable()) {
            editText.setOnClickListener(null);
            editText.setClickable(false);
            editText.setFocusable(true);
        } else {
            editText.setOnClickListener(this);
            editText.setClickable(true);
            editText.setFocusable(false);
        }
    }

    @Override
    protected void updateReadonly(final boolean readonly) {
        super.updateReadonly(readonly);
        //Note:: we don't allow editing if otherwise read-only. So, update background colors and text editing.
        final boolean forcePassive = !answer.getQuestion().isManuallyOverridable() || answer.isReadonly();
        // Colors need a context, so they are skipped while activity is null.
        if (activity != null) {
            if (forcePassive) {
                editText.setTextColor(ContextCompat.getColor(activity, R.color.read_only_primary));
            } else {
                editText.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
            }
        }
        editText.setInputType(forcePassive ? InputType.TYPE_NULL : InputType.TYPE_CLASS_TEXT);
        editText.setTypeface(Typeface.SANS_SERIF);
        //Make editText and everything in the barcode_answer_view read-only. But keep the editText passive.
        superEditText.setReadonly(readonly);
        setReadOnlyIconTextUI(editText, superEditText.getBarcodeIconLayout(), readonly);
        superEditText.getClickableLayout().setEnabled(!readonly);
        if(readonly) {
            superEditText.setListener(null);
        } else {
            superEditText.setListener(() -> onClick(null));
        }
        // Click-to-scan is removed only when the view is read-only and the question is
        // overridable: readonly true with overridable false keeps the listeners, readonly true
        // with overridable true removes them.
        enableAction(!readonly || !answer.getQuestion().isManuallyOverridable());
    }

    /**
     * Attaches or detaches this controller as the click listener of both the field and its
     * clickable layout; detaching also drops any touch listener on the field.
     */
    private void enableAction(boolean value) {
        if(value) {
            editText.setOnClickListener(this);
            superEditText.getClickableLayout().setOnClickListener(this);
        } else {
            editText.setOnClickListener(null);
            superEditText.getClickableLayout().setOnClickListener(null);
            editText.setOnTouchListener(null);
        }
    }

    /**
     * Refreshes text, icon and override behaviour together; when called from answerChanged it runs
     * inside one UI-thread task and queues a second one.
     */
    private void updateViews() {
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                updateEditText();
                setupIcons();
                setupManuallyOverridable();
            }
        });
    }


    private void scanBarcode() {
        final Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
        // The capture activity receives the answer's path under this key rather than the answer
        // object itself.
        intent.putExtra("group.cottrell.android.forms.presentation.activities.BarcodeCaptureActivity.answerPath",
                answer.getPath());
        activity.startActivity(intent);
    }


    /**
     * Null and the empty string count as equal: null vs "" gives true, "12" vs null gives false,
     * and two non-null values fall back to equals.
     */
    private boolean areAnswersEqual(final String answer1, final String answer2) {
        if (TextUtils.isEmpty(answer1) && TextUtils.isEmpty(answer2)) {
            return true;
        } else if (answer1 != null && answer2 != null) {
            return answer1.equals(answer2);
        } else {
            return false;
        }
    }


    @Override
    public void afterTextChanged(final Editable s) {
        // ignore text changes caused while the view is recreated after an orientation change
        if (FormsApplication.hasOrientationChanged()) {
            return;
        }

        // The answer is written only when the text differs and at least one side is non-empty, so
        // an empty field over a null answer writes nothing, while old "123" and new "1234" writes
        // "1234".
        final String old = getAnswerText();
        if (((s != null && s.length() != 0) || (old != null && old.length() != 0)) &&
                (s == null || old == null || !old.contentEquals(s))) {
            try {
                setAnswerText(s == null ? null : s.toString());
            } catch (final ParseException e) {
                // ignore, must be in the middle of typing
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }


    /**
     * Uses the answer title as the widget hint and shows the description line only when it has
     * text, hiding it with GONE so it takes no space; links inside it are made clickable.
     */
    protected void updateSuperEditText() {
        final Answer answer = getAnswer();
        superEditText.setHint(answer.getTitle());
        editText.setHintTextColor(ContextCompat.getColor(FormsApplication.getAppContext(),android.R.color.black));

        final String descriptionText = answer.getDescription();
        if (descriptionText != null && descriptionText.length() != 0) {
            descriptionTextView.setText(descriptionText);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setContentDescription(descriptionText);
        } else {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        }
        Utils.enableWebLinks(descriptionTextView);
    }

    // to allow classes to override if they want to update the widget based on the question
    protected void configureAnswerWidget(final EditText editText) {
    }


    private String getAnswerText() {
        return this.answer.getAnswer();
    }

    private void setAnswerText(final String value) throws ParseException {
        this.answer.setAnswer(value);
    }


    /**
     * setText fires afterTextChanged and resets the cursor, so it is skipped when the field
     * already matches; a null answer shows as an empty field.
     */
    protected void updateEditText() {
        // fill in value
        final String text = this.answer.getAnswer();
        if (!TextUtils.equals(text, editText.getText())) {
            editText.setText(text == null ? "" : text);
        }
    }


    @Override
    public void onClick(View view) {
        scanAction();
    }
}
