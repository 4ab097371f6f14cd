/*
 * Shared helpers for the ctl and web-message tests: gets an email-login custom token from the
 * backend stand-in, signs an account into the app's own ApiClient, waits for conditions reached on
 * the controller's threads while draining the Robolectric main looper, stops the controller's work
 * when a test ends, signs the app as installed, and puts the credential service stand-in and the
 * browser sign-in in place.
 */
package app.ctl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.credentials.ICredentialManager;
import android.os.Looper;

import app.tracking.TrackingController;

import backend.BackendStandIn;

import credentials.CredentialServiceStandIn;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

public final class CtlSupport {
    private CtlSupport() {
    }

    /** Email-code login, then the custom-token exchange, stored through ApiClient.saveSession. */
    static void signIn(BackendStandIn backend, TrackingController ctl, String uid, String email, String password) throws Exception {
        OkHttpClient http = new OkHttpClient();
        String base = backend.baseUrl();
        String apiKey = get(http, base + "/client-config").getJSONObject("firebase").getString("androidApiKey");
        String custom = customToken(backend, email, password);
        JSONObject session = post(http, base + "/v1/accounts:signInWithCustomToken?key=" + apiKey,
                new JSONObject().put("token", custom).put("returnSecureToken", true));
        ctl.auth.saveSession(uid, session.getString("idToken"), session.getString("refreshToken"), 3600, "emailOtp", "");
    }

    /** The custom token that the backend's email-code check hands the page for auth:emailLogin. */
    public static String customToken(BackendStandIn backend, String email, String password) throws Exception {
        return post(new OkHttpClient(), backend.baseUrl() + "/api/v1/auth/email-login/verify",
                new JSONObject().put("email", email).put("password", password)).getJSONObject("data").getString("customToken");
    }

    /**
     * Ends the work a test started on the controller: its executors stop and are waited for, its
     * socket closes, and what they posted to the main looper runs while the test still owns it.
     */
    public static void stop(TrackingController ctl) throws InterruptedException {
        ctl.stopping = true;
        ctl.tickExecutor.shutdownNow();
        ctl.executor.shutdownNow();
        assertTrue(ctl.tickExecutor.awaitTermination(15, TimeUnit.SECONDS) && ctl.executor.awaitTermination(15, TimeUnit.SECONDS));
        ctl.resetSocket();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the app as an installed app is, so ApiClient has the certificate hash that sign-in needs. */
    public static void signAsInstalled(Context context) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature("30820102")});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing;
    }

    /** The credential service stand-in in the framework service's place, with the backend's Google ID tokens. */
    public static void installCredentialService(BackendStandIn backend) {
        ShadowServiceManager.addBinderService("credential", ICredentialManager.class,
                new CredentialServiceStandIn(backend::googleIdToken).service());
    }

    /** The browser half of the mobile sign-in: the account signs in on the page for this flow; returns its code. */
    public static String authorize(BackendStandIn backend, String flowId, String challenge, String email, String password) throws Exception {
        return post(new OkHttpClient(), backend.baseUrl() + "/api/v1/auth/mobile/authorize", new JSONObject().put("flowId", flowId)
                .put("codeChallenge", challenge).put("email", email).put("password", password)).getJSONObject("data").getString("code");
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static boolean received(BackendStandIn backend, String prefix) {
        for (String line : backend.received()) {
            if (line.startsWith(prefix)) return true;
        }
        return false;
    }

    private static JSONObject get(OkHttpClient http, String url) throws Exception {
        try (okhttp3.Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    private static JSONObject post(OkHttpClient http, String url, JSONObject body) throws Exception {
        RequestBody rb = RequestBody.create(body.toString(), MediaType.get("application/json"));
        try (okhttp3.Response r = http.newCall(new Request.Builder().url(url).post(rb).build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }
}
