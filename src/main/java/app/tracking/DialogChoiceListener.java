/*
 * Handles a button click in a dialog. What it does is fixed by the action code given at
 * construction, so one class serves several dialogs. Codes 0 to 3 each open a store link, move the
 * task to the back, switch the mode and finish, or just finish. Any other code opens the battery
 * optimization settings.
 */
package app.tracking;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import in.hussique.autotrack.MainActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
        public final int action;
        public final MainActivity activity;

        public DialogChoiceListener(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface d, int w) {
            // Action is never checked against a range. Any value other than 0 to 3 falls through
            // to the battery-settings path.
            switch (action) {
                case 0:
                    activity.openPaymentLink("https://play.google.com/store/apps/details?id=com.google.android.webview");
                    break;
                case 1:
                    activity.moveTaskToBack(true);
                    break;
                case 2:
                    // The mode is switched with an empty string before finish is called, while the
                    // activity and its services are still reachable.
                    activity.services.switchMode("");
                    activity.finish();
                    break;
                case 3:
                    activity.finish();
                    break;
                default:
                    openBatteryOptimizationSettings();
                    break;
            }
        }

        // Falls back to the app details screen when the battery optimization request cannot be opened.
        private void openBatteryOptimizationSettings() {
            // Only a RuntimeException from starting an activity is caught. If the second attempt
            // also fails, nothing opens and no error reaches the caller.
            try {
                activity.startActivity(
                        new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                .setData(Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException ignored) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException ignoredAgain) {
                }
            }
        }
    }
