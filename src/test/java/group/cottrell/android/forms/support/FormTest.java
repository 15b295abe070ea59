package group.cottrell.android.forms.support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** AppTest with the form screen's helpers: open a form from the home screen's All tab, find questions by title. */
public abstract class FormTest extends AppTest {

    /** Joins the organisation and taps the form's row in the All tab, as the user opens a form. */
    protected FormCompletionActivity openForm(String title) throws Exception {
        // The user has let the app use the location (a question of the inspection form finds it by itself).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        joinOrganisation();
        tapText(title);
        return top(FormCompletionActivity.class);
    }

    /** Taps the shown view with this text, or the nearest of its parents that takes clicks. */
    protected void tapText(String text) {
        View v = withText(top().getWindow().getDecorView(), text);
        assertNotNull("no view shows '" + text + "'", v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(v);
    }

    /** The question views of the top screen (the form or a repeat's screen), in order, that show. */
    protected List<View> shownQuestions() {
        ViewGroup list = top().findViewById(R.id.FormCompletionQuestionsView);
        if (list == null) {
            list = top().findViewById(R.id.RepeatQuestionsView); // a repeat's screen
        }
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(list.getChildAt(i));
            }
        }
        return shown;
    }

    /** The titles of the shown questions, in order. */
    protected List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (View q : shownQuestions()) {
            TextView t = q.findViewById(R.id.title);
            titles.add((t != null ? t : (TextView) q.findViewById(R.id.hint)).getText().toString());
        }
        return titles;
    }

    /** The shown question with this title. */
    protected View question(String title) {
        for (View q : shownQuestions()) {
            if (withText(q, title) != null) {
                return q;
            }
        }
        throw new AssertionError("no question '" + title + "' shows: " + shownTitles());
    }

    /** A view inside the question with this title. */
    protected <T extends View> T in(String title, int id) {
        T v = question(title).findViewById(id);
        assertNotNull("no such view in '" + title + "'", v);
        return v;
    }

    /** The validation text that the question with this title shows ("" when none shows). */
    protected String error(String title) {
        TextView e = in(title, R.id.error_text);
        return e.isShown() ? e.getText().toString() : "";
    }

    /** Opens the date (or date-time) picker of the question with this title and sets the day, as the user does. */
    protected void pickDate(String title, int year, int month, int day) {
        tap(in(title, R.id.clickable_layout));
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(year, month, day);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Sets the time in the time dialog that shows (after pickDate for a date-time, or the time question's own). */
    protected void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** How the app shows a time of day (the default locale's short format). */
    protected static String shortTime(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 14, hour, minute);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
    }

    /** Types into the text field of the question with this title, as the user does. */
    protected void typeInto(String title, String text) {
        TextView input = in(title, R.id.input);
        assertTrue("field not shown", input.isShown());
        input.requestFocus();
        input.setText(text);
        settle();
    }

    /** A finger drawn across the view from (x1, y1) to (x2, y2) in a few steps. */
    protected static void stroke(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A photo as a camera or gallery app stores it. */
    protected static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x / 40 + y / 40) % 2 == 0 ? 0x2E7D32 : 0xFFF8E1);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
