/*
 * Shared logic for questions whose answer is a Date shown as text that cannot be typed. Subclasses
 * supply the stored value and three flags; createView binds the layout and fills the text, and a
 * tap opens a slide date-time picker, a date dialog or a time dialog depending on those flags. The
 * picker callbacks merge the chosen fields into the stored Date through setAnswerValue, and the
 * update methods format that Date into answerText, which setAnswerText copies into the field.
 * Read-only mode greys the text and removes the tap listeners.
 */
package group.cottrell.android.forms.controllers;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.views.IconEditText;
import group.cottrell.android.forms.util.Utils;

import java.util.Calendar;
import java.util.Date;

abstract class DateTimeControllerBase extends QuestionController implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TextWatcher {

    @BindView(R.id.super_edit_text)
    IconEditText superEditText;

    TextView titleTextView;
    TextView descriptionTextView;
    TextView validationTextView;

    protected TextView editText;

    protected SlideDateTimePicker picker;

    /**
     * Formatted text for the answer, kept apart from the Date; setAnswerText copies it into
     * editText each time it is set.
     */
    private String answerText;

    protected DateTimeControllerBase(Answer answer) {
        super(answer);
    }

    @Override
    public View createView(final FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);
        // activity must be set before setupIcons, which builds the icon from it.
        this.activity = activity;

        final View answerView = View.inflate(activity, R.layout.material_date_answer_view, null);

        ButterKnife.bind(this, answerView);

        setupIcons();

        editText = superEditText.getEditText();
        // disable keyboard input
        editText.setClickable(true);
        // Not focusable, so a tap reaches the click listener and opens a picker instead of a
        // keyboard.
        editText.setFocusable(false);
        enableAction(true);
        // The clear button writes a null Date directly through the subclass, so onClearClicked
        // below is left empty.
        superEditText.getClearButton().setOnClickListener((v) -> setAnswerValue(null));
        Utils.assertTrue(editText != null);
        updateEditText();
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        editText.addTextChangedListener(this);
        editText.setHintTextColor(ContextCompat.getColor(activity, android.R.color.black));


        titleTextView = superEditText.geTitleTextView();
        descriptionTextView = superEditText.getDescriptionTextVIew();
        validationTextView = superEditText.getValidationTextView();
        clear = superEditText.getClearButton();

        // Needs descriptionTextView, which is assigned just above.
        updateSuperTextView();


