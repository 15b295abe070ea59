package group.cottrell.android.forms.presentation.views;

import com.github.paolorotolo.appintro.AppIntroBase;

import group.cottrell.android.forms.R;

/**
 * Intro slider base on the AppIntro library. The library's onCreate sets the content view from
 * getLayoutId(), so subclasses never call setContentView. Besides the pager, indicator and
 * skip/back/next/done views the library looks up, the layout holds a toolbar and the join
 * (organization_id) and sign-up (new_company) buttons that the subclass binds.
 */
public abstract class CustomAppIntro extends AppIntroBase {

  @Override
  protected int getLayoutId() {
    return R.layout.custom_app_intro;
  }
}
