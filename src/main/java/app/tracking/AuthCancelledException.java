/*
 * Signals that a sign-in or token step was given up because the session moved on (sign-out,
 * another sign-in) or must be started again; callers stop sharing instead of retrying.
 */
package app.tracking;

import java.io.IOException;

public class AuthCancelledException extends IOException {
    public AuthCancelledException(String message) {
        super(message);
    }
}
