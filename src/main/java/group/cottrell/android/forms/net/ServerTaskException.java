/*
 * A checked exception for server task errors, offering the four standard Exception constructors.
 */
package group.cottrell.android.forms.net;

public class ServerTaskException extends Exception {

    private static final long serialVersionUID = 8605364644809427315L;

    public ServerTaskException() {
        super();
    }

    public ServerTaskException(String detailMessage) {
        super(detailMessage);
    }

    public ServerTaskException(Throwable throwable) {
        super(throwable);
    }

    public ServerTaskException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
