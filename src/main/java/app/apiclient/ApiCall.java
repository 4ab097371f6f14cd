/*
 * One API's connection entry: the Api.Client that queued calls run against, and how many of its
 * invocations have been counted so far. SessionResultSender.pickTimingPolicy stops returning a
 * timing policy once invocationCount reaches the config's limit.
 */
package app.apiclient;

import com.google.android.gms.common.api.Api;

public final class ApiCall {
    public final Api.Client client;
    public int invocationCount;

    public ApiCall(Api.Client client) {
        this.client = client;
    }
}
