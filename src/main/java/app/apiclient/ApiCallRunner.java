/*
 * Wraps an r0.g_2 pending result as an ApiCallBase: execute runs it against the call's client, and
 * every failure path turns the problem into a Status reported through pendingResult.B.
 */
package app.apiclient;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Map;

public final class ApiCallRunner
        extends ApiCallBase {
    public final r0.g_2 pendingResult;

    public ApiCallRunner(r0.g_2 pendingResult) {
        super(1);
        this.pendingResult = pendingResult;
    }

    @Override
    public final void failWithStatus(Status status) {
        try {
            // An IllegalStateException from reporting is logged rather than propagated to the
            // caller.
            this.pendingResult.B(status);
        }
        catch (IllegalStateException exception) {
            Log.w("ApiCallRunner", "Exception reporting failure", exception);
        }
    }

    @Override
    public final void failWithException(Exception exception) {
        // Status code 10 with "SimpleName: message", for example "TimeoutException: timed out" for
        // a TimeoutException with that message.
        Status status = new Status(10, exception.getClass().getSimpleName() + ": " + exception.getLocalizedMessage(), null, null);
        try {
            this.pendingResult.B(status);
        }
        catch (IllegalStateException reportException) {
            Log.w("ApiCallRunner", "Exception reporting failure", reportException);
        }
    }

    @Override
    public final void execute(ApiCall call) throws DeadObjectException {
        try {
            try {
                // A RuntimeException thrown by A or by B in the handlers below reaches the outer
                // catch and becomes status 10.
                this.pendingResult.A(call.client);
                return;
            }
            catch (DeadObjectException deadObjectException) {
                this.pendingResult.B(new Status(8, deadObjectException.getLocalizedMessage(), null, null));
                throw deadObjectException;
            }
            catch (RemoteException remoteException) {
                this.pendingResult.B(new Status(8, remoteException.getLocalizedMessage(), null, null));
                return;
            }
        }
        catch (RuntimeException runtimeException) {
            this.failWithException(runtimeException);
            return;
        }
    }

    @Override
    public final void registerCallback(B1.b_2 connectionResult, boolean bl) {
        // Records the pending result with the flag in the map held by connectionResult.c_2, then
        // attaches a PendingResultListener pairing the two.
        Boolean b = bl;
        Map map = (Map) connectionResult.c_2;
        BasePendingResult result = this.pendingResult;
        map.put(result, b);
        result.v(new PendingResultListener(connectionResult, result));
    }
}
