/*
 * A multi-role handler whose kind and untyped owner decide what each interface method does. It
 * forwards provider-factory calls, sends a parcel request to a remote service, routes fragment
 * results, flushes socket writes, keeps a stack of scopes, wires a runtime provider graph and
 * receives JavaScript messages from a WebView. Each method casts owner to the type it needs, so
 * calling a method whose cast does not fit throws ClassCastException. In onPostMessage, a string
 * message from the main frame of an allowed origin is parsed as JSON with id, type and optional
 * data, mapped to an action, and answered through a BridgeHost reply callback on the activity.
 */
package app.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.util.Log;
import android.webkit.WebView;

import fragments.Fragment;
import fragments.FragmentManager;

import app.payload.MessagePayload;
import app.tracking.ApiClient;
import app.tracking.PendingAction;
import app.tracking.ResultDispatcher;
import app.tracking.SessionVerifyTask;
import app.tracking.SignInCallback;
import app.tracking.TokenExchangeTask;
import app.tracking.TrackingActionTask;
import app.tracking.TrackingController;
import app.tracking.TrackingStateRunnable;
import app.tracking.TrackingTask;

import callbacks.IdTokenCallback;

import io.socket.thread.EventThread;

import in.hussique.autotrack.MainActivity;

import util.FeatureFlags;

import util.UpiAppRegistry;

import calls.BinderCall;
import engine.WriteTask;
import factories.PairFactory;
import factories.SchedulerFactory;
import factories.TripleFactory;
import inject.CachedProvider;
import inject.ProviderFactory;
import modules.KeyedFactory;
import io.socket.parser.Packet;
import ports.MessagePortAdapter;
import providers.ValueProvider;
import remote.ApiHandle;
import remote.ParcelHelper;
import remote.ResultBinder;
import remote.ServiceClient;
import remote.ServiceProxy;
import requests.ServiceRequest;
import results.ResultCallback;
import results.ResultPayload;
import runtime.ExecutorFactory;
import runtime.RuntimeComponent;
import io.socket.engineio.client.Socket;
import socket.SocketManager;
import com.google.android.gms.tasks.TaskCompletionSource;
import tasks.PushToken;
import tasks.ResultListener;
import upload.UploaderFactory;
import values.ConstantFactory;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONObject;

import scheduling.InitializerFactory;

public final class WebMessageHandler implements WebMessageListenerBoundaryInterface, BinderCall, WebViewFactory, ResultCallback, ProviderFactory, ResultListener {
    /**
     * Its class depends on the role: a provider factory, FragmentManager, SocketManager,
     * CountDownLatch, ServiceRequest, scope ArrayDeque, Context, Context provider or
     * IdTokenCallback.
     */
    public Object owner;
    // Selects which role this instance plays for the shared methods
    public final int kind;

    @Override
    public String[] supportedFeatures() {
        // Passes through the feature names reported by the provider factory held as owner.
        return ((WebViewProviderFactoryBoundaryInterface) owner).getSupportedFeatures();
    }

    @Override
    public final void accept(Object source, Object accepted) {
        // Sends the ServiceRequest held in owner to the remote service as transaction code 1, with
        // a ResultBinder built around the completion source.
        ServiceClient serviceClient = (ServiceClient) source;
        TaskCompletionSource completionSource = (TaskCompletionSource) accepted;
        ResultBinder binder = new ResultBinder(completionSource, 1);
        ServiceProxy proxy = serviceClient.getService();
        ServiceRequest request = (ServiceRequest) owner;
        Parcel parcel = proxy.obtainParcel();
        // The binder is written before the request, and the receiving side must read the parcel in
        // that same order.
        parcel.writeStrongBinder(binder);
        ParcelHelper.writeParcelable(parcel, request);
        proxy.transact(parcel, 1);
    }

