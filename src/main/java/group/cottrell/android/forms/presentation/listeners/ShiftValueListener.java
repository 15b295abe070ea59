/*
 * Callback that hands a single int result to its implementer.
 */
package group.cottrell.android.forms.presentation.listeners;

public interface ShiftValueListener {
    void result(int result);
}
