/*
 * Immutable holder pairing a queued call with its request id and the v0.g_2 value it belongs to.
 */
package app.apiclient;

public final class PendingCall {
    public final ApiCallBase task;
    public final int requestId;
    public final v0.g_2 connectionResult;

    public PendingCall(ApiCallBase pendingCall, int requestId, v0.g_2 connectionResult) {
        this.task = pendingCall;
        this.requestId = requestId;
        this.connectionResult = connectionResult;
    }
}