        // Each flag is checked on its own and each update method asserts its flag; if several are
        // set, the later call overwrites answerText.
        if(showDate()) {
            updateDate();
        }
        if(showDateTime()){
            updateDateTime();
        }
        if(showTime()) {
            updateTime();
        }
        return super.configureView(activity, answerView);
    }

    private void enableAction(boolean value) {
        if(value) {
            editText.setOnClickListener(this);
            superEditText.getClickableLayout().setOnClickListener(this);
            superEditText.setListener(() -> onClick(null));
        } else {
            editText.setOnClickListener(null);
            superEditText.getClickableLayout().setOnClickListener(null);
            superEditText.setListener(null);
            editText.setOnTouchListener(null);
        }
    }

    /**
     * Reads title and description from getAnswer, which subclasses must override because the base
     * version returns null.
     */
    protected void updateSuperTextView() {
        final Answer answer = getAnswer();
        editText.setHint(getDateHint());
        superEditText.setHint(answer.getTitle());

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

    @Override
    public void afterTextChanged(final Editable s) {
        // old is read from the field that s belongs to, and answerText changes only when the two
        // differ and are not both empty.
        final String old = editText.getText().toString();
        if (((s != null && s.length() != 0) || (old != null && old.length() != 0)) &&
                (s == null || old == null || !old.contentEquals(s))) {
            setAnswerText(s == null ? null : s.toString());
        }
    }

    protected void updateEditText() {
        final String text = getAnswerText();
        if (!TextUtils.equals(text, editText.getText())) {
            editText.setText(text == null ? "" : text);
        }
    }


    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void onClick(final View v) {
        // create instance of picker
        final Calendar calendar = Calendar.getInstance();

        // use answer if existing value
        final Date date = getAnswerValue();
        // The pickers open on the stored Date, or on the current time when there is none.
        calendar.setTime(date != null ? date : new Date());

        // The picker is chosen in order: date-time first, then date, then time; with no flag set a
        // tap does nothing.
        if(showDateTime()) {
            SlideDateTimePicker.Builder builder = new SlideDateTimePicker.Builder(activity.getSupportFragmentManager())
                    .setListener(new SlideDateTimeListener() {
                        @Override
                        public void onDateTimeSet(Date date) {
                            setAnswerValue(date);
                        }
                    });

            picker = builder.setInitialDate(date != null ? date : new Date())
                    .build();

            picker.show();

        } else if(showDate()) {
            // date picker
            final int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, the same convention DatePickerDialog takes, so it is
            // passed on unchanged.
            final int monthOfYear = calendar.get(Calendar.MONTH);
            final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            new DatePickerDialog(activity, this, year, monthOfYear, dayOfMonth).show();
        } else if(showTime())  {
            // time picker
            final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);
            // The time dialog follows the device's 12 or 24 hour setting.
            boolean is24HourFormat = DateFormat.is24HourFormat(activity);
            new TimePickerDialog(activity, this, hourOfDay, minute, is24HourFormat).show();
        }
    }


    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        final Calendar calendar = Calendar.getInstance();
        Date date = getAnswerValue();
        if (date == null) {
            date = showTime() ? new Date() : new Date(0L);
        }
        calendar.setTime(date);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        setAnswerValue(calendar.getTime());
    }

    @Override
    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
        final Calendar calendar = Calendar.getInstance();
        Date date = getAnswerValue();
        if (date == null) {
            date = showDate() ? new Date() : new Date(0L);
        }
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        setAnswerValue(calendar.getTime());
    }

    protected void updateTime() {
        Utils.assertTrue(showTime());
        final Date time = getAnswerValue();

        if (time != null) {
            // SHORT style gives hours and minutes in the default locale; a null time sets empty
            // text.
            final java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
            final String text = timeFormat.format(time);
            setAnswerText(text);
            updateEditText();
        } else {
            setAnswerText("");
            updateEditText();
        }
    }

    protected void updateDate() {
        Utils.assertTrue(showDate());
        final Date date = getAnswerValue();

        if (date != null) {
            // MEDIUM style date in the default locale; a null Date sets empty text, which
            // setAnswerText pushes into the field.
            final java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
            final String text = dateFormat.format(date);
            setAnswerText(text);
            updateEditText();
        } else {
            setAnswerText("");
        }
    }

    protected void updateDateTime() {
        Utils.assertTrue(showDateTime());
        final Date date = getAnswerValue();
        if (date != null) {
            final java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
            final java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

            final String dateText = dateFormat.format(date);
            final String timeText = timeFormat.format(date);
            // Joins a medium date and a short time with a literal " at " between them.
            final String text = dateText + " at " + timeText;
            setAnswerText(text);
            updateEditText();
        } else {
            setAnswerText("");
        }
    }

    @Override
    public void onClearClicked() {

    }




    /**
     * Subclasses such as DateQuestionController override this to return their answer;
     * updateSuperTextView depends on that.
     */
    @Override
    public Answer getAnswer() {
        return null;
    }

    /**
     * Subclasses supply the stored value and choose the picker and format; showDateTime takes
     * priority over the other two in onClick.
     */
    protected abstract Date getAnswerValue();
    protected abstract void setAnswerValue(Date date);
    protected abstract int getDateHint();
    protected abstract boolean showDate();
    protected abstract boolean showTime();
    protected abstract boolean showDateTime();


    @Override
    protected void updateReadonly(final boolean readonly) {
        super.updateReadonly(readonly);
        // Read-only greys the text and drops every tap listener so no picker can open; editable
        // mode restores black text and the listeners.
        if (readonly) {
            editText.setTextColor(ContextCompat.getColor(activity, R.color.read_only_primary));
        } else {
            editText.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
        }
        enableAction(!readonly);
        setReadOnlyIconTextUI(editText, superEditText.getBarcodeIconLayout(), readonly);
        superEditText.setReadonly(readonly);

    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
        updateEditText();
    }

    @Override
    protected void focusOnAnswerInput() {
        // Focusing the answer means opening the picker, and only when the question is not
        // read-only.
        if(!readOnly) {
            onClick(null);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if(picker != null) {
            // Detaching the listener stops a picker still on screen from writing a Date into the
            // answer after the controller is destroyed.
            picker.setListener(null);
        }
    }


    private void setupIcons() {
        final IconicsDrawable icon = new IconicsDrawable(activity)
                .icon(CommunityMaterial.Icon.cmd_calendar)
                .color(Color.WHITE)
                .sizeDp(25);

        superEditText.getIcon().setImageDrawable(icon);
    }
}
