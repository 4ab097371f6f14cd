/*
 * Enables push notifications for the signed-in account: registerPush checks notification
 * permission and the account, sets up Firebase and the ride-updates channel, obtains an FCM token,
 * registers it with the backend and records it in the controller's preferences. It reads
 * ApiClient.sessionVersion and the uid before slow steps and re-checks both after each token fetch
 * and after registration, so a sign-out or account switch midway ends in an error with nothing
 * stored. ensureChannelAndInit is shared with restorePush, which replays the setup from the stored
 * apiKey and pushEnabled flag.
 */
package app.tracking;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContextWrapper;

import com.google.firebase.messaging.FirebaseMessaging;

import in.hussique.autotrack.MainActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import storage.SessionStore;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.concurrent.TimeUnit;

public abstract class PushRegistry {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static volatile Task<String> pendingRegistration;

    public static JSONObject registerPush(MainActivity activity, TrackingController session, String uid)
            throws IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
        // Fails early when the app's notifications are off, before any network work.
        if (!activity.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            throw new IllegalStateException("Allow AutoTrack notifications in Android settings, then retry");
        }
        int generation = session.auth.sessionVersion;
        if (uid.isEmpty() || !uid.equals(session.auth.getUid())) {
            throw new IllegalStateException("Native account differs. Sign out and sign in again");
        }
        String apiKey = session.auth.getApiKey();
        ensureChannelAndInit(activity, apiKey);
        // Checked after ensureChannelAndInit because recreating an existing channel does not
        // override an importance the user changed, so a channel the user blocked stays blocked and
        // is reported here.
        if (activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("autotrack_ride_updates")
                .getImportance() == NotificationManager.IMPORTANCE_NONE) {
            throw new IllegalStateException("Enable the Ride updates channel in Android notification settings");
        }
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        PushRegistryWait: {
            Task<String> earlier = pendingRegistration;
            if (earlier == null) break PushRegistryWait;
            // Let an earlier token request finish; if it failed, delete the token first.
            try {
                Tasks.await(earlier, 20L, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                Tasks.await(messaging.deleteToken(), 20L, TimeUnit.SECONDS);
            } finally {
                // Cleared only if no other registration replaced the field meanwhile.
                if (pendingRegistration == earlier) pendingRegistration = null;
            }
        }
        messaging.setAutoInitEnabled(true);
        Task<String> tokenTask = messaging.getToken();
        String token = Tasks.await(tokenTask, 20L, TimeUnit.SECONDS);
        // Same generation and uid test as at the start; it repeats after each token fetch and
        // after registration because any of those steps can outlast a sign-out.
        if (generation != session.auth.sessionVersion || !uid.equals(session.auth.getUid()))
            throw new IllegalStateException("Account changed. Please retry");
        boolean retried = false;
        // Runs at most twice: only DEVICE_TOKEN_OWNED on the first attempt leads to a retry, and
        // any other failure, or any failure on the retry, propagates.
        for (;;) {
            try { registerDevice(session, token); break; }
            catch (HttpStatusException ex) {
                if (retried || !"DEVICE_TOKEN_OWNED".equals(ex.detail)) throw ex;
                // The token is bound to another account: delete it, fetch a new one and retry once.
                retried = true;
                Tasks.await(messaging.deleteToken(), 20L, TimeUnit.SECONDS);
                tokenTask = messaging.getToken();
                token = Tasks.await(tokenTask, 20L, TimeUnit.SECONDS);
                if (generation != session.auth.sessionVersion || !uid.equals(session.auth.getUid()))
                    throw new IllegalStateException("Account changed. Please retry");
            }
        }
        if (generation != session.auth.sessionVersion || !uid.equals(session.auth.getUid()))
            throw new IllegalStateException("Account changed. Please retry");
        // pushEnabled is stored as the string true, which restorePush compares against.
        session.prefs.putAll(ApiClient.json("pushUid", uid, "pushEnabled", "true", "pushToken", token));
        return ApiClient.json("enabled", true);
    }

    /** Initializes Firebase once and creates the ride-updates notification channel. */
    public static synchronized void ensureChannelAndInit(ContextWrapper activity, String apiKey) {
        if (FirebaseApp.getApps(activity).isEmpty()) {
            String applicationId = "YOUR_FIREBASE_APP_ID";
            Preconditions.checkNotEmpty(applicationId, "ApplicationId must be set.");
            Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
            FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder().setApplicationId(applicationId).setApiKey(apiKey)
                .setGcmSenderId("YOUR_GCM_SENDER_ID").setProjectId("YOUR_FIREBASE_PROJECT_ID").build());
        }
        // Created on every call; Android treats a repeat with the same ID as an update of name and
        // description only, keeping the user's importance choice.
        NotificationChannel channel = new NotificationChannel(
            "autotrack_ride_updates", "Ride updates", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Reservation, ride and payment updates");
        channel.enableVibration(true);
        activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * The response data is ignored; an HttpStatusException such as DEVICE_TOKEN_OWNED propagates
     * to the retry loop in registerPush.
     */
    public static void registerDevice(TrackingController session, String token) throws IOException, JSONException {
        session.auth.request("/api/v1/devices/register", ApiClient.json("token", token, "platform", "android"), true);
    }

    /** Re-enables push if it was enabled before and an API key is stored. */
    public static void restorePush(ContextWrapper activity, SessionStore store) {
        // Both conditions are needed: the flag comes from registerPush and the key from getApiKey,
        // which stores it as apiKey.
        if ("true".equals(store.getString("pushEnabled")) && !store.getString("apiKey").isEmpty()) {
            try {
                ensureChannelAndInit(activity, store.getString("apiKey"));
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            } catch (RuntimeException ignored) {
                // Restoration is best effort.
            }
        }
    }
}
