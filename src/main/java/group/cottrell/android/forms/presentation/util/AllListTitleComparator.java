/*
 * Orders list models alphabetically by the natural order of their titles. A null model or null
 * title sorts ahead of any non-null one.
 */
package group.cottrell.android.forms.presentation.util;

import group.cottrell.android.forms.presentation.viewmodels.AllListModel;

public class AllListTitleComparator extends BaseComparator<AllListModel> {
    @Override
    public int compare(AllListModel lhs, AllListModel rhs) {
        if (lhs == null || rhs == null) {
            return modelNullCompare(lhs, rhs);
        }
        return cp(lhs.getTitle(), rhs.getTitle());
    }
}
