/*
 * The shell around the page: the status banner on a failed load and its refresh, and the
 * battery-optimisation prompt with its Allow choice, and the QR image saved through the picker,
 * the window insets padding the page, and the page's camera request after the user's answer.
 */
package app.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;

import app.ctl.CtlSupport;

import in.hussique.autotrack.MainActivity;
import in.hussique.autotrack.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        CtlSupport.stop(activity.services);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app.example/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void failedLoadShowsBannerWhoseRefreshReloads() {
        StatusBanner banner = activity.connectivityWatcher;
        ShellWebViewClient client = (ShellWebViewClient) shadowOf(activity.webView).getWebViewClient();
        client.onReceivedError(activity.webView, request(false), null);
        assertEquals(View.GONE, banner.root.getVisibility());
        client.onReceivedError(activity.webView, request(true), null);
        assertEquals(View.VISIBLE, banner.root.getVisibility());

        activity.webView.loadUrl("about:blank");
        banner.retryButton.performClick();
        assertEquals(activity.getString(R.string.searching_ride_title), banner.titleView.getText().toString());
        assertEquals(View.GONE, banner.retryButton.getVisibility());
        assertEquals("https://app.example/", shadowOf(activity.webView).getLastLoadedUrl());
        // With no page after 25 seconds the banner goes back to its refresh offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(View.VISIBLE, banner.retryButton.getVisibility());
    }

    @Test
    public void batteryPromptIsOfferedOnceAndAllowOpensSettings() {
        new BatteryPromptTask(activity, 1).run();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowAlertDialog.reset();
        new BatteryPromptTask(activity, 1).run();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.getSharedPreferences("background-protection", 0).getBoolean("offered", false));
    }

    @Test
    public void qrPngDownloadIsSavedThroughThePicker() {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                "data:image/png;base64," + android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP), "", "", "image/png", 4);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri target = Uri.parse("content://documents/autotrack-qr.png");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        assertArrayEquals(png, saved.toByteArray());
    }

    @Test
    public void containerIsPaddedBySystemBars() {
        View container = (View) activity.webView.getParent();
        WindowInsets insets = new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 126)).build();
        container.dispatchApplyWindowInsets(insets);
        assertEquals(63, container.getPaddingTop());
        assertEquals(126, container.getPaddingBottom());
    }

    @Test
    public void deniedCameraDeniesThePagesRequest() {
        boolean[] granted = {false};
        boolean[] denied = {false};
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://app.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { denied[0] = true; }
        };
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(411, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(411, new String[]{"android.permission.CAMERA"}, new int[]{-1});
        assertTrue(denied[0]);
        assertFalse(granted[0]);
        assertNull(activity.pendingPermissionRequest);
    }
}
