/*
 * Thrown by Form for an empty title, model name or namespace, for a definition without questions,
 * and for a question path that does not resolve. The four constructors pass their arguments
 * straight to Exception's.
 */
package group.cottrell.android.forms.data;

/**
 * Exception raised for invalid or unresolvable form data.
 * <p/>
 */
public class FormException extends Exception {

    private static final long serialVersionUID = 1828068284582398094L;

    public FormException() {
        super();
    }

    public FormException(String message) {
        super(message);
    }

    public FormException(Throwable throwable) {
        super(throwable);
    }

    public FormException(String message, Throwable cause) {
        super(message, cause);
    }

}
