/*
 * Wraps an ApiMethodImpl pending result as an ApiCallBase: execute runs it against the call's client, and
 * every failure path turns the problem into a Status reported through pendingResult.setFailedResult.
 */
package app.apiclient;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import results.ResultTracker;

public final class ApiCallRunner
        extends ApiCallBase {
    public final BaseImplementation.ApiMethodImpl pendingResult;

    public ApiCallRunner(BaseImplementation.ApiMethodImpl pendingResult) {
        super(1);
        this.pendingResult = pendingResult;
    }

    @Override
    public final void failWithStatus(Status status) {
        try {
            // An IllegalStateException from reporting is logged rather than propagated to the
            // caller.
            this.pendingResult.setFailedResult(status);
        }
        catch (IllegalStateException exception) {
            Log.w("ApiCallRunner", "Exception reporting failure", exception);
        }
    }

    @Override
    public final void failWithException(Exception exception) {
        // Status code 10 with "SimpleName: message", for example "TimeoutException: timed out" for
        // a TimeoutException with that message.
        Status status = new Status(10, exception.getClass().getSimpleName() + ": " + exception.getLocalizedMessage());
        try {
            this.pendingResult.setFailedResult(status);
        }
        catch (IllegalStateException reportException) {
            Log.w("ApiCallRunner", "Exception reporting failure", reportException);
        }
    }

    @Override
    public final void execute(ApiCall call) throws DeadObjectException {
        try {
            try {
                // A RuntimeException thrown by run or by setFailedResult in the handlers below reaches the outer
                // catch and becomes status 10.
                this.pendingResult.run(call.client);
                return;
            }
            catch (DeadObjectException deadObjectException) {
                this.pendingResult.setFailedResult(new Status(8, deadObjectException.getLocalizedMessage()));
                throw deadObjectException;
            }
            catch (RemoteException remoteException) {
                this.pendingResult.setFailedResult(new Status(8, remoteException.getLocalizedMessage()));
                return;
            }
        }
        catch (RuntimeException runtimeException) {
            this.failWithException(runtimeException);
            return;
        }
    }

    @Override
    public final void registerCallback(ResultTracker tracker, boolean flag) {
        // Records the pending result with the flag in tracker.pendingResults, then attaches a
        // PendingResultListener pairing the two.
        tracker.pendingResults.put(pendingResult, flag);
        pendingResult.addStatusListener(new PendingResultListener(tracker, pendingResult));
    }
}
