/*
 * The README's start command: runs the backend stand-in, points the app at it, creates the
 * Application and the main Activity under Robolectric, prints what the Activity shows and the
 * reply to the page's "ready" message.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.ctl.CtlSupport;

import backend.BackendStandIn;

import in.hussique.autotrack.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webkit.WebViewGlue;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        MainActivity activity = null;
        try {
            System.setProperty("autotrack.backend", backend.baseUrl());
            CtlSupport.installCredentialService(backend);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Backend stand-in: " + backend.baseUrl());
            System.out.println("Activity: " + activity.getClass().getName());
            System.out.println("WebView: " + shadowOf(activity.webView).getLastLoadedUrl());
            show(activity.getWindow().getDecorView(), "");
            List<String> replies = WebViewGlue.deliver(activity.webView, "https://app.example", true,
                    "{\"id\":\"1\",\"type\":\"ready\"}");
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Reply to ready: " + replies);
            assertTrue(replies.size() == 1 && replies.get(0).contains("\"id\":\"1\""));
        } finally {
            if (activity != null) CtlSupport.stop(activity.services);
            backend.close();
        }
    }

    static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof WebView || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
