/*
 * Runs one of two activity actions chosen by kind: kind 0 reloads the web view at the app's start
 * page, any other kind offers the battery-optimisation exemption.
 */
package app.tracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import in.hussique.autotrack.MainActivity;

public final class BatteryPromptTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public BatteryPromptTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.webView.loadUrl("https://app.example/");
                break;
            default: {
                MainActivity activity = this.activity;
                PowerManager powerManager = activity.getSystemService(PowerManager.class);
                SharedPreferences prefs = activity.getSharedPreferences("background-protection", Context.MODE_PRIVATE);
                // The offer needs a resumed, unfinished activity, an app still subject to battery
                // optimisation, and no earlier offer recorded in the background-protection prefs.
                if (activity.resumed && !activity.isFinishing()
                        && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())
                        && !prefs.getBoolean("offered", false)) {
                    // The flag is saved before the dialog shows, so choosing Later or dismissing
                    // still prevents any further prompt.
                    prefs.edit().putBoolean("offered", true).apply();
                    new AlertDialog.Builder(activity)
                            .setTitle("Keep your auto online")
                            .setMessage("Allow unrestricted battery use so GPS can continue when AutoTrack is in the background. You can stop sharing from the notification or Go offline.")
                            .setPositiveButton("Allow", new DialogChoiceListener(activity, 4))
                            .setNegativeButton("Later", null)
                            .show();
                }
                break;
            }
        }
    }
}
