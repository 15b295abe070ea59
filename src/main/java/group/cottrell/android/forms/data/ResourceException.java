/*
 * Checked exception with four constructors that mirror Exception's; Resource throws the
 * no-argument form when stored content fails its MD5 check.
 */
package group.cottrell.android.forms.data;

public class ResourceException extends Exception {
	private static final long serialVersionUID = 7158145653613777823L;

	public ResourceException() {
		super();
	}

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(Throwable cause) {
		super(cause);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
