package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.github.paolorotolo.appintro.PagerAdapter;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.AppTest;

import org.junit.Test;

/** The intro slider. */
public class SliderTest extends AppTest {

    /** The title on the slide that shows. */
    private String shownSlideTitle() {
        ViewPager pager = find(R.id.view_pager);
        TextView title = ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView()
                .findViewById(R.id.title);
        assertTrue(title.isShown());
        return title.getText().toString();
    }

    @Test
    public void slidesShowAndButtonsOpenTheirScreens() {
        launch();
        top(UnassignedActivity.class);
        assertEquals(6, ((ViewPager) find(R.id.view_pager)).getAdapter().getCount());
        assertEquals(string(R.string.activity_intro_slider_welcome_title), shownSlideTitle());
        tap(R.id.next);
        assertEquals(string(R.string.activity_intro_slider_paperless_title), shownSlideTitle());

        tap(R.id.organization_id);
        top(AssignmentRequestActivity.class);
        back();
        top(UnassignedActivity.class);

        tap(R.id.new_company);
        top(SignUpRequestActivity.class);
        back();
        top(UnassignedActivity.class);

        menu(R.id.SettingsMenuItem);
        top(SettingsActivity.class);
    }
}
