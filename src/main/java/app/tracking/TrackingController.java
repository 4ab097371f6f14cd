/*
 * Coordinates location sharing: it holds the mode (NONE, DRIVER or STUDENT), role and ride
 * request, owns the realtime socket, and reports status to the foreground service and the visible
 * activity. State and network work runs on one single-thread scheduled executor, while service and
 * UI updates are posted to the main-thread handler. socketGeneration rises whenever a socket is
 * created or reset, and each socket callback built here captures it so events from an older socket
 * can be ignored. Sharing state is persisted so resumeSharing can restore it after a service
 * restart.
 */
package app.tracking;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.callbacks.DelayedTask;
import app.requests.SetRequestTask;
import app.storage.PrefsStore;
import app.tasks.UiTask;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import io.socket.client.IO;
import io.socket.client.Socket;

import in.hussique.autotrack.AutoTrackApp;
import in.hussique.autotrack.MainActivity;
import in.hussique.autotrack.TrackingService;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class TrackingController {
    public final Context context;
    public final PrefsStore prefs;
    public final ApiClient auth;
    /**
     * One worker thread, so everything queued here runs in submission order; the retry and resume
     * timers are scheduled on it too.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /** Runs the one-second fix tick (TrackingActionTask 1) beside the work queue. */
    public final ScheduledExecutorService tickExecutor = Executors.newSingleThreadScheduledExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile MainActivity activity;
    public volatile boolean visible;
    public volatile boolean foreground;
    public boolean compactView;
    public volatile boolean adminFilter;
    public volatile String role = "";
    public volatile String mode = "NONE";
    public volatile String requestId = "";
    public volatile String statusText = "Location is off";
    public volatile TrackingService service;
    public volatile LocationFix session;
    public volatile Socket socket;
    /**
     * Raised by connectSocket and resetSocket; callbacks compare their captured copy against it to
     * drop events from a replaced socket.
     */
    public volatile int socketGeneration = 0;
    public int reconnectAttempts = 0;
    public int resumeAttempts;
    public ScheduledFuture retryFuture;
    public ScheduledFuture resumeFuture;
    public int pendingCount = 0;
    /**
     * Set by executeOnce; while it stays true, later executeOnce calls return without queuing
     * anything.
     */
    public final AtomicBoolean running = new AtomicBoolean();
    /**
     * Set by ShareAckTask on a good ack; resetSocket and stopSharing clear it, so sendHandover
     * sends again.
     */
    public volatile boolean handoverDone;
    public volatile long lastPingMs = 0;
    public volatile long lastSentMs = 0;
    /**
     * Makes isSharing false as soon as a stop begins, before mode is cleared, and makes
     * resumeSharing bail out.
     */
    public volatile boolean stopping;

    public TrackingController(AutoTrackApp app) {
        context = app.getApplicationContext();
        prefs = new PrefsStore(context, 12);
        auth = new ApiClient(prefs, context);
        TrackingActionTask tickTask = new TrackingActionTask(this, 1);
        tickExecutor.scheduleWithFixedDelay(tickTask, 1000L, 1000L, TimeUnit.MILLISECONDS);
        executor.scheduleWithFixedDelay(new TrackingActionTask(this, 3), 5L, 5L, TimeUnit.MINUTES);
    }

    public final CompletableFuture switchMode(String newMode) {
        // stopNow holds when newMode is empty, equals the current mode, or, while not sharing,
        // equals the stored trackingMode; e.g. mode DRIVER with newMode DRIVER stops, while mode
        // NONE, stored NONE and newMode STUDENT does not.
        boolean stopNow = newMode.isEmpty() || newMode.equals(mode) || !(isSharing() || !newMode.equals(prefs.getString("trackingMode")));
        if (stopNow) {
            // Stopping is marked and NONE persisted at once, before the queued StopSharingTask
            // runs, so a restart in between does not resume.
            stopping = true;
            session = null;
            prefs.putString("trackingMode", "NONE");
            Socket current = socket;
            if (current != null) {
                current.disconnect();
            }
            mainHandler.post(new TrackingActionTask(this, 11));
        }
        return submitTask(new StopSharingTask(this, stopNow));
    }

    public final void stopSharing(String text) {
        Future future = resumeFuture;
        if (future != null) {
            future.cancel(false);
            resumeFuture = null;
        }
        String previousMode = mode;
        mode = "NONE";
        stopping = false;
        requestId = "";
        handoverDone = false;
        session = null;
        lastPingMs = 0;
        lastSentMs = 0;
        persistState();
        Socket current = socket;
        // The student stop is emitted only for a former student, and only when current.connected()
        // holds, the same flag buildStatus reports as connected.
        if (current != null && current.connected() && "STUDENT".equals(previousMode)) {
            current.emit("student:stop", new JSONObject());
        }
        if ("DRIVER".equals(previousMode)) {
            resetSocket();
        }
        mainHandler.post(new TrackingActionTask(this, 2));
        setStatus(text);
        if ("STUDENT".equals(previousMode)) {
            emitToUi("student:stopped", buildStatus());
        }
        if ("DRIVER".equals(previousMode)) {
            emitToUi("tracking:revoked", buildStatus());
        }
        // isSharing is now false, so this reconnects only for a visible, foregrounded non-driver
        // role; a former driver's socket was reset, letting connectSocket build a fresh one.
        if (!shouldConnect()) {
            return;
        }
        connectSocket();
    }

    public final void executeOnce(Runnable runnable) {
        // compareAndSet lets exactly one caller through until running is set back to false; others
        // are dropped, not queued.
        if (!running.compareAndSet(false, true)) return;
        UiTask task = new UiTask(this, runnable, 22);
        executor.execute(task);
    }

    public final void resetSocket() {
        // Bumping the generation first makes every callback of the old socket stale before it is
        // closed.
        socketGeneration++;
        Socket current = socket;
        socket = null;
        handoverDone = false;
        // The retry timer is cancelled and cleared, so connectSocket and scheduleReconnect no
        // longer see an unfinished retry.
        if (retryFuture != null) {
            retryFuture.cancel(false);
            retryFuture = null;
        }
        if (current != null) {
            current.off();
            current.disconnect();
            current.disconnect();
        }
    }

    public final void shutdown() {
        stopping = true;
        session = null;
        Context appContext = context;
        try {
            if (!FirebaseApp.getApps(appContext).isEmpty()) {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                messaging.setAutoInitEnabled(false);
                PushRegistry.pendingRegistration = (com.google.android.gms.tasks.Task) messaging.deleteToken();
            }
        } catch (RuntimeException ignored) {
        }
        // Push and notification cleanup each sit in their own try, so a RuntimeException there
        // does not stop the session from being cleared.
        try {
            NotificationManager manager = appContext.getSystemService(NotificationManager.class);
            StatusBarNotification[] notifications = manager.getActiveNotifications();
            int length = notifications.length;
            for (int i = 0; i < length; i++) {
                StatusBarNotification notification = notifications[i];
                if ("autotrack_ride_updates".equals(notification.getNotification().getChannelId())) {
                    manager.cancel(notification.getId());
                }
            }
        } catch (RuntimeException ignored) {
        }
        auth.clearSession();
        Socket current = socket;
        if (current != null) {
            current.disconnect();
        }
        mainHandler.post(new TrackingActionTask(this, 5));
        executor.execute(new TrackingActionTask(this, 6));
    }

    public final void persistState() {
        // resumeSharing restores only when trackingUid matches the signed-in uid and trackingMode
        // is DRIVER or STUDENT.
        prefs.putString("trackingMode", mode);
        prefs.putString("trackingRequest", requestId);
        prefs.putString("trackingUid", auth.getUid());
    }

    public final void resetAsync() {
        TrackingActionTask task = new TrackingActionTask(this, 0);
        executor.execute(task);
    }

    public final void persistRequest(String id) {
        int generation = socketGeneration;
        if (id.equals(statusText)) return;
        // Goes through executeOnce, so the request is dropped while an earlier guarded task still
        // holds running.
        executeOnce(new SetRequestTask(this, generation, id, 5));
    }

    public final boolean isSharing() {
        return !stopping && !"NONE".equals(mode);
    }

    public final void resumeSharing(TrackingService launchedService) {
        // Aborts when the service was replaced or a stop began; the same checks repeat after the
        // blocking request below.
        if (service != launchedService || stopping) return;
        if (isSharing()) {
            connectSocket();
            return;
        }
        String storedMode = prefs.getString("trackingMode");
        String uid = auth.getUid();
        // Nothing to restore without a signed-in uid equal to the stored one and a stored DRIVER
        // or STUDENT mode.
        if (uid.isEmpty() || !uid.equals(prefs.getString("trackingUid")) || (!"DRIVER".equals(storedMode) && !"STUDENT".equals(storedMode))) {
            Handler handler = mainHandler;
            handler.post(new DelayedTask(10, launchedService));
            return;
        }
        try {
            JSONObject account = auth.request("/api/v1/auth/me", null, true);
            // The request blocks, so everything is checked again; a change meanwhile abandons the
            // resume silently.
            if (service != launchedService || stopping || !uid.equals(auth.getUid()) || !storedMode.equals(prefs.getString("trackingMode"))) return;
            // The server must confirm the same uid, an active account and a role equal to the
            // stored mode.
            if (!uid.equals(account.optString("uid")) || !account.optBoolean("isActive") || !storedMode.equals(account.optString("role"))) {
                stopSharing("Account cannot resume location sharing");
                return;
            }
            role = storedMode;
            mode = storedMode;
            requestId = prefs.getString("trackingRequest");
            resumeAttempts = 0;
        } catch (Exception exception) {
            if (service == launchedService && !stopping && storedMode.equals(prefs.getString("trackingMode"))) {
                if (ApiClient.isRetryable(exception)) {
                    setStatus("Waiting for network to restore location sharing…");
                    // Only one resume timer at a time; a retry already waiting absorbs this
                    // failure.
                    if (resumeFuture != null && !resumeFuture.isDone()) return;
                    long base = "DRIVER".equals(storedMode) ? 5000L : 30000L;
                    // Attempts 0 to 3 wait 1, 2, 4 and 8 s; a driver is capped at 5 s from attempt
                    // 3, a student at 30 s from attempt 5.
                    long delay = Math.min(base, 1000L << Math.min(resumeAttempts++, 5));
                    resumeFuture = executor.schedule(new ServiceActionTask(this, launchedService, 0), delay, TimeUnit.MILLISECONDS);
                } else {
                    stopSharing("Open AutoTrack to resume tracking");
                }
            }
            return;
        }
        connectSocket();
    }

    public final void publishViewState() {
        Socket current = socket;
        if (current == null || !current.connected()) return;
        // Updates are wanted only while the screen is both visible and foreground; drivers send
        // nothing here.
        boolean enabled = visible && foreground;
        if ("STUDENT".equals(role)) {
            current.emit("tracking:view", ApiClient.json("enabled", enabled, "compact", compactView));
        }
        if ("ADMIN".equals(role)) {
            current.emit("admin:subscribe", ApiClient.json("enabled", enabled && adminFilter));
        }
    }

    public final boolean shouldConnect() {
        // A driver who is not sharing never gets a socket; other roles get one while visible in
        // the foreground.
        return isSharing() || (visible && foreground && !"DRIVER".equals(role));
    }

    public static void retryHandover(TrackingController controller, int attempt) {
        // Only students retry; attempt 3 or above gives up, lower values schedule
        // SessionStateRunnable 2100 ms later with the same attempt value.
        if (!"STUDENT".equals(controller.mode)) return;
        if (attempt >= 3) {
            controller.stopSharing("Ride sharing unavailable. Refresh your ride.");
            return;
        }
        controller.executor.schedule(new SessionStateRunnable(controller, attempt, 6), 2100L, TimeUnit.MILLISECONDS);
    }

    public final void sendHandover(int attempt) {
        Socket current = socket;
        // Skipped without a live socket, outside student mode, or once the handover is
        // acknowledged.
        if (current == null || !current.connected() || !"STUDENT".equals(mode) || handoverDone) return;
        int generation = socketGeneration;
        String currentRequest = requestId;
        Object[] args = new Object[2];
        args[0] = ApiClient.json("requestId", currentRequest, "handover", Boolean.TRUE);
        // The callback records generation and request at send time, so ShareAckTask can ignore an
        // ack arriving after either changed.
        args[1] = new HandoverAckCallback(this, generation, currentRequest, attempt);
        current.emit("student:share", args);
    }

    public final void connectSocket() {
        if (!shouldConnect() || socket != null) return;
        if (retryFuture != null && !retryFuture.isDone()) return;
        if (auth.getUid().isEmpty()) return;
        try {
            // Role is fetched only while empty, because shouldConnect and the publisher flag below
            // depend on it.
            if (role.isEmpty()) {
                JSONObject account = auth.request("/api/v1/auth/me", null, true);
                role = account.getString("role");
            }
            ApiClient apiClient = auth;
            String idToken = apiClient.getIdToken(false);
            IO.Options options = new IO.Options();
            options.reconnection = true;
            options.timeout = 20000L;
            options.transports = new String[]{"websocket"};
            options.reconnection = false;
            options.forceNew = true;
            options.timeout = 12000L;
            HashMap authMap = new HashMap();
            authMap.put("token", idToken);
            if ("DRIVER".equals(role) && isSharing()) {
                authMap.put("publisherHandover", "replace-own");
            }
            options.auth = authMap;
            options.extraHeaders = Collections.singletonMap("Origin", Collections.singletonList("https://app.example"));
            // The engine sends through ApiClient's OkHttpClient, whose interceptor can point
            // backend.example elsewhere.
            options.callFactory = apiClient.httpClient;
            options.webSocketFactory = apiClient.httpClient;
            Socket createdSocket = IO.socket(URI.create("https://backend.example"), options);
            // The socket is stored and the generation raised before any listener is attached, so
            // each listener holds the new generation.
            socket = createdSocket;
            int generation = socketGeneration + 1;
            socketGeneration = generation;
            createdSocket.on("connect", new TrackingCallback(this, generation, 0));
            createdSocket.on("disconnect", new TrackingCallback(this, generation, 1));
            createdSocket.on("connect_error", new TrackingCallback(this, generation, 2));
            createdSocket.on("tracking:reauth", new TrackingCallback(this, generation, 3));
            createdSocket.on("tracking:revoked", new TrackingCallback(this, generation, 4));
            createdSocket.on("student:stopped", new TrackingCallback(this, generation, 5));
            for (String event : new String[]{"tracking:direction", "tracking:routes", "gps", "admin:locations", "tracking:vehicle", "tracking:unavailable"}) {
                createdSocket.on(event, new AdminLocationListener(this, generation, event));
            }
            createdSocket.connect();
        } catch (Exception e) {
            socket = null;
            if (!"Connection unavailable. Retrying…".equals(statusText)) {
                setStatus("Connection unavailable. Retrying…");
            }
            scheduleReconnect();
        }
    }

    public final void scheduleReconnect() {
        if (!shouldConnect()) return;
        if (retryFuture != null && !retryFuture.isDone()) return;
        int exponent = Math.min(reconnectAttempts++, 5);
        long baseDelay = "DRIVER".equals(mode) ? 5000L : 30000L;
        // Same backoff as resumeSharing, then jittered by 0.8 to 1.2; e.g. a student on attempt 2
        // gets 4000 ms, scaled into 3200 to 4800 ms.
        long delay = Math.min(baseDelay, 1000L << exponent);
        delay = (long) (delay * (0.8 + Math.random() * 0.4));
        retryFuture = executor.schedule(new TrackingActionTask(this, 7), delay, TimeUnit.MILLISECONDS);
    }

    public final JSONObject buildStatus() {
        String uid = auth.getUid();
        String role = this.role;
        String mode = this.mode;
        String requestId = this.requestId;
        boolean publishing = isSharing();
        boolean connected = socket != null && socket.connected();
        String status = statusText;
        // pushEnabled is true only when the stored flag is "true" and was recorded for the current
        // uid.
        Object notificationsEnabled = "true".equals(prefs.getString("pushEnabled")) && auth.getUid().equals(prefs.getString("pushUid"));
        ApiClient apiClient = auth;
        // && binds tighter than ||: ready with a pending Google token, or with an emailOtp session
        // and a signed-in uid.
        boolean emailOtpReady = apiClient.pendingGoogleIdToken != null || "emailOtp".equals(apiClient.store.getString("authKind")) && !apiClient.getUid().isEmpty();
        Object[] fields = new Object[26];
        fields[0] = "uid";
        fields[1] = uid;
        fields[2] = "role";
        fields[3] = role;
        fields[4] = "mode";
        fields[5] = mode;
        fields[6] = "requestId";
        fields[7] = requestId;
        fields[8] = "publishing";
        fields[9] = publishing;
        fields[10] = "connected";
        fields[11] = connected;
        fields[12] = "status";
        fields[13] = status;
        fields[14] = "emailOtpSupported";
        fields[15] = Boolean.TRUE;
        fields[16] = "emailOtpSessionSupported";
        fields[17] = Boolean.TRUE;
        fields[18] = "upiAppLauncherSupported";
        fields[19] = Boolean.TRUE;
        fields[20] = "pushSupported";
        fields[21] = Boolean.TRUE;
        fields[22] = "pushEnabled";
        fields[23] = notificationsEnabled;
        fields[24] = "credentialReady";
        fields[25] = emailOtpReady;
        return ApiClient.json(fields);
    }

    public final void setStatus(String text) {
        statusText = text;
        TrackingService activeService = service;
        // The notification is updated on the main thread only while a service is set; the UI then
        // gets the full status snapshot.
        if (activeService != null) {
            mainHandler.post(new UiTask(activeService, text, 20));
        }
        emitToUi("tracking:state", buildStatus());
    }

    public final void emitToUi(String event, JSONObject payload) {
        MainActivity currentUI = activity;
        // Events are dropped, not queued, while no activity is set or it is not visible.
        if (currentUI == null || !visible) return;
        mainHandler.post(new PendingAction(this, currentUI, event, payload));
    }

    public final CompletableFuture submitTask(Callable task) {
        CompletableFuture future = new CompletableFuture();
        UiTask executed = new UiTask(future, task, 21);
        executor.execute(executed);
        return future;
    }
}
