/*
 * The UPI payment apps installed on the device, and the cast of WebView boundary objects.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.lang.reflect.InvocationHandler;
import java.util.LinkedHashMap;
import java.util.Map;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpiAppRegistry {
    // Package name to label of every app that handles a upi://pay link.
    public static Map<String, String> installed(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
        Map<String, String> apps = new LinkedHashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            apps.put(info.activityInfo.packageName, String.valueOf(info.loadLabel(pm)));
        }
        return apps;
    }

    public static JSONArray listUpiApps(Activity activity) throws JSONException {
        JSONArray apps = new JSONArray();
        for (Map.Entry<String, String> app : installed(activity).entrySet()) {
            apps.put(new JSONObject().put("id", app.getKey()).put("name", app.getValue()));
        }
        return apps;
    }

    public static Object castBoundary(Class<?> type, Object handler) {
        return handler == null ? null : BoundaryInterfaceReflectionUtil.castToSuppLibClass(type, (InvocationHandler) handler);
    }
}
