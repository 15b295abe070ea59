package group.cottrell.android.forms.presentation.fragments;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;

import group.cottrell.android.forms.R;

/**
 * One intro slide: title, image and description on a plain background. The library's base
 * fragment reads the arguments and fills the views of getLayoutId().
 */
public class IntroFragment extends AppIntroBaseFragment {

    public static IntroFragment newInstance(String title, String description,
                                            @DrawableRes int imageDrawable, @ColorInt int bgColor,
                                            @ColorInt int titleColor, @ColorInt int descColor) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESC, description);
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        args.putInt(ARG_TITLE_COLOR, titleColor);
        args.putInt(ARG_DESC_COLOR, descColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.intro_fragment;
    }
}
