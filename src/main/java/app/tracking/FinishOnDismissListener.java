/*
 * Finishes the held activity each time the dialog it listens to is dismissed, whatever caused the
 * dismissal.
 */
package app.tracking;

import android.content.DialogInterface;

import in.hussique.autotrack.MainActivity;

/** DialogInterface.OnDismissListener that finishes the activity. */
public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
        public final MainActivity activity;

        public FinishOnDismissListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onDismiss(DialogInterface d) {
            activity.finish();
        }
    }
