/*
 * Sets the view's padding to match the window insets each time they are applied, so content stays
 * clear of the system bars and the cutout. On each call it overwrites all four padding values with
 * the insets alone, so any padding set earlier is lost. It never changes the insets it receives.
 */
package app.tracking;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * {@link View.OnApplyWindowInsetsListener} that pads the view by the system-bar and display-cutout insets.
 * API 30+ uses the {@code WindowInsets.Type} insets, API 28–29 combines the system-window insets with the
 * display cutout's safe insets, and older versions use the system-window insets alone.
 */
public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {

    @Override
    public final WindowInsets onApplyWindowInsets(View root, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            // The insets are read ignoring visibility, so the padding stays the same when the bars
            // are hidden or shown.
            Insets safe = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            root.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        } else if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            // Each edge takes the larger of the bar inset and the cutout's safe inset. For
            // example, a 24 px status bar under an 80 px notch gives top = 80. With no cutout,
            // each edge falls back to 0 and the bar inset wins.
            int left = Math.max(insets.getSystemWindowInsetLeft(),
                    cutout == null ? 0 : cutout.getSafeInsetLeft());
            int top = Math.max(insets.getSystemWindowInsetTop(),
                    cutout == null ? 0 : cutout.getSafeInsetTop());
            int right = Math.max(insets.getSystemWindowInsetRight(),
                    cutout == null ? 0 : cutout.getSafeInsetRight());
            int bottom = Math.max(insets.getSystemWindowInsetBottom(),
                    cutout == null ? 0 : cutout.getSafeInsetBottom());
            root.setPadding(left, top, right, bottom);
        } else {
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        // The insets are returned unchanged. Nothing here marks them as consumed.
        return insets;
    }
}
