/*
 * Base of a call queued for a Play services API client: subclasses say how to run it against an
 * ApiCall's client, how to fail it with a Status or an exception, and how to register it with the
 * tracker of in-flight results. kind is a fixed code chosen by each subclass (ApiCallRunner uses 1).
 */
package app.apiclient;

import android.os.DeadObjectException;

import com.google.android.gms.common.api.Status;

import results.ResultTracker;

public abstract class ApiCallBase {
    public final int kind;

    public ApiCallBase(int kind) {
        this.kind = kind;
    }

    /** Reports the call as failed with the given status. */
    public abstract void failWithStatus(Status status);

    /** Reports the call as failed because of an exception raised while running it. */
    public abstract void failWithException(Exception exception);

    /** Runs the call against call.client; a DeadObjectException means the service went away. */
    public abstract void execute(ApiCall call) throws DeadObjectException;

    /** Records the call in the tracker's map with the flag so it can be failed later. */
    public abstract void registerCallback(ResultTracker tracker, boolean flag);
}
