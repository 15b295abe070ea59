package group.cottrell.android.forms.presentation.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.Theme;

/**
 * AppCompat base of the app's screens: a toolbar as the action bar, whose Up arrow acts as Back.
 */
public class BaseCompatActivity extends AppCompatActivity {

    /**
     * Makes the toolbar the action bar with an Up arrow, tinted by the theme.
     */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Theme.configureBackArrow(this);
    }

    public void setToolbarBackButtonColorResource(@ColorRes int colorRes, Context context) {
        setToolbarBackButtonColorInt(ContextCompat.getColor(context, colorRes), context);
    }

    public void setToolbarBackButtonColorInt(@ColorInt int color, Context context) {
        ActionBar actionBar = getSupportActionBar();
        Drawable upArrow = AppCompatResources.getDrawable(context, R.drawable.abc_ic_ab_back_material);
        if (actionBar != null && upArrow != null) {
            upArrow = upArrow.mutate();
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
    }

    /**
     * Up goes through onBackPressed, so screens that guard Back (unsaved settings, a running
     * request) guard Up too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
