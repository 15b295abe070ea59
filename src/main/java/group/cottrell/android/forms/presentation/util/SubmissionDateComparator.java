/*
 * Orders SubmissionsModel instances by submitted date and hands any pair with a null side to
 * modelNullCompare.
 */
package group.cottrell.android.forms.presentation.util;

import group.cottrell.android.forms.presentation.viewmodels.SubmissionsModel;

public class SubmissionDateComparator extends BaseComparator<SubmissionsModel> {
    @Override
    public int compare(SubmissionsModel lhs, SubmissionsModel rhs) {
        // The rhs date is passed first, which swaps the argument order.
        return (lhs == null || rhs == null) ? modelNullCompare(lhs, rhs) : cp(rhs.getDateSubmitted(), lhs.getDateSubmitted());
    }
}