    @Override
    public final void onFragmentResult(final Object result) {
        ResultPayload payload = (ResultPayload) result;
        FragmentManager fm = (FragmentManager) owner;
        // Results are paired with launches first in, first out: the oldest launch record is taken,
        // whichever fragment started it.
        FragmentManager.LaunchedFragmentInfo requestKey = fm.mLaunchedFragments.pollFirst();
        // pollFirst gives null on an empty queue, so a result with no recorded launch is logged
        // and dropped.
        if (requestKey == null) {
            Log.w("FragmentManager", "No Activities were started for result for " + this);
            return;
        }
        String who = requestKey.mWho;
        int requestCode = requestKey.mRequestCode;
        Fragment targetFragment = fm.mFragmentStore.findFragmentByWho(who);
        // The launching fragment may no longer be in the store; its result is then logged and
        // dropped.
        if (targetFragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who);
            return;
        }
        targetFragment.onActivityResult(requestCode, payload.resultCode, payload.data);
    }

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webview) {
        // Asks the provider factory in owner for the WebView's delegate and casts it to the
        // boundary interface through UpiAppRegistry.castBoundary.
        return (WebViewProviderBoundaryInterface) UpiAppRegistry.castBoundary(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.owner).createWebView(webview));
    }

    /**
     * Queues each String item as a text write (mode 0) and each byte[] as a binary write (mode 1)
     * on the Socket.IO EventThread, skipping any other item type. It then clears the encoding flag and starts
     * the next buffered packet.
     */
    public final void handleMessages(Object[] message) {
        SocketManager manager = (SocketManager) owner;
        for (Object item : message) {
            if (item instanceof String) {
                Socket engineSocket = manager.engine;
                String text = (String) item;
                EventThread.exec(new WriteTask(engineSocket, text, 0));
            } else if (item instanceof byte[]) {
                Socket engineSocket = manager.engine;
                byte[] bytes = (byte[]) item;
                EventThread.exec(new WriteTask(engineSocket, bytes, 1));
            }
        }
        manager.encoding = false;
        ArrayList buffer = manager.packetBuffer;
        if (!buffer.isEmpty() && !manager.encoding) {
            // Takes the oldest buffered packet, one per call, so packets go out in the order they
            // were buffered.
            manager.packet((Packet) manager.packetBuffer.remove(0));
        }
    }

    @Override
    public final void onResult(final PushToken pushToken) {
        ((CountDownLatch) owner).countDown();
    }

    public WebMessageHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public WebMessageHandler(ApiHandle unused, ServiceRequest request) {
        // Fixes kind at 3 and keeps the request as owner, which accept later sends.
        this.kind = 3;
        this.owner = request;
    }

    public WebMessageHandler(int kind) {
        this.kind = kind;
        // Every kind except 7 starts with an empty ArrayDeque, initial capacity 16, as its scope
        // stack; kind 7 leaves owner null.
        switch (kind) {
            case 7:
                return;
            default:
                this.owner = new ArrayDeque<>(16);
                return;
        }
    }

    /**
     * Throws only when the top scope differs from scope and is one of the markers -1 or -2. Any
     * other mismatch passes, including the 0 read from an empty stack. For example, expecting 5
     * with -1 on top throws "... but found -1", while 7 on top returns quietly.
     */
    public void expectScope(long scope) throws IOException {
        long currentScope = peekScope();
        if (currentScope != scope) {
            if (currentScope != -1L) {
                if (currentScope != -2L) {
                    return;
                }
                currentScope = -2L;
            }
            throw new IOException(
                    "expected non-string scope or scope " + scope + " but found " + currentScope);
        }
    }

    public void verifyComplete() throws IOException {
        // The stack must be fully popped; otherwise the IOException reports its depth and top
        // scope.
        if (!((ArrayDeque) owner).isEmpty()) {
            throw new IOException(
                    "data item not completed, stackSize: " + ((ArrayDeque) owner).size() + " scope: " + peekScope());
        }
    }

    public long peekScope() {
        // Reads the head without removing it; an empty stack reads as 0, the same as a pushed 0L.
        return (!((ArrayDeque) owner).isEmpty()) ? (Long) ((ArrayDeque) owner).peek() : 0L;
    }


    /**
     * Builds a RuntimeComponent from the Context in owner. The same provider objects are handed to
     * the scheduler, uploader and initializer factories.
     */
    public RuntimeComponent buildComponent() {
        Context context = (Context) this.owner;
        if (context != null) {
            RuntimeComponent component = new RuntimeComponent();
            component.executorProvider = CachedProvider.of(ExecutorFactory.INSTANCE);
            // A kind 8 handler serves as the context provider, because get on kind 8 returns owner
            // unchanged.
            WebMessageHandler contextProvider = new WebMessageHandler(8, context);
            component.contextProvider = contextProvider;
            KeyedFactory keyedFactory = new KeyedFactory(7, contextProvider);
            component.registryProvider = CachedProvider.of(new PairFactory(contextProvider, keyedFactory, 7));
            WebMessageHandler componentContext = component.contextProvider;
            component.clockProvider = new KeyedFactory(10, componentContext);
            // A kind 10 handler takes the default branch of get and returns the package name of
            // the Context from the context provider.
            ValueProvider packageNameProvider = CachedProvider.of(new WebMessageHandler(10, componentContext));
            KeyedFactory clockProvider = component.clockProvider;
            ValueProvider storeProvider = CachedProvider.of(new PairFactory(clockProvider, packageNameProvider, 11));
            component.storeProvider = storeProvider;
            ConstantFactory constantFactory = new ConstantFactory(14);
            WebMessageHandler sharedContext = component.contextProvider;
            // The scheduler provider combines the context, the store and a constant; the same
            // store provider also fills every guard and metrics slot below.
            TripleFactory schedulerProvider = new TripleFactory(sharedContext, storeProvider, constantFactory, 11);
            ValueProvider executorProvider = component.executorProvider;
            ValueProvider registryProvider = component.registryProvider;
            SchedulerFactory schedulerFactory = new SchedulerFactory(0);
            schedulerFactory.executor = executorProvider;
            schedulerFactory.registry = registryProvider;
            schedulerFactory.scheduler = schedulerProvider;
            schedulerFactory.store = storeProvider;
            schedulerFactory.guard = storeProvider;
            UploaderFactory uploaderFactory = new UploaderFactory();
            uploaderFactory.context = sharedContext;
            uploaderFactory.registry = registryProvider;
            uploaderFactory.store = storeProvider;
            uploaderFactory.scheduler = schedulerProvider;
            uploaderFactory.executor = executorProvider;
            uploaderFactory.guard = storeProvider;
            uploaderFactory.metricsStore = storeProvider;
            InitializerFactory initializerFactory = new InitializerFactory();
            initializerFactory.executor = executorProvider;
            initializerFactory.store = storeProvider;
            initializerFactory.scheduler = schedulerProvider;
            initializerFactory.guard = storeProvider;
            // The runtime provider joins the three factories, so anything it produces is built
            // from the shared executor, registry, scheduler and store providers.
            component.runtimeProvider = CachedProvider.of(new TripleFactory(schedulerFactory, uploaderFactory, initializerFactory, 8));
            return component;
        } else {
            // A null owner fails at once, with the canonical name of Context in the message.
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
    }

    @Override
    public final Object get() {
        // Kind 8 returns owner itself. Every other kind treats owner as a provider of a Context
        // and returns its package name, turning a null name into NullPointerException.
        switch(kind) {
            case 8:
                return this.owner;
            default:
                String packageName = ((Context) ((ValueProvider) owner).get()).getPackageName();
                if (packageName != null) {
                    return packageName;
                } else {
                    throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
                }
        }
    }

    @Override
    public final StaticsBoundaryInterface getStatics() {
        // Passes the provider factory's statics object through the same boundary cast as
        // createWebView.
        return (StaticsBoundaryInterface) UpiAppRegistry.castBoundary(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.owner).getStatics());
    }

    @Override
    public String[] getSupportedFeatures() {
        // Reports these two feature names whatever owner holds.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public final void onPostMessage(WebView view, InvocationHandler messagePayloadBoundary, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxyHandler) {
        // Wraps the raw message handler so its ports and payload can be read through the boundary
        // interface.
        WebMessageBoundaryInterface message = (WebMessageBoundaryInterface) UpiAppRegistry.castBoundary(WebMessageBoundaryInterface.class, messagePayloadBoundary);
        InvocationHandler[] boundaryInterfaces = message.getPorts();
        MessagePortAdapter[] messagePorts = new MessagePortAdapter[boundaryInterfaces.length];
        // Each incoming port gets its own adapter bound to that port's boundary, in the same index
        // order.
        for (int i = 0; i < boundaryInterfaces.length; i++) {
            InvocationHandler portClassBoundary = boundaryInterfaces[i];
            MessagePortAdapter port = new MessagePortAdapter(3, false);
            port.portBoundary = (WebMessagePortBoundaryInterface) UpiAppRegistry.castBoundary(WebMessagePortBoundaryInterface.class, portClassBoundary);
            messagePorts[i] = port;
        }
        MessagePayload messagePayload;
        // With EmitTask.FEATURE enabled the typed payload is read: type 0 gives a String payload,
        // type 1 a byte-array payload, and any other type leaves it null so the message is
        // ignored. Otherwise the plain getData string is used.
        if (EmitTask.FEATURE.isEnabled()) {
            WebMessagePayloadBoundaryInterface payloadBoundary = (WebMessagePayloadBoundaryInterface) UpiAppRegistry.castBoundary(WebMessagePayloadBoundaryInterface.class, message.getMessagePayload());
            int type = payloadBoundary.getType();
            messagePayload = null;

            if (type != 0) {
                if (type == 1) {
                    messagePayload = new MessagePayload(payloadBoundary.getAsArrayBuffer());
                }
            } else {
                messagePayload = new MessagePayload(payloadBoundary.getAsString());
            }
        } else {
            String stringData = message.getData();
            messagePayload = new MessagePayload(stringData);
        }
        if (messagePayload != null) {
            JsReplyProxyBoundaryInterface replyProxy = (JsReplyProxyBoundaryInterface) UpiAppRegistry.castBoundary(JsReplyProxyBoundaryInterface.class, replyProxyHandler);
            // The reply proxy's peer is made on first request by WebCallable kind 0, which wraps
            // the proxy in a BridgeHost that serves as the reply callback.
            BridgeHost replyCallback = (BridgeHost) replyProxy.getOrCreatePeer(new WebCallable(0, replyProxy));
            // owner must be an IdTokenCallback whose host is the MainActivity.
            MainActivity activity = (MainActivity)((IdTokenCallback)owner).host;
            // Only main-frame messages from origins that FeatureFlags allows go on; all others end
            // here without a reply.
            boolean allowed = isMainFrame && FeatureFlags.isAllowedOrigin(sourceOrigin.toString());
            // The payload must be a string of at most 16384 characters; a binary payload makes
            // getString throw here, outside the try below.
            if (allowed && messagePayload.getString() != null && messagePayload.getString().length() <= 16384) {
                // The callback is stored on the activity before parsing, so it is replaced even
                // when the JSON later turns out invalid.
                activity.messageTarget = replyCallback;
                String messageText = messagePayload.getString();
                // Set once the message parses, so a step that fails afterwards still answers it.
                String requestId = "";
                try {
                    // messageText is the raw message from the web page
                    JSONObject messageObj = new JSONObject(messageText);
                    // optString gives an empty string for a missing id or type, so a message
                    // without an id is dropped below, and a missing type falls to the
                    // unsupported-action reply.
                    requestId = messageObj.optString("id");
                    String type = messageObj.optString("type");
                    // An id that is empty or longer than 80 characters gets no reply at all.
                    if (requestId.length() <= 80) {
                        if (!requestId.isEmpty()) {
                            JSONObject data = messageObj.optJSONObject("data");
                            // Absent or non-object data becomes an empty object, so the opt
                            // lookups below return their defaults instead of failing.
                            if (data == null) {
                                data = new JSONObject();
                            }

                            /*
                             * payments:listUpiApps
                             * payments:launchUpiApp
                             * ready
                             * auth:getCredential
                             * auth:emailLogin
                             * auth:login
                             * auth:logout
                             * push:enable
                             * tracking:init
                             * permissions:tracking
                             * tracking:startDriver
                             * tracking:startStudent
                             * tracking:stopDriver
                             * tracking:stopStudent
                             * tracking:admin
                             * tracking:closeView
                             * tracking:reconnect
                             */

                            int action;
                            // Unknown types map to -1; the numbers don't follow the listed order,
                            // since tracking:init is 9 and permissions:tracking is 8.
                            switch (type) {
                                case "payments:listUpiApps" -> action = 0;
                                case "payments:launchUpiApp" -> action = 1;
                                case "ready" -> action = 2;
                                case "auth:getCredential" -> action = 3;
                                case "auth:emailLogin" -> action = 4;
                                case "auth:login" -> action = 5;
                                case "auth:logout" -> action = 6;
                                case "push:enable" -> action = 7;
                                case "tracking:init" -> action = 9;
                                case "permissions:tracking" -> action = 8;
                                case "tracking:startDriver" -> action = 10;
                                case "tracking:startStudent" -> action = 11;
                                case "tracking:stopDriver" -> action = 12;
                                case "tracking:stopStudent" -> action = 13;
                                case "tracking:admin" -> action = 14;
                                case "tracking:closeView" -> action = 15;
                                case "tracking:reconnect" -> action = 16;
                                default -> action = -1;
                            }

                            // DRIVER is used both for starting as a driver and for
                            // tracking:stopDriver.
                            String driverRole = "DRIVER";
                            switch (action) {
                                // Replies with the installed UPI apps under the key apps.
                                case 0 -> activity.replyOnUiThread(replyCallback, requestId, new JSONObject().put("apps", UpiAppRegistry.listUpiApps(activity)), null);
                                case 1 -> {
                                    // getString throws when id is absent, and the catch below then
                                    // answers with that error.
                                    String appId = data.getString("id");
                                    // The launch is posted to the UI thread, carrying the reply
                                    // callback and request id so PendingAction can answer.
                                    activity.runOnUiThread(new PendingAction(replyCallback, activity, appId, requestId));
                                }
                                case 2 -> activity.replyOnUiThread(replyCallback, requestId, activity.services.buildStatus(), null);
                                case 3 -> {
                                    TrackingController controller = activity.services;
                                    // Runs the pending sign-in lookup (WebCallable kind 1) through
                                    // the controller and replies when the returned future
                                    // completes.
                                    controller.submitTask(new WebCallable(1, activity))
                                            .whenComplete(new ResultDispatcher(activity, replyCallback, requestId, 1));
                                }
                                case 4 -> {
                                    TrackingController controller = activity.services;
                                    String customToken = data.optString("customToken");
                                    // The session version is captured when the task is submitted
                                    // and passed with the custom token.
                                    int sessionVersion = controller.auth.sessionVersion;
                                    controller.submitTask(new TokenExchangeTask(controller, customToken, sessionVersion, 1))
                                            .whenComplete(new ResultDispatcher(activity, replyCallback, requestId, 2));
                                }
                                case 5 -> activity.requestCredential(replyCallback, requestId);
                                case 6 -> {
                                    // The activity's cancellation signal, if set, is cancelled
                                    // before the controller shuts down, and ok: true is sent
                                    // without waiting for anything.
                                    CancellationSignal cancellationSignal = activity.cancellationSignal;
                                    if (cancellationSignal != null) {
                                        cancellationSignal.cancel();
                                    }
                                    TrackingController controller = activity.services;
                                    controller.shutdown();
                                    activity.replyOnUiThread(replyCallback, requestId, ApiClient.json("ok", Boolean.TRUE), null);
                                }
                                case 7 -> {
                                    boolean silent = data.optBoolean("silent");
                                    // With silent set on API 33 or later and POST_NOTIFICATIONS
                                    // not granted (checkSelfPermission returns 0 only when
                                    // granted), the call fails at once. Otherwise the account
                                    // request runs with the uid from data.
                                    if (silent && Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                                        activity.replyOnUiThread(replyCallback, requestId, null, new IllegalStateException("Notifications are blocked in Android settings"));
                                    } else {
                                        String expectedUid = data.optString("uid");
                                        activity.runAccountRequest(replyCallback, requestId, expectedUid);
                                    }
                                }
                                case 8 -> {
                                    // Only one permission flow runs at a time; a stored pending or
                                    // notification callback makes a new request fail.
                                    if (activity.pendingCallback != null || activity.notificationCallback != null) {
                                        activity.replyOnUiThread(replyCallback, requestId, null, new IllegalStateException("Finish the current permission request first"));
                                    } else {
                                        // The callback and id are stored before asking, so the
                                        // permission result can answer later. Location is asked
                                        // first (code 414), then notifications on API 33 or later
                                        // (code 412); if both are already granted, the request
                                        // finishes at once.
                                        activity.pendingCallback = replyCallback;
                                        activity.pendingCallbackId = requestId;
                                        if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
                                            activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 414);
                                        } else if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                                            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 412);
                                        } else {
                                            activity.finishPendingRequest(null);
                                        }
                                    }
                                }
                                case 9 -> {
                                    TrackingController controller = activity.services;
                                    String uid = data.optString("uid");
                                    // compact is false when absent.
                                    boolean compactParam = data.optBoolean("compact", false);
                                    controller.submitTask(new SessionVerifyTask(controller, uid, compactParam))
                                            .whenComplete(new ResultDispatcher(activity, replyCallback, requestId, 3));
                                }
                                case 10, 11 -> {
                                    // Both start actions need fine location, and on API 33 or
                                    // later notification permission, already granted; this branch
                                    // asks for neither.
                                    if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
                                        activity.replyOnUiThread(replyCallback, requestId, null, new IllegalStateException("Enable precise location before sharing"));
                                    } else if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                                        activity.replyOnUiThread(replyCallback, requestId, null, new IllegalStateException("Allow notifications to see and stop background location"));
                                    } else {
                                        TrackingController controller = activity.services;
                                        // The role comes from the type suffix:
                                        // tracking:startDriver gives DRIVER and
                                        // tracking:startStudent gives STUDENT.
                                        String role = type.endsWith("Driver") ? driverRole : "STUDENT";
                                        // data.requestId is passed to the task and is separate
                                        // from the message id used for the reply.
                                        String hostRequestId = data.optString("requestId");
                                        controller.submitTask(new TrackingTask(controller, role, hostRequestId, 0))
                                                .whenComplete(new SignInCallback(replyCallback, activity, requestId, type));
                                    }
                                }
                                case 12 -> {
                                    TrackingController controller = activity.services;
                                    // tracking:stopDriver passes DRIVER to switchMode and replies
                                    // when that future completes.
                                    controller.switchMode(driverRole)
                                            .whenComplete(new ResultDispatcher(activity, replyCallback, requestId, 4));
                                }
                                case 13 -> {
                                    TrackingController controller = activity.services;
                                    controller.switchMode("STUDENT")
                                            .whenComplete(new ResultDispatcher(activity, replyCallback, requestId, 5));
                                }
                                case 14 -> {
                                    TrackingController controller = activity.services;
                                    boolean admin = data.optBoolean("enabled");
                                    // The admin change is queued on the controller's executor, and
                                    // ok is replied without waiting for it to run.
                                    controller.executor.execute(new TrackingStateRunnable(controller, admin, 0));
                                    activity.replyOnUiThread(replyCallback, requestId, ApiClient.json("ok", Boolean.TRUE), null);
                                }
                                case 15 -> {
                                    TrackingController controller = activity.services;
                                    // The task is queued on the executor, and ok is replied
                                    // without waiting for it.
                                    controller.executor.execute(new TrackingActionTask(controller, 4));
                                    activity.replyOnUiThread(replyCallback, requestId, ApiClient.json("ok", Boolean.TRUE), null);
                                }
                                case 16 -> {
                                    TrackingController controller = activity.services;
                                    // Reconnect re-verifies using the uid and compact flag the
                                    // controller already holds, not values from data.
                                    String uid = controller.auth.getUid();
                                    boolean compact = controller.compactView;
                                    controller.submitTask(new SessionVerifyTask(controller, uid, compact))
                                            .whenComplete(new ResultDispatcher(activity, replyCallback, requestId, 6));
                                }
                                // Any type that maps to -1 gets this error reply with its id.
                                default -> activity.replyOnUiThread(replyCallback, requestId, null, new IllegalArgumentException("Unsupported native action"));
                            }
                            // Each handled action returns here; the catch answers a dispatch
                            // error with its id, while malformed JSON has no id to answer.
                            return;
                        }
                    }
                } catch (Exception failure) {
                    if (!requestId.isEmpty() && requestId.length() <= 80) {
                        activity.replyOnUiThread(replyCallback, requestId, null, failure);
                    }
                }

            }
        }
    }
}
