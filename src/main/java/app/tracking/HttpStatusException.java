/*
 * Lets callers catch a failed HTTP response as an IOException and still read the numeric status
 * and the detail text, which stay separate from the generic message.
 */
package app.tracking;

import java.io.IOException;

import text.Strings;

/** IOException carrying the HTTP status code and a detail string. */
public final class HttpStatusException extends IOException {
    public final int statusCode;
    public final String detail;

    public HttpStatusException(int statusCode, String detail) {
        super(Strings.surround(statusCode, "Request unavailable (", ")"));
        this.statusCode = statusCode;
        this.detail = detail;
    }
}
