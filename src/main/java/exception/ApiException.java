/*
 * Checked exception for a failed server call that also records whether the session must end. The
 * constructors without a flag pass true, so only callers that give false keep the user logged in.
 */
package exception;

/**
 * A failed server call. requiresLogout tells the lists whether the session has to end; it is true
 * unless the caller says otherwise.
 */
public class ApiException extends Exception {
    private final boolean requiresLogout;

    public ApiException(String message) {
        this(message, true);
    }

    public ApiException(String message, Throwable cause) {
        this(message, cause, true);
    }

    public ApiException(String message, boolean requiresLogout) {
        super(message);
        this.requiresLogout = requiresLogout;
    }

    public ApiException(String message, Throwable cause, boolean requiresLogout) {
        super(message, cause);
        this.requiresLogout = requiresLogout;
    }

    public boolean requiresLogout() {
        return requiresLogout;
    }
}
