/*
 * Orders SubmissionsModel instances by upload state and hands any pair with a null side to
 * modelNullCompare.
 */
package group.cottrell.android.forms.presentation.util;

import group.cottrell.android.forms.presentation.viewmodels.SubmissionsModel;

public class SubmissionStateComparator extends BaseComparator<SubmissionsModel> {
    @Override
    public int compare(SubmissionsModel lhs, SubmissionsModel rhs) {
        // The rhs state goes first, so the argument order is swapped.
        return (lhs == null || rhs == null) ? modelNullCompare(lhs, rhs) : cp(rhs.getUploadState(), lhs.getUploadState());
    }
}
