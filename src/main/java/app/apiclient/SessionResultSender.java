/*
 * Builds one result record when a task completes and posts it to the client's handler, but only
 * while the client reports telemetry enabled and RootTelemetryConfigManager's config is null or has its method
 * invocation flag set. pickTimingPolicy filters the GMS client's config entry by allow list, block list and
 * the call's invocation count, and onComplete() uses the entry it returns to override the session flag and
 * duration that otherwise come from that object. The record carries the request code, two values
 * derived from the task outcome, timing taken only when the session flag holds, and the client's
 * GCore service id, and is wrapped with configVersion, maxQuota and duration.
 */
package app.apiclient;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.RootTelemetryConfigManager;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class SessionResultSender implements OnCompleteListener {
    public final ApiCallManager client;
    public final int requestCode;
    public final CallbackKey callbackKey;
    public final long intervalMs;
    /**
     * Base reading from SystemClock.elapsedRealtime(); onComplete() subtracts it from the current reading
     * to get elapsedSinceStart.
     */
    public final long startElapsedMs;

    public SessionResultSender(ApiCallManager client, int requestCode, CallbackKey callbackKey, long intervalMs, long startElapsedMs) {
        this.client = client;
        this.requestCode = requestCode;
        this.callbackKey = callbackKey;
        this.intervalMs = intervalMs;
        this.startElapsedMs = startElapsedMs;
    }

    /**
     * Returns the candidate only when it exists, its method invocation telemetry is enabled, the
     * code passes the lists and the call has run fewer than getMaxMethodInvocationsLogged() times;
     * otherwise it returns null.
     */
    public static ConnectionTelemetryConfiguration pickTimingPolicy(ApiCall call, BaseGmsClient gmsClient, int code) {
        ConnectionTelemetryConfiguration candidate;
        ConnectionTelemetryConfiguration gmsConfig = gmsClient.getTelemetryConfiguration();
        if (gmsConfig == null) candidate = null;
        else candidate = gmsConfig;
        if (candidate == null || !candidate.getMethodInvocationTelemetryEnabled()) return null;
        int[] allowList = candidate.getMethodInvocationMethodKeyAllowlist();
        // A non-null allow list takes precedence, so the block list is consulted only when it is
        // null; with both null every code passes.
        if (allowList != null) {
            boolean found = false;
            for (int item : allowList) {
                if (item == code) { found = true; break; }
            }
            if (!found) return null;
        } else {
            int[] blockList = candidate.getMethodInvocationMethodKeyDisallowlist();
            if (blockList != null) {
                for (int item : blockList) {
                    if (item == code) return null;
                }
            }
        }
        // Example: with getMaxMethodInvocationsLogged() = 3, an invocationCount of 3 returns null and 2 returns the candidate.
        if (call.invocationCount >= candidate.getMaxMethodInvocationsLogged()) return null;
        return candidate;
    }

    @Override
    public final void onComplete(Task task) {
        ApiCall apiCall;
        RootTelemetryConfiguration tokenBucket;
        // Nothing is reported while telemetry is disabled.
        if (!client.isTelemetryEnabled()) return;
        tokenBucket = RootTelemetryConfigManager.getInstance().getConfig();
        // A null bucket still proceeds, using the defaults below; a non-null bucket proceeds only
        // when its method invocation telemetry is enabled.
        if (tokenBucket == null || tokenBucket.getMethodInvocationTelemetryEnabled()) {
            apiCall = (ApiCall) client.apiCalls.get(callbackKey);
            // No record is sent when the key has no registered call or the call's client is not an
            // instance of BaseGmsClient.
            if (apiCall != null) {
                Api.Client apiCallInternal = apiCall.client;
                if (apiCallInternal instanceof BaseGmsClient) {
                    BaseGmsClient gmsClient = (BaseGmsClient) apiCallInternal;
                    // Session timing needs a positive intervalMs; the bucket's timing flag can clear
                    // it, and the policy branch recomputes it.
                    boolean sessionEnabled = intervalMs > 0;
                    int maxQuota;
                    int duration;
                    int configVersion;
                    int serviceId = gmsClient.getGCoreServiceId();
                    if (tokenBucket != null) {
                        boolean bucketEnabled = tokenBucket.getMethodTimingTelemetryEnabled();
                        sessionEnabled &= bucketEnabled;
                        maxQuota = tokenBucket.getBatchPeriodMillis();
                        duration = tokenBucket.getMaxMethodInvocationsInBatch();
                        configVersion = tokenBucket.getVersion();
                        // When the client has a config and is not connecting, the picked policy
                        // replaces the session flag and duration, while maxQuota and configVersion
                        // stay from the bucket; a null policy drops the report entirely.
                        if (gmsClient.hasConnectionInfo() && !gmsClient.isConnecting()) {
                            ConnectionTelemetryConfiguration pickedPolicy = pickTimingPolicy(apiCall, gmsClient, requestCode);
                            if (pickedPolicy == null) return;
                            sessionEnabled = pickedPolicy.getMethodTimingTelemetryEnabled() && intervalMs > 0;
                            duration = pickedPolicy.getMaxMethodInvocationsLogged();
                        }
                    } else {
                        // Fallbacks used only when no bucket exists.
                        configVersion = 0;
                        duration = 100;
                        maxQuota = 5000;
                    }
                    int statusCode, quotaUsed;
                    // Outcome mapping: a successful task gives 0 and 0; an uncanceled failure takes
                    // the codes from the exception; a canceled task gives 100 and -1.
                    if (task.isSuccessful()) {
                        statusCode = 0;
                        quotaUsed = 0;
                    } else if (!task.isCanceled()) {
                        Exception error = task.getException();
                        // For an ApiException the status code is copied, and quotaUsed is the error
                        // code of the status's ConnectionResult, or -1 when it has none; any other exception maps to 101 and -1.
                        if (error instanceof ApiException) {
                            Status status = ((ApiException) error).getStatus();
                            statusCode = status.getStatusCode();
                            ConnectionResult connectionResult = status.getConnectionResult();
                            if (connectionResult != null) quotaUsed = connectionResult.getErrorCode();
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
                    MethodInvocation resultParam = new MethodInvocation(requestCode, statusCode, quotaUsed, quotaStart, quotaEnd, null, null, serviceId, elapsedSinceStart);
                    ApiCallManager manager = client;
                    ResultPayload payload = new ResultPayload(resultParam, configVersion, maxQuota, duration);
                    Handler handler = manager.handler;
                    // Sending through the handler as message 18 moves handling of the payload onto
                    // that handler's thread instead of this callback.
                    handler.sendMessage(handler.obtainMessage(18, payload));
                }
            }
        }
    }
}
