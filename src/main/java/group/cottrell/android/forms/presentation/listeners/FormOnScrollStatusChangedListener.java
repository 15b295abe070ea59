package group.cottrell.android.forms.presentation.listeners;

/**
 * An interface to be used to disable form scrolling based on swipe dragging or pressed touch events.
 *
 */

public interface FormOnScrollStatusChangedListener {
    /**
     * The boxed Boolean can be null. True means scrolling is enabled, false disabled.
     */
    void onFormScrollEnabled(Boolean status);
}
