/*
 * Generic single-method callback that hands one result of type T to its implementer.
 */
package group.cottrell.android.forms.presentation.listeners;

public interface EventListener<T> {
    void onResult(T t);
}
