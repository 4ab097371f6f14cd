/*
 * The stored credentials are gone or rejected (no refresh token, secure-token refusal, account
 * changed), so the user has to sign in again. A kind of AuthCancelledException; ApiClient.isRetryable
 * never retries it.
 */
package app.tracking;

public class AuthException extends AuthCancelledException {
    public AuthException(String message) {
        super(message);
    }
}
