/*
 * Static helpers that show one-off TapTargetView hints in the form screens, each gated by a Once
 * tag and skipped in test mode. Three of the hints appear at most once per install: closing the
 * keyboard, manual barcode entry and the sub-forms close button. The swipe hint instead counts its
 * calls and appears only on the third one. It also needs more than one sub form and the sub-forms
 * hint already recorded.
 */
package group.cottrell.android.forms.presentation.tours;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.util.Utils;

import jonathanfinerty.once.Amount;
import jonathanfinerty.once.Once;

public class FormTour {

    /**
     * Once tags; the first three act as one-shot flags, while the swipe tag is counted on every
     * call to showSubFormSwipeTutorial.
     */
    public static final String TAG_KEYBOARD_TUTORIAL = "group.cottrell.android.forms.ui.FormCompletionTabActivity.keyboardTutorial";
    public static final String TAG_BARCODE_TUTORIAL = "group.cottrell.android.forms.ui.FormCompletionTabActivity.barcodeTutorial";
    public static final String TAG_SUB_FORMS_TUTORIAL = "group.cottrell.android.forms.ui.FormCompletionTabActivity.subFormsTutorial";
    public static final String TAG_SWIPE_TUTORIAL = "group.cottrell.android.forms.ui.FormCompletionTabActivity.swipeTutorial";

    public static void keyboardCloseTour(ImageView anchorView, Activity activity) {
        // The tag is marked before the target is shown, so the hint is not repeated within this
        // install even if the user never interacts with it.
        if (!FormsApplication.isTestMode() && !(Once.beenDone(Once.THIS_APP_INSTALL, TAG_KEYBOARD_TUTORIAL))) {
            Once.markDone(TAG_KEYBOARD_TUTORIAL);
            TapTargetView.showFor(activity,
                    TapTarget.forView(anchorView, activity.getString(R.string.tutorial_close_keyboard_title),
                            activity.getString(R.string.tutorial_close_keyboard_description))
                            .textColor(android.R.color.black)
                            .outerCircleColor(R.color.colorOrange)
                            .cancelable(true));
        }
    }

    public static void barcodeManualOverrideTour(View view, Activity activity) {
        if (!FormsApplication.isTestMode() && !(Once.beenDone(Once.THIS_APP_INSTALL, TAG_BARCODE_TUTORIAL))) {
            Once.markDone(TAG_BARCODE_TUTORIAL);
            TapTargetView.showFor(activity,
                    TapTarget.forView(view, activity.getString(R.string.tutorial_barcode_manual_title),
                            activity.getString(R.string.tutorial_barcode_manual_description))
                            .textColor(android.R.color.black)
                            .targetRadius(80)
                            .transparentTarget(true)
                            .outerCircleColor(R.color.colorOrange).cancelable(true));
        }
    }

    public static void showSubFormsTutorial(Toolbar toolbar, final Activity activity) {
        // Here the tag is marked after showFor is called, with the same once-per-install result.
        if (!FormsApplication.isTestMode() && !Once.beenDone(Once.THIS_APP_INSTALL, TAG_SUB_FORMS_TUTORIAL)) {
            TapTargetView.showFor(activity,
                    TapTarget.forToolbarNavigationIcon(toolbar,
                            activity.getString(R.string.sub_forms_tutorial_close_button_title),
                            activity.getString(R.string.sub_forms_tutorial_close_button))
                            .textColor(android.R.color.black)
                            .outerCircleColor(R.color.colorOrange)
            );

            Once.markDone(TAG_SUB_FORMS_TUTORIAL);
        }
    }

    public static void showSubFormSwipeTutorial(MotionEvent motionEvent, Activity activity, int subformsCount) {
        if (!FormsApplication.isTestMode()) {
            // Marking happens before the check, so the count includes this call. Example: calls 1
            // and 2 leave the count at 1 and 2 and show nothing. Call 3 brings it to exactly 3 and
            // shows the hint if subformsCount is at least 2 and the sub-forms tag is done. Call 4
            // and later exceed 3 and show nothing.
            Once.markDone(TAG_SWIPE_TUTORIAL);
            if (Once.beenDone(Once.THIS_APP_INSTALL, TAG_SWIPE_TUTORIAL, Amount.exactly(3)) && subformsCount > 1 && Once.beenDone(TAG_SUB_FORMS_TUTORIAL)) {
                // The target is drawn around a rectangle built from the touch event, and the
                // listener's action is left empty.
                TapTargetView.showFor(activity,
                        TapTarget.forBounds(Utils.createRect((motionEvent)),
                                activity.getString(R.string.tutorial_swipe_title),
                                activity.getString(R.string.tutorial_swipe_description))
                                .icon(Utils.resizeDrawable(activity, ContextCompat.getDrawable(activity, R.drawable.swipe_right), 90))
                                .targetRadius(100)
                                .textColor(android.R.color.black)
                                .drawShadow(true)
                                .outerCircleColor(R.color.colorOrange),
                        TourUtil.listener(() -> {
                                }
                        ));
            }
        }
    }
}
