package group.cottrell.android.forms.presentation.util;

/**
 * Unchecked, so it can be thrown from any method without a throws clause.
 */
public class NotImplementedException extends RuntimeException{
    private static final long serialVersionUID = 1L;
}
