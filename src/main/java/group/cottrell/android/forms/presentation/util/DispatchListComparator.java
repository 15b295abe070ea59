/*
 * Sorts dispatch models by the natural order of their titles. A null model, or a null left-hand
 * title, throws NullPointerException.
 */
package group.cottrell.android.forms.presentation.util;

import group.cottrell.android.forms.presentation.viewmodels.DispatchModel;

import java.util.Comparator;

public class DispatchListComparator implements Comparator<DispatchModel> {

    @Override
    public int compare(DispatchModel lhs, DispatchModel rhs) {
        return lhs.getTitle().compareTo(rhs.getTitle());
    }
}
