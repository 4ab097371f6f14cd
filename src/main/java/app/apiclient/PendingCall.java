/*
 * Immutable holder pairing a queued call with its request id and the GoogleApi it belongs to.
 */
package app.apiclient;

import com.google.android.gms.common.api.GoogleApi;

public final class PendingCall {
    public final ApiCallBase task;
    public final int requestId;
    public final GoogleApi connectionResult;

    public PendingCall(ApiCallBase pendingCall, int requestId, GoogleApi connectionResult) {
        this.task = pendingCall;
        this.requestId = requestId;
        this.connectionResult = connectionResult;
    }
}
