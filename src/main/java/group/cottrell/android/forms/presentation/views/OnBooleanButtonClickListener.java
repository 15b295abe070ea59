/*
 * Callback that receives a Boolean result together with the clicked view.
 */
package group.cottrell.android.forms.presentation.views;

import android.view.View;

public interface OnBooleanButtonClickListener {
    void onClicked(Boolean result, View view);
}
