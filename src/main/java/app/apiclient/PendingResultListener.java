/*
 * Status listener that ApiCallRunner.registerCallback attaches to a pending result: once the result
 * completes, it drops that result from the tracker's map so it is no longer failed on disconnect.
 */
package app.apiclient;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import results.ResultTracker;

public final class PendingResultListener implements PendingResult.StatusListener {
    public final ResultTracker tracker;
    public final BasePendingResult result;

    public PendingResultListener(ResultTracker tracker, BasePendingResult result) {
        this.tracker = tracker;
        this.result = result;
    }

    @Override
    public final void onComplete(Status status) {
        tracker.pendingResults.remove(result);
    }
}
