/*
 * Builds one result record when a task completes and posts it to the client's handler, but only
 * while the client reports telemetry enabled and the object from x0.g_2.b() is null or has its c
 * flag set. pickTimingPolicy filters the GMS client's config entry by allow list, block list and
 * the call's invocation count, and e() uses the entry it returns to override the session flag and
 * duration that otherwise come from that object. The record carries the request code, two values
 * derived from the task outcome, timing taken only when the session flag holds, and the client's
 * batch size, and is wrapped with configVersion, maxQuota and duration.
 */
package app.apiclient;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;

public final class SessionResultSender implements V0.d_2 {
    public final ActionRunnable client;
    public final int requestCode;
    public final CallbackKey callbackKey;
    public final long intervalMs;
    /**
     * Base reading from SystemClock.elapsedRealtime(); e() subtracts it from the current reading
     * to get elapsedSinceStart.
     */
    public final long startElapsedMs;

    public SessionResultSender(ActionRunnable client, int requestCode, CallbackKey callbackKey, long intervalMs, long startElapsedMs) {
        this.client = client;
        this.requestCode = requestCode;
        this.callbackKey = callbackKey;
        this.intervalMs = intervalMs;
        this.startElapsedMs = startElapsedMs;
    }

    /**
     * Returns the candidate only when it exists, its c flag is set, the code passes the lists and
     * the call has run fewer than candidate.f times; otherwise it returns null.
     */
    public static x0.c pickTimingPolicy(ApiCall call, com.google.android.gms.common.internal.a_2 gmsClient, int code) {
        x0.c candidate;
        x0.x_2 gmsConfig = gmsClient.u;
        if (gmsConfig == null) candidate = null;
        else candidate = gmsConfig.e;
        if (candidate == null || !candidate.c) return null;
        int[] allowList = candidate.e;
        // A non-null allow list takes precedence, so the block list is consulted only when e is
        // null; with both null every code passes.
        if (allowList != null) {
            boolean found = false;
            for (int item : allowList) {
                if (item == code) { found = true; break; }
            }
            if (!found) return null;
        } else {
            int[] blockList = candidate.g;
            if (blockList != null) {
                for (int item : blockList) {
                    if (item == code) return null;
                }
            }
        }
        // Example: with f = 3, an invocationCount of 3 returns null and 2 returns the candidate.
        if (call.invocationCount >= candidate.f) return null;
        return candidate;
    }

    @Override
    public final void e(V0.p_2 task) {
        ApiCall apiCall;
        x0.h_2 tokenBucket;
        // Nothing is reported while telemetry is disabled.
        if (!client.isTelemetryEnabled()) return;
        tokenBucket = (x0.h_2) x0.g_2.b().a;
        // A null bucket still proceeds, using the defaults below; a non-null bucket proceeds only
        // when its c flag is set.
        if (tokenBucket == null || tokenBucket.c) {
            apiCall = (ApiCall) client.apiCalls.get(callbackKey);
            // No record is sent when the key has no registered call or the call's client is not an
            // a_2.
            if (apiCall != null) {
                v0.c apiCallInternal = apiCall.client;
                if (apiCallInternal instanceof com.google.android.gms.common.internal.a_2) {
                    com.google.android.gms.common.internal.a_2 gmsClient = (com.google.android.gms.common.internal.a_2) apiCallInternal;
                    // Session timing needs a positive intervalMs; the bucket's d flag can clear
                    // it, and the policy branch recomputes it.
                    boolean sessionEnabled = intervalMs > 0;
                    int maxQuota;
                    int duration;
                    int configVersion;
                    int batchSize = gmsClient.p;
                    if (tokenBucket != null) {
                        boolean bucketEnabled = tokenBucket.d;
                        sessionEnabled &= bucketEnabled;
                        maxQuota = tokenBucket.e;
                        duration = tokenBucket.f;
                        configVersion = tokenBucket.b;
                        // When the client has a config and g() is false, the picked policy
                        // replaces the session flag and duration, while maxQuota and configVersion
                        // stay from the bucket; a null policy drops the report entirely.
                        if (gmsClient.u != null && !gmsClient.g()) {
                            x0.c pickedPolicy = pickTimingPolicy(apiCall, gmsClient, requestCode);
                            if (pickedPolicy == null) return;
                            sessionEnabled = pickedPolicy.d && intervalMs > 0;
                            duration = pickedPolicy.f;
                        }
                    } else {
                        // Fallbacks used only when no bucket exists.
                        configVersion = 0;
                        duration = 100;
                        maxQuota = 5000;
                    }
                    int statusCode, quotaUsed;
                    // Outcome mapping: task.i() true gives 0 and 0; task.d false takes the codes
                    // from the exception; task.d true gives 100 and -1.
                    if (task.i()) {
                        statusCode = 0;
                        quotaUsed = 0;
                    } else if (!task.d) {
                        Exception error = task.f();
                        // For a v0.d_2 the status code is copied, and quotaUsed is status.e.c, or
                        // -1 when e is null; any other exception maps to 101 and -1.
                        if (error instanceof v0.d_2) {
                            Status status = ((v0.d_2) error).b;
                            statusCode = status.b;
                            u0.a_2 intentSender = status.e;
                            if (intentSender != null) quotaUsed = intentSender.c;
                            else quotaUsed = -1;
                        } else {
                            statusCode = 101;
                            quotaUsed = -1;
                        }
                    } else {
                        statusCode = 100;
                        quotaUsed = -1;
                    }
                    long quotaStart, quotaEnd;
                    int elapsedSinceStart;
                    if (sessionEnabled) {
                        quotaStart = intervalMs;
                        quotaEnd = System.currentTimeMillis();
                        long elapsedNow = SystemClock.elapsedRealtime();
                        // The difference is narrowed to int; for example a start of 10000 and a
                        // reading of 12500 give 2500.
                        elapsedSinceStart = (int) (elapsedNow - startElapsedMs);
                    } else {
                        // With the session flag off both times are 0 and the elapsed value is -1.
                        quotaStart = 0;
                        quotaEnd = 0;
                        elapsedSinceStart = -1;
                    }
                    x0.f_2 resultParam = new x0.f_2(requestCode, statusCode, quotaUsed, quotaStart, quotaEnd, null, null, batchSize, elapsedSinceStart);
                    ActionRunnable runnable = client;
                    ResultPayload payload = new ResultPayload(resultParam, configVersion, maxQuota, duration);
                    Handler handler = runnable.handler;
                    // Sending through the handler as message 18 moves handling of the payload onto
                    // that handler's thread instead of this callback.
                    handler.sendMessage(handler.obtainMessage(18, payload));
                }
            }
        }
    }
}
