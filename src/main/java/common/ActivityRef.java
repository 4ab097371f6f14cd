/*
 * Holds the activity that a late result is delivered to.
 */
package common;

import android.app.Activity;

public final class ActivityRef {
    public final Activity activity;

    public ActivityRef(Activity activity) {
        this.activity = activity;
    }
}
