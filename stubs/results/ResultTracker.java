/*
 * Stand-in for the Play services internal com.google.android.gms.common.api.internal.zaad, whose
 * map of in-flight results is private there: pendingResults maps each pending result registered by
 * ApiCallRunner.registerCallback to its flag until PendingResultListener removes it on completion.
 */
package results;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ResultTracker {
    /**
     * Synchronized because results complete on other threads; weak keys so a dropped pending
     * result does not stay reachable through the tracker.
     */
    public final Map pendingResults = Collections.synchronizedMap(new WeakHashMap());
}
