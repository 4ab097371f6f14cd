/*
 * Full-screen overlay prompting the user to refresh their ride, built once over the activity's
 * container and left hidden. showIdle shows the prompt with its refresh button; showSearching
 * swaps in the searching text, bounces the car, posts hideRunnable for 25 s later and runs the
 * refresh task. locked blocks both transitions, and requesting stops a second search until
 * showIdle clears it.
 */
package app.tracking;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.DelayedTask;

import in.hussique.autotrack.MainActivity;
import in.hussique.autotrack.R;

public final class StatusBanner {
    public final MainActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LinearLayout root;
    public final CarIconView car;
    public final TextView titleView;
    public final TextView subtitleView;
    public final Button retryButton;
    public final DelayedTask hideRunnable;
    public boolean active;
    public boolean requesting;
    /**
     * While set, showIdle and showSearching return without changing anything.
     */
    public boolean locked;
    public final NetworkChangeCallback networkCallback;
    public final ConnectivityManager connectivity;
    public final BatteryPromptTask refreshTask;
    /**
     * Whether the default-network callback was registered; false if registration threw.
     */
    public final boolean networkRegistered;
    public ObjectAnimator bounceAnimator;

    public StatusBanner(MainActivity activity, FrameLayout container, BatteryPromptTask refreshTask) {
        hideRunnable = new DelayedTask(8, this);
        networkCallback = new NetworkChangeCallback(0, this);
        this.activity = activity;
        this.refreshTask = refreshTask;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int gap = 36;
        root.setPadding(gap, gap, gap, gap);
        root.setBackgroundColor(Color.rgb(0xea, 0xf2, 0xff));
        TextView logo = makeLabel(26, activity.getString(R.string.brand_name));
        logo.setTypeface(null, Typeface.BOLD);
        root.addView(logo);
        car = new CarIconView(activity);
        // 144 by 108 px keeps the icon's 120:90 design ratio, a uniform scale of 1.2.
        root.addView(car, new LinearLayout.LayoutParams(144, 108));
        titleView = makeLabel(27, activity.getString(R.string.request_ride_title));
        titleView.setTypeface(null, Typeface.BOLD);
        root.addView(titleView);
        subtitleView = makeLabel(17, activity.getString(R.string.request_ride_body));
        root.addView(subtitleView);
        retryButton = new Button(activity);
        retryButton.setText(R.string.cta_refresh_ride);
        retryButton.setOnClickListener(new BannerClickListener(this));
        root.addView(retryButton);
        // -1 by -1 is MATCH_PARENT, so the banner covers the whole container.
        container.addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.setVisibility(View.GONE);
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean registered;
        try {
            // A RuntimeException from registration is swallowed so the banner still works;
            // networkRegistered records the outcome.
            connectivity.registerDefaultNetworkCallback(networkCallback);
            registered = true;
        } catch (RuntimeException ignored) {
            registered = false;
        }
        networkRegistered = registered;
    }

    public final TextView makeLabel(int sizeSp, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        // The int is read as scaled pixels, so label sizes follow the user's font setting.
        view.setTextSize(sizeSp);
        view.setTextColor(Color.rgb(16, 43, 83));
        view.setGravity(Gravity.CENTER);
        view.setPadding(12, 16, 12, 16);
        return view;
    }

    public final void showIdle() {
        if (locked) {
            return;
        }
        active = true;
        requesting = false;
        // The pending hide and the bounce are stopped and the car recentred, since a cancelled
        // animator leaves its last translation in place.
        handler.removeCallbacks(hideRunnable);
        Animator animator = bounceAnimator;
        if (animator != null) {
            animator.cancel();
        }
        car.setTranslationX(0.0f);
        titleView.setText(R.string.request_ride_title);
        subtitleView.setText(R.string.request_ride_body);
        retryButton.setVisibility(View.VISIBLE);
        root.setVisibility(View.VISIBLE);
    }

    public final void showSearching() {
        if (locked || requesting) {
            return;
        }
        requesting = true;
        titleView.setText(R.string.searching_ride_title);
        subtitleView.setText(R.string.searching_ride_body);
        retryButton.setVisibility(View.GONE);
        // A new animator each search: -14 to 14 px in 650 ms, reversing forever until showIdle
        // cancels it.
        bounceAnimator = ObjectAnimator.ofFloat(car, "translationX", -14.0f, 14.0f);
        bounceAnimator.setDuration(650L);
        bounceAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        bounceAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        bounceAnimator.start();
        handler.removeCallbacks(hideRunnable);
        // Any earlier hide is removed first, so the 25 s countdown restarts from this search.
        handler.postDelayed(hideRunnable, 25000L);
        // The refresh runs synchronously on the caller's thread, the main thread when triggered by
        // the button.
        refreshTask.run();
    }
}
