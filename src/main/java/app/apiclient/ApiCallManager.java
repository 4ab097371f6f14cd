/*
 * Owner of the API connection entries: apiCalls maps each CallbackKey to its ApiCall, handler is the
 * thread the result records are posted to (message 18 carries a ResultPayload), and
 * isTelemetryEnabled says whether result records should be built at all.
 */
package app.apiclient;

import android.os.Handler;

import com.google.android.gms.common.internal.RootTelemetryConfigManager;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiCallManager {
    public final Handler handler;
    public final Map<CallbackKey, ApiCall> apiCalls = new ConcurrentHashMap<>();
    /**
     * Set by the owner to switch telemetry off regardless of the root config.
     */
    public volatile boolean telemetryDisabled;

    public ApiCallManager(Handler handler) {
        this.handler = handler;
    }

    public final boolean isTelemetryEnabled() {
        if (this.telemetryDisabled) return false;
        // With no root config yet telemetry counts as enabled; otherwise the config decides.
        RootTelemetryConfiguration config = RootTelemetryConfigManager.getInstance().getConfig();
        return config == null || config.getMethodInvocationTelemetryEnabled();
    }
}
