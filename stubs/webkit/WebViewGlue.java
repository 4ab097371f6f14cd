/*
 * Stand-in for the WebView APK's support-library glue (the Chromium renderer host), which
 * Robolectric doesn't have. Its provider factory reports the web-message features, keeps the
 * listeners that a WebView registers, and lets a caller post a page's message to them as the
 * renderer would: deliver() calls each listener registered for the message's origin and returns
 * the replies posted back through the reply proxy.
 */
package webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class WebViewGlue {
    static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    // Per WebView: listener name -> {allowed origins, listener handler}
    static final Map<WebView, Map<String, Object[]>> LISTENERS = new WeakHashMap<>();

    public static WebViewProviderFactoryBoundaryInterface providerFactory() {
        return (WebViewProviderFactoryBoundaryInterface) Proxy.newProxyInstance(WebViewGlue.class.getClassLoader(),
                new Class<?>[]{WebViewProviderFactoryBoundaryInterface.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSupportedFeatures":
                            return FEATURES.clone();
                        case "createWebView":
                            return provider((WebView) args[0]);
                        default:
                            return null;
                    }
                });
    }

    static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            synchronized (LISTENERS) {
                Map<String, Object[]> listeners = LISTENERS.computeIfAbsent(view, v -> new java.util.LinkedHashMap<>());
                if (method.getName().equals("addWebMessageListener")) {
                    listeners.put((String) args[0], new Object[]{Arrays.asList((String[]) args[1]), args[2]});
                } else if (method.getName().equals("removeWebMessageListener")) {
                    listeners.remove((String) args[0]);
                }
            }
            return null;
        };
    }

    // Posts a string message from a page at origin, as one sender (one reply proxy per call).
    public static List<String> deliver(WebView view, String origin, boolean mainFrame, String data) {
        List<String> replies = new ArrayList<>();
        Object[] peer = new Object[1];
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return data;
                case "getPorts":
                    return new InvocationHandler[0];
                case "getMessagePayload":
                    return (InvocationHandler) (p, m, a) -> m.getName().equals("getType") ? (Object) 0
                            : m.getName().equals("getAsString") ? data : null;
                default:
                    return FEATURES.clone();
            }
        };
        InvocationHandler reply = (proxy, method, args) -> {
            if (method.getName().equals("postMessage")) {
                synchronized (replies) {
                    replies.add((String) args[0]);
                }
            } else if (method.getName().equals("getOrCreatePeer")) {
                if (peer[0] == null) {
                    peer[0] = ((Callable<?>) args[0]).call();
                }
                return peer[0];
            }
            return null;
        };
        List<Object[]> targets;
        synchronized (LISTENERS) {
            targets = new ArrayList<>(LISTENERS.getOrDefault(view, Map.of()).values());
        }
        for (Object[] target : targets) {
            if (((List<?>) target[0]).contains(origin)) {
                BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, (InvocationHandler) target[1])
                        .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
            }
        }
        return replies;
    }
}
