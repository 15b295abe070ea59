package group.cottrell.android.forms.presentation.listeners;

import android.content.Context;
import android.content.Intent;

import group.cottrell.android.forms.data.answers.Answer;

/**
 * Implementers must decode requestCode themselves, since it may combine a dialog fragment's code
 * with the code of an activity launched from it. The answer passed in receives the returned value.
 */
public interface FormActivityListener {

    /**
     * Define a generic way to process the response from an activity called for result. The Activity that was called for result can be a separate Activity with it's own resultCode or it can
     * be a separate dialog Activity with it's own resultCode.
     *
     * @param requestCode The request code that was sent to the dialog fragment. Can be a combination of the fragment's resultCode (dialog fragment) and the resultCode sent from the dialog fragment
     *                    (activity fragment)
     * @param data      The intent containing extras for the request response
     * @param context   A Context for the result handler.
     * @param answer    The answer (widget) that held the request response value.
     */
    void activityResult(final int requestCode, Intent data, Context context, Answer answer);
}
