/*
 * Immutable message body posted as message 18 by SessionResultSender: one MethodInvocation record
 * with the config version, maxQuota and duration it is to be batched under.
 */
package app.apiclient;

import com.google.android.gms.common.internal.MethodInvocation;

public final class ResultPayload {
    public final MethodInvocation record;
    public final int configVersion;
    public final int maxQuota;
    public final int duration;

    public ResultPayload(MethodInvocation record, int configVersion, int maxQuota, int duration) {
        this.record = record;
        this.configVersion = configVersion;
        this.maxQuota = maxQuota;
        this.duration = duration;
    }
}
