/*
 * Immutable holder pairing a queued call with its request id and the GoogleApi it belongs to.
 */
package app.apiclient;

import com.google.android.gms.common.api.GoogleApi;

public final class PendingCall {
    public final ApiCallBase task;
    public final int requestId;
    public final GoogleApi api;

    public PendingCall(ApiCallBase task, int requestId, GoogleApi api) {
        this.task = task;
        this.requestId = requestId;
        this.api = api;
    }
}
