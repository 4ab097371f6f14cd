/*
 * The main screen: a WebView on https://app.example whose page talks to native code through the
 * web-message listener (WebMessageHandler), with the status banner over it. It holds the state the
 * bridge and the WebView clients share: the reply target, the pending permission callbacks, the
 * sign-in and QR download in progress.
 */
package in.hussique.autotrack;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;

import app.tracking.BatteryPromptTask;
import app.tracking.CredentialResultCallback;
import app.tracking.ErrorToastConsumer;
import app.tracking.PendingAction;
import app.tracking.PushRegistrationSupplier;
import app.tracking.QrDownloadListener;
import app.tracking.ResultDispatcher;
import app.tracking.ShellChromeClient;
import app.tracking.ShellTarget;
import app.tracking.ShellWebViewClient;
import app.tracking.StatusBanner;
import app.tracking.TrackingController;
import app.tracking.TrackingTask;
import app.tracking.WindowInsetsPadder;
import app.webview.BridgeHost;
import app.webview.FactoryHolder;
import app.webview.WebMessageHandler;
import callbacks.IdTokenCallback;
import util.FeatureFlags;

import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONObject;

public class MainActivity extends Activity implements ShellTarget {
    /**
     * Shared with TrackingService through AutoTrackApp; onCreate points services.activity back at
     * this activity so the controller can reach the screen.
     */
    public TrackingController services;
    public WebView webView;
    public StatusBanner connectivityWatcher;
    public boolean loadFailed;
    public boolean resumed;
    public boolean signInOpen;
    /**
     * postWebMessage drops unrequested events while this is null.
     */
    public BridgeHost messageTarget;
    /**
     * Together with pendingCallbackId, this is the stored permissions:tracking request that
     * finishPendingRequest answers once and then clears.
     */
    public BridgeHost pendingCallback;
    public String pendingCallbackId;
    public BridgeHost notificationCallback;
    /**
     * Replaced with a new signal on each sign-in attempt.
     */
    public CancellationSignal cancellationSignal;
    /**
     * At most one camera request waits here, and it is answered by the result of request code 411.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Waits with geolocationOrigin for the result of request code 410.
     */
    public GeolocationPermissions.Callback geolocationCallback;
    public String geolocationOrigin;
    /**
     * Image bytes kept until the save picker for request code 413 returns.
     */
    public byte[] qrImageBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        services = ((AutoTrackApp) getApplication()).services;
        services.activity = this;
        FrameLayout container = new FrameLayout(this);
        container.setOnApplyWindowInsetsListener(new WindowInsetsPadder());
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new ShellWebViewClient(0, this));
        webView.setWebChromeClient(new ShellChromeClient(this));
        webView.setDownloadListener(new QrDownloadListener(this));
        // The page reaches native code through the AutoTrackNative object, which is exposed only
        // to FeatureFlags.ALLOWED_ORIGIN.
        FactoryHolder.FACTORY.createWebView(webView).addWebMessageListener("AutoTrackNative",
                new String[]{FeatureFlags.ALLOWED_ORIGIN},
                BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(new WebMessageHandler(0, new IdTokenCallback(0, this))));
        container.addView(webView);
        setContentView(container);
        connectivityWatcher = new StatusBanner(this, container, new BatteryPromptTask(this, 0));
        webView.loadUrl("https://app.example/");
        // The launch intent is checked too, so a sign-in return link that starts the app cold is
        // still exchanged.
        handleDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    // A sign-in return link carries the flow id and code that TrackingTask type 1 exchanges.
    void handleDeepLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Only a link carrying a code starts the exchange; any failure is shown as a toast by
        // ErrorToastConsumer.
        if (data != null && data.getQueryParameter("code") != null) {
            services.submitTask(new TrackingTask(services, data.getQueryParameter("flowId"), data.getQueryParameter("code"), 1))
                    .whenComplete(new ErrorToastConsumer(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Keeps the controller's visibility flag in step with the resumed state so background work
        // can tell whether the screen is shown.
        services.visible = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        services.visible = false;
        super.onPause();
    }

    public void replyOnUiThread(BridgeHost callback, String id, JSONObject data, Throwable error) {
        // Replies may be produced on worker threads, so PendingAction posts them to the UI thread
        // before they reach the page.
        runOnUiThread(new PendingAction(this, callback, id, error, data));
    }

    // Sends an event that the page did not ask for to the current sender.
    public void postWebMessage(String type, JSONObject data) {
        if (messageTarget != null) {
            replyOnUiThread(messageTarget, type, data, null);
        }
    }

    // Sign-in asks the credential service for a Google ID token; CredentialResultCallback
    // exchanges it, or starts the browser sign-in when the device has no Google account.
    public void requestCredential(BridgeHost callback, String id) {
        // A second sign-in is refused while one is open; ResultDispatcher kind 7 clears signInOpen
        // when the first one finishes.
        if (signInOpen) {
            replyOnUiThread(callback, id, null, new IllegalStateException("Sign-in is already open"));
            return;
        }
        signInOpen = true;
        cancellationSignal = new CancellationSignal();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(getString(R.string.default_web_client_id))
                        .build())
                .build();
        // The main executor runs CredentialResultCallback on the UI thread, and the session
        // version is read now so the token exchange can tell whether the session changed
        // meanwhile.
        CredentialManager.create(this).getCredentialAsync(this, request, cancellationSignal, getMainExecutor(),
                new CredentialResultCallback(this, callback, id, services.auth.sessionVersion));
    }

    public void runAccountRequest(BridgeHost callback, String id, String uid) {
        // The push registration runs off the UI thread, and ResultDispatcher kind 1 carries its
        // outcome back to the page.
        CompletableFuture.supplyAsync(new PushRegistrationSupplier(this, services, uid))
                .whenComplete(new ResultDispatcher(this, callback, id, 1));
    }

    // Answers the stored permissions:tracking request, or asks for the next permission first.
    public void finishPendingRequest(Throwable error) {
        BridgeHost callback = pendingCallback;
        String id = pendingCallbackId;
        // The fields are cleared before replying, so a later call finds no callback and cannot
        // answer the same request twice.
        pendingCallback = null;
        pendingCallbackId = null;
        if (callback != null) {
            // The reply carries the current status from buildStatus even when error is null.
            replyOnUiThread(callback, id, services.buildStatus(), error);
        }
    }

    public void openPaymentLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // After the location request (414) on API 33 or later, a missing notification permission
        // is requested next as 412, and that result finishes the request; for example, 414 on API
        // 34 without notifications leads to 412 and then finishPendingRequest(null). A result of 0
        // means PERMISSION_GRANTED.
        if (requestCode == 414 && android.os.Build.VERSION.SDK_INT >= 33
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 412);
        } else if (requestCode == 414 || requestCode == 412) {
            finishPendingRequest(null);
        } else if (requestCode == 410 && geolocationCallback != null) {
            // The site gets location only if the first result is granted; false as the last
            // argument means the choice is not kept for later requests.
            geolocationCallback.invoke(geolocationOrigin, results.length > 0 && results[0] == 0, false);
            geolocationCallback = null;
        } else if (requestCode == 411 && pendingPermissionRequest != null) {
            if (results.length > 0 && results[0] == 0) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            } else {
                pendingPermissionRequest.deny();
            }
            // The request is cleared after it is answered, so the next camera request starts
            // fresh.
            pendingPermissionRequest = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image is written only when the user picked a destination; a cancelled picker writes
        // nothing.
        if (requestCode == 413 && resultCode == RESULT_OK && data != null && qrImageBytes != null) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                out.write(qrImageBytes);
            } catch (Exception ignored) {
            }
        }
        // The bytes are released after any activity result, whether or not they were written.
        qrImageBytes = null;
    }
}
