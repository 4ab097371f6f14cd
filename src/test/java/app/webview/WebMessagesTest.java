/*
 * The web-message jobs: a JSON message posted to the listener that MainActivity registers,
 * answered through the BridgeHost reply callback, with the backend stand-in behind the app.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import app.ctl.CtlSupport;

import backend.BackendStandIn;

import in.hussique.autotrack.AutoTrackApp;
import in.hussique.autotrack.MainActivity;

import java.util.List;


import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import webkit.WebViewGlue;

@RunWith(RobolectricTestRunner.class)
public class WebMessagesTest {
    static final String ORIGIN = "https://app.example";
    static BackendStandIn backend;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start();
        System.setProperty("autotrack.backend", backend.baseUrl());
        backend.addAccount("student-9", "s9@example.com", "pw", "STUDENT", true);
        backend.addAccount("driver-9", "d9@example.com", "pw", "DRIVER", true);
        backend.addAccount("admin-9", "a9@example.com", "pw", "ADMIN", true);
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    @Before
    public void setUp() throws Exception {
        // The Application starts again on a signed install, so ApiClient has the certificate hash.
        AutoTrackApp app = (AutoTrackApp) RuntimeEnvironment.getApplication();
        CtlSupport.signAsInstalled(app);
        CtlSupport.stop(app.services);
        app.onCreate();
        CtlSupport.installCredentialService(backend);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        CtlSupport.stop(activity.services);
    }

    private List<String> post(String origin, boolean mainFrame, String message, long waitMs) throws Exception {
        List<String> replies = WebViewGlue.deliver(activity.webView, origin, mainFrame, message);
        long end = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (answer(replies) == null && System.currentTimeMillis() < end);
        return replies;
    }

    // The reply to message m1; events the app pushes to the page (tracking:state) come in between.
    private static JSONObject answer(List<String> replies) throws Exception {
        synchronized (replies) {
            for (String reply : replies) {
                if (reply.contains("\"id\":\"m1\"")) return new JSONObject(reply);
            }
        }
        return null;
    }

    /** Sends one message from the allowed main frame and returns its reply. */
    private JSONObject send(String type, JSONObject data) throws Exception {
        JSONObject message = new JSONObject().put("id", "m1").put("type", type).put("data", data);
        JSONObject reply = answer(post(ORIGIN, true, message.toString(), 15000));
        assertNotNull(type, reply);
        return reply;
    }

    @Test
    public void readyRepliesStatusAndUnknownTypeIsRefused() throws Exception {
        JSONObject ready = send("ready", new JSONObject());
        assertTrue(ready.getBoolean("ok"));
        assertEquals("Location is off", ready.getJSONObject("data").getString("status"));
        JSONObject unknown = send("payments:refund", new JSONObject());
        assertEquals(false, unknown.getBoolean("ok"));
        assertEquals("Unsupported native action", unknown.getString("error"));
        // A launch request whose data lacks the app id is answered with that error.
        assertEquals(false, send("payments:launchUpiApp", new JSONObject()).getBoolean("ok"));
    }

    @Test
    public void messagesOutsideTheRulesGetNoReply() throws Exception {
        String ready = "{\"id\":\"x\",\"type\":\"ready\"}";
        assertTrue(post("https://evil.example", true, ready, 200).isEmpty());
        assertTrue(post(ORIGIN, false, ready, 200).isEmpty());
        assertTrue(post(ORIGIN, true, "{\"id\":\"\",\"type\":\"ready\"}", 200).isEmpty());
        assertTrue(post(ORIGIN, true, "{\"id\":\"" + "i".repeat(81) + "\",\"type\":\"ready\"}", 200).isEmpty());
    }

    @Test
    public void listsAndLaunchesUpiApps() throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.pay";
        app.activityInfo.name = "com.example.pay.Pay";
        app.nonLocalizedLabel = "Example Pay";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), app);
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.pay"), app);
        JSONObject listed = send("payments:listUpiApps", new JSONObject()).getJSONObject("data");
        assertEquals("com.example.pay", listed.getJSONArray("apps").getJSONObject(0).getString("id"));
        assertEquals("Example Pay", listed.getJSONArray("apps").getJSONObject(0).getString("name"));
        JSONObject launched = send("payments:launchUpiApp", new JSONObject().put("id", "com.example.pay"));
        assertTrue(launched.getJSONObject("data").getBoolean("opened"));
        assertEquals("com.example.pay", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        JSONObject missing = send("payments:launchUpiApp", new JSONObject().put("id", "com.example.gone"));
        assertEquals("This UPI app is not installed or available. Choose another app.", missing.getString("error"));
    }

    /** The page's email-code sign-in: the custom token from the backend, exchanged by auth:emailLogin. */
    private void emailLogin(String email) throws Exception {
        String customToken = CtlSupport.customToken(backend, email, "pw");
        JSONObject login = send("auth:emailLogin", new JSONObject().put("customToken", customToken));
        assertTrue(login.toString(), login.getBoolean("ok"));
    }

    @Test
    public void emailLoginPushAndLogout() throws Exception {
        emailLogin("s9@example.com");
        assertEquals("student-9", send("ready", new JSONObject()).getJSONObject("data").getString("uid"));

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        JSONObject push = send("push:enable", new JSONObject().put("uid", "student-9").put("silent", true));
        assertTrue(push.toString(), push.getBoolean("ok"));
        assertTrue(backend.received().contains("POST /api/v1/devices/register"));
        assertTrue(send("ready", new JSONObject()).getJSONObject("data").getBoolean("pushEnabled"));

        assertTrue(send("auth:logout", new JSONObject()).getJSONObject("data").getBoolean("ok"));
        assertEquals("", send("ready", new JSONObject()).getJSONObject("data").getString("uid"));
    }

    @Test
    public void silentPushIsRefusedWhileNotificationsAreBlocked() throws Exception {
        JSONObject reply = send("push:enable", new JSONObject().put("silent", true));
        assertEquals("Notifications are blocked in Android settings", reply.getString("error"));
    }

    @Test
    public void loginWithAGoogleAccountExchangesItsIdToken() throws Exception {
        System.setProperty("autotrack.googleAccount", "d9@example.com");
        try {
            List<String> replies = post(ORIGIN, true, "{\"id\":\"m1\",\"type\":\"auth:login\"}", 15000);
            JSONObject login = answer(replies);
            assertTrue(login.toString(), login.getJSONObject("data").getBoolean("native"));
            CtlSupport.await("auth:credential", () -> replies.toString().contains("\"id\":\"auth:credential\""));
            assertTrue(send("auth:getCredential", new JSONObject()).getJSONObject("data").has("googleIdToken"));
            assertEquals("driver-9", send("ready", new JSONObject()).getJSONObject("data").getString("uid"));
        } finally {
            System.clearProperty("autotrack.googleAccount");
        }
    }

    @Test
    public void loginWithoutAGoogleAccountSignsInThroughTheBrowserReturn() throws Exception {
        JSONObject login = send("auth:login", new JSONObject());
        assertFalse(login.toString(), login.getJSONObject("data").getBoolean("native"));
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        String code = CtlSupport.authorize(backend, page.getQueryParameter("flowId"), page.getQueryParameter("codeChallenge"), "s9@example.com", "pw");

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("autotrack://auth?flowId=another-flow-id-0001&code=" + code)));
        CtlSupport.await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This sign-in belongs to another app session", ShadowToast.getTextOfLatestToast());
        assertEquals("", send("ready", new JSONObject()).getJSONObject("data").getString("uid"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("autotrack://auth?flowId=" + page.getQueryParameter("flowId") + "&code=" + code)));
        CtlSupport.await("signed in", () -> "student-9".equals(activity.services.auth.getUid()));
        assertEquals("student-9", send("ready", new JSONObject()).getJSONObject("data").getString("uid"));
    }

    @Test
    public void trackingPermissionsAskLocationThenNotifications() throws Exception {
        List<String> first = WebViewGlue.deliver(activity.webView, ORIGIN, true, "{\"id\":\"p1\",\"type\":\"permissions:tracking\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isEmpty());
        assertEquals(414, shadowOf(activity).getLastRequestedPermission().requestCode);
        JSONObject busy = send("permissions:tracking", new JSONObject());
        assertEquals("Finish the current permission request first", busy.getString("error"));

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        activity.onRequestPermissionsResult(414, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{0});
        assertEquals(412, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        activity.onRequestPermissionsResult(412, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.size());
        assertTrue(new JSONObject(first.get(0)).getBoolean("ok"));
    }

    @Test
    public void driverInitStartsAndStopsSharing() throws Exception {
        emailLogin("d9@example.com");
        JSONObject refused = send("tracking:startDriver", new JSONObject());
        assertEquals("Enable precise location before sharing", refused.getString("error"));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        JSONObject blocked = send("tracking:startDriver", new JSONObject());
        assertEquals("Allow notifications to see and stop background location", blocked.getString("error"));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        JSONObject init = send("tracking:init", new JSONObject().put("uid", "driver-9"));
        assertEquals(init.toString(), "DRIVER", init.getJSONObject("data").getString("role"));
        JSONObject started = send("tracking:startDriver", new JSONObject());
        assertTrue(started.toString(), started.getBoolean("ok"));
        assertEquals("DRIVER", activity.services.mode);
        JSONObject stopped = send("tracking:stopDriver", new JSONObject());
        assertTrue(stopped.toString(), stopped.getBoolean("ok"));
        assertEquals("NONE", stopped.getJSONObject("data").getString("mode"));
    }

    @Test
    public void adminSubscribesToLocations() throws Exception {
        emailLogin("a9@example.com");
        JSONObject init = send("tracking:init", new JSONObject().put("uid", "admin-9"));
        assertEquals(init.toString(), "ADMIN", init.getJSONObject("data").getString("role"));
        assertTrue(send("tracking:admin", new JSONObject().put("enabled", true)).getJSONObject("data").getBoolean("ok"));
        CtlSupport.await("admin:subscribe", () -> backend.received().contains("socket:admin:subscribe {\"enabled\":true}"));
    }

    @Test
    public void studentSharesARideThenStopsAndReconnects() throws Exception {
        backend.addAccount("student-8", "s8@example.com", "pw", "STUDENT", true);
        String ride = backend.addRide("student-8", "driver-9");
        emailLogin("s8@example.com");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS");
        assertEquals("STUDENT", send("tracking:init", new JSONObject().put("uid", "student-8")).getJSONObject("data").getString("role"));
        JSONObject started = send("tracking:startStudent", new JSONObject().put("requestId", ride));
        assertTrue(started.toString(), started.getBoolean("ok"));
        assertEquals("STUDENT", activity.services.mode);
        JSONObject stopped = send("tracking:stopStudent", new JSONObject());
        assertEquals(stopped.toString(), "NONE", stopped.getJSONObject("data").getString("mode"));
        assertTrue(send("tracking:closeView", new JSONObject()).getJSONObject("data").getBoolean("ok"));
        JSONObject again = send("tracking:reconnect", new JSONObject());
        assertEquals(again.toString(), "student-8", again.getJSONObject("data").getString("uid"));
    }
}
