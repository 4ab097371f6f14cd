/*
 * Carries the object a callback works for, with its kind: the MainActivity for the web-message
 * bridge, the ApiClient for a token refresh.
 */
package callbacks;

public final class IdTokenCallback {
    public final int kind;
    public final Object host;

    public IdTokenCallback(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }
}
