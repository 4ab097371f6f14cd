/*
 * Status listener that ApiCallRunner.registerCallback attaches to a pending result: once the result
 * completes, it drops that result from the tracker's map so it is no longer failed on disconnect.
 */
package app.apiclient;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Map;

public final class PendingResultListener implements PendingResult.StatusListener {
    public final B1.b_2 connectionResult;
    public final BasePendingResult result;

    public PendingResultListener(B1.b_2 connectionResult, BasePendingResult result) {
        this.connectionResult = connectionResult;
        this.result = result;
    }

    @Override
    public final void onComplete(Status status) {
        Map map = (Map) this.connectionResult.c_2;
        map.remove(this.result);
    }
}
