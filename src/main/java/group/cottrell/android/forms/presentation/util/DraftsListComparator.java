/*
 * Sorts draft models by the natural order of their titles. A null model, or a null left-hand
 * title, throws NullPointerException.
 */
package group.cottrell.android.forms.presentation.util;

import group.cottrell.android.forms.presentation.viewmodels.DraftsModel;

import java.util.Comparator;

public class DraftsListComparator implements Comparator<DraftsModel> {

    @Override
    public int compare(DraftsModel lhs, DraftsModel rhs) {
        return lhs.getTitle().compareTo(rhs.getTitle());
    }
}
