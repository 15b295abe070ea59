package group.cottrell.android.forms.presentation.listeners;

/**
 * An interface defined to handle back press events similar to how the form fragment uses the back button. This is useful for handling longer process chains between activities and fragments. Should not
 * be applied to single fragment or activity operations which do not contain any other nested fragments, e.g., checkboxes.
 *
 */

public interface OnBackPressedListener {
    /**
     * Implementers decide the next step in a chain of nested fragments when back is pressed.
     */
    void onBackPressed();
}
