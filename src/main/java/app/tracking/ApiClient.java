/*
 * Talks to the app backend and to Google's token service, and keeps the Firebase sign-in session
 * in a SessionStore. request() checks the path, attaches a bearer token from getIdToken(), sends
 * through execute() and unwraps the success/data envelope; getIdToken() refreshes through
 * getApiKey() and execute() and writes the new tokens back. sessionVersion is a generation counter
 * shared with takePendingSignIn and with other classes: each reads it before slow work and rejects
 * the result if clearSession() bumped it meanwhile. The SHA-1 signing-certificate hash computed at
 * construction goes with every googleapis.com request and must be non-empty for getApiKey() to
 * succeed.
 */
package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import storage.SessionStore;

/**
 * Minimal Android Firebase Auth REST client for the shipped app.
 */
public final class ApiClient {
    public static final MediaType JSON_MEDIA_TYPE =
        MediaType.get("application/json; charset=utf-8");

    public final SessionStore store;
    public final String certHash;
    /**
     * Generation counter bumped by clearSession(); callers copy it before network work and compare
     * afterwards to drop results that belong to a cleared session.
     */
    public volatile int sessionVersion;
    /** Also the socket's call and websocket factory (TrackingController.connectSocket). */
    public final OkHttpClient httpClient;
    /**
     * Google ID token waiting to be handed out once by takePendingSignIn(), which reads and nulls
     * it together; clearSession() also nulls it.
     */
    public volatile String pendingGoogleIdToken;

    @SuppressWarnings("deprecation")
    public ApiClient(SessionStore s, Context c) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Three durations, 12, 18 and 25 seconds, are set on the builder; the client below is
        // built from it, so any setting must be made before that point.
        builder.connectTimeout(12L, unit);
        builder.readTimeout(18L, unit);
        builder.callTimeout(25L, unit);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        // The autotrack.backend setting points the fixed hosts at another base URL.
        String backend = System.getProperty("autotrack.backend");
        if (backend != null && !backend.isEmpty()) builder.addInterceptor(new BackendRedirect(backend));
        httpClient = builder.build();
        store = s;
        String sha = "";
        try {
            Signature[] signatures;
            // Android P and later expose signers through SigningInfo; older releases only have the
            // deprecated signatures array, hence the suppression on the constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo info = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo;
                signatures = info.getApkContentsSigners();
            } else {
                signatures = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures;
            }
            // Only the first signer is hashed. Each digest byte is masked to 0..255 and printed as
            // two upper-case hex digits, so a byte of -1 becomes FF and the 20-byte SHA-1 yields
            // 40 characters with no separators.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02X", b & 255));
            sha = out.toString();
        } catch (Exception ignored) {
            // A missing package digest makes Firebase Auth fail closed with a sanitized setup error.
        }
        // Left empty when any step above fails; getApiKey() then refuses to return a key, so
        // sign-in stops instead of running without the certificate header.
        certHash = sha;
    }

    /**
     * Builds a JSONObject from alternating keys and values, e.g. json("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. An odd argument count or a non-String key surfaces as
     * IllegalArgumentException wrapping the original error.
     */
    public static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /**
     * AuthException is never retryable; HTTP 408, 429 and any status of 500 or more are, other
     * HTTP statuses are not, any other IOException is, and every other exception is not. The
     * AuthException test comes first so it wins even if that type extends one of the later ones.
     */
    public static boolean isRetryable(Exception error) {
        if (error instanceof AuthException) return false;
        if (error instanceof HttpStatusException) {
            int status = ((HttpStatusException) error).statusCode;
            return status == 408 || status == 429 || status >= 500;
        }
        return error instanceof IOException;
    }

    public final JSONObject request(String path, JSONObject body, boolean auth) throws IOException, JSONException {
        // Rejects anything outside the /api/v1/ prefix or containing .., so a path like
        // /api/v1/../admin never reaches the backend host.
        if (!path.startsWith("/api/v1/") || path.contains("..")) throw new IOException("Invalid API path");
        Request.Builder builder = new Request.Builder();
        builder.url("https://backend.example" + path);
        builder.header("Cache-Control", "no-store");
        if (auth) builder.header("Authorization", "Bearer " + getIdToken(false));
        // A null body selects GET; any other body, even an empty object, is sent as a JSON POST.
        if (body == null) {
            builder.method("GET", null);
        } else {
            builder.method("POST", okhttp3.RequestBody.create(body.toString(), JSON_MEDIA_TYPE));
        }
        JSONObject payload;
        try {
            payload = execute(builder.build());
        } catch (HttpStatusException ex) {
            // Only an authenticated call that got 401 is repeated, once, with a forced token
            // refresh; a second 401 or any other failure propagates.
            if (!auth || ex.statusCode != 401) throw ex;
            builder.header("Authorization", "Bearer " + getIdToken(true));
            payload = execute(builder.build());
        }
        // The backend wraps results as {success, data}; a missing or false success flag is an
        // error, and a missing data member makes this return null.
        if (!payload.optBoolean("success")) throw new IOException("Request could not be completed");
        return payload.optJSONObject("data");
    }

    public final String getApiKey() throws IOException, JSONException {
        // A key fetched earlier is cached under nativeApiKey, so the config endpoint is hit only
        // until a key has been stored.
        String value = store.getString("nativeApiKey");
        if (!value.isEmpty()) return value;
        Request.Builder builder = new Request.Builder();
        builder.url("https://backend.example/client-config");
        builder.method("GET", null);
        // Sent without Authorization, since this key is needed before any token can be refreshed.
        JSONObject config = execute(builder.build());
        if (!config.optBoolean("configured")) throw new IOException("Sign-in configuration unavailable");
        JSONObject firebase = config.getJSONObject("firebase");
        value = firebase.optString("androidApiKey");
        // Nothing is cached when the key is blank or the certificate hash could not be computed,
        // so the next call fetches the config again.
        if (value.isEmpty() || certHash.isEmpty())
            throw new IOException("Android sign-in setup is unavailable. Please retry later");
        // Stored under both names; PushRegistry.restorePush reads apiKey.
        store.putAll(json("nativeApiKey", value, "apiKey", value));
        return value;
    }

    /**
     * Bumps the session generation and clears the stored credentials. Refresh
     * results from an older generation are rejected before they can write tokens.
     */
    public final void clearSession() {
        // Bumped before the store is wiped so a refresh already in flight sees the new generation
        // and throws instead of writing tokens back.
        sessionVersion++;
        pendingGoogleIdToken = null;
        synchronized (store) {
            // commit() writes synchronously and reports failure, which becomes an exception rather
            // than silently leaving credentials behind.
            if (!store.prefs.edit().clear().commit()) {
                throw new IllegalStateException("Secure session could not be cleared");
            }
        }
    }

    /**
     * Runs the request synchronously; requests to Google APIs carry this app's
     * package and signing certificate headers.
     */
    public final JSONObject execute(Request request) throws IOException {
        // Only googleapis.com hosts get the package name and certificate hash; backend requests go
        // out unchanged.
        if (request.url().host().endsWith(".googleapis.com")) {
            Request.Builder builder = request.newBuilder();
            builder.header("X-Android-Package", "in.example.autotrack");
            builder.header("X-Android-Cert", certHash);
            request = builder.build();
        }
        // A new call each time; execute() blocks on this thread until the response headers arrive.
        Response response = httpClient.newCall(request).execute();
        JSONObject result;
        try {
            ResponseBody body = response.body();
            if (body == null) throw new IOException("Empty server response");
            // The body is read before the status is checked so an error body can supply a code.
            String text = body.string();
            int code = response.code();
            if (!(200 <= code && code < 300)) {
                // A 400, 401 or 403 from securetoken.googleapis.com becomes AuthException; the
                // same statuses from any other host become HttpStatusException.
                if ("securetoken.googleapis.com".equals(request.url().host())
                        && (response.code() == 400 || response.code() == 401
                            || response.code() == 403)) {
                    // Only a rejected secure-token refresh means the stored credentials are gone.
                    throw new AuthException("Sign in to AutoTrack again");
                }
                String safeCode = "";
                try {
                    JSONObject err = new JSONObject(text).optJSONObject("error");
                    if (err != null) safeCode = err.optString("code", "");
                } catch (JSONException ignored) {}
                // Only short upper-case codes survive, e.g. DEVICE_TOKEN_OWNED passes while
                // invalid token or a code over 80 characters becomes empty, so free server text
                // never reaches the exception.
                if (!safeCode.matches("[A-Z_]{1,80}")) safeCode = "";
                throw new HttpStatusException(response.code(), safeCode);
            }
            try {
                result = new JSONObject(text);
            } catch (JSONException invalid) {
                throw new IOException("Invalid server response", invalid);
            }
        } catch (Throwable failure) {
            try {
                response.close();
            } catch (Throwable closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
        response.close();
        return result;
    }

    /**
     * Stores the expiry as absolute wall-clock milliseconds, e.g. sec 3600 at time T becomes T +
     * 3,600,000, written as a decimal string.
     */
    public final void saveSession(String uid, String id, String refresh, long sec, String authKind, String emailHash) {
        store.putAll(json("uid", uid, "idToken", id, "refreshToken", refresh,
            "tokenExpiry", Long.toString(System.currentTimeMillis() + sec * 1000L),
            "authKind", authKind, "emailLoginTokenHash", emailHash));
    }

    /** Returns the cached ID token unless it expires within 90 s or a refresh is forced. */
    public final synchronized String getIdToken(boolean force) throws IOException, JSONException {
        String token = store.getString("idToken");
        long expiry;
        // A missing or unparseable expiry counts as 0, which forces a refresh.
        try { expiry = Long.parseLong(store.getString("tokenExpiry")); } catch (Exception ignored) { expiry = 0; }
        // A token is reused only while more than 90 000 ms remain, e.g. one expiring 60 s from now
        // is refreshed early.
        if (!force && !token.isEmpty() && expiry > System.currentTimeMillis() + 90_000L) return token;
        // Read before the network call so a clearSession() during the refresh can be detected
        // afterwards.
        int refreshGeneration = sessionVersion;
        String refresh = store.getString("refreshToken");
        if (refresh.isEmpty()) throw new AuthException("Sign in to AutoTrack again");
        Request.Builder builder = new Request.Builder();
        builder.url("https://securetoken.googleapis.com/v1/token?key=" + getApiKey());
        // Form body pairs grant_type=refresh_token and refresh_token set to the stored token.
        FormBody.Builder form = new FormBody.Builder();
        form.add("grant_type", "refresh_token");
        form.add("refresh_token", refresh);
        builder.method("POST", form.build());
        JSONObject data = execute(builder.build());
        // The new tokens are discarded when the session was cleared meanwhile or the refresh
        // answered for a user other than the stored uid. The check and the write hold the store's
        // lock, which clearSession() takes to wipe it, so a sign-out cannot fall between them.
        synchronized (store) {
            if (refreshGeneration != sessionVersion || !getUid().equals(data.optString("user_id")))
                throw new AuthException("Account changed. Sign in again");
            // expires_in defaults to 3600 s; the returned refresh token replaces the old one.
            store.putAll(json("idToken", data.getString("id_token"),
                "refreshToken", data.getString("refresh_token"),
                "tokenExpiry", Long.toString(System.currentTimeMillis()
                    + data.optLong("expires_in", 3600) * 1000L)));
        }
        // Returns what was just stored rather than the response field.
        return store.getString("idToken");
    }

    public final String getUid() { return store.getString("uid"); }

    /**
     * Returns a one-shot sign-in payload: a pending Google ID token if set, otherwise a backend
     * web token for emailOtp sessions, otherwise an empty object. The method is synchronized, so
     * the inner lock on this only re-enters it.
     */
    public final synchronized JSONObject takePendingSignIn() throws IOException, JSONException {
        int generation = sessionVersion;
        String uid = getUid();
        String googleToken;
        synchronized (this) {
            googleToken = pendingGoogleIdToken;
            pendingGoogleIdToken = null;
        }
        // The field was nulled above, so a second call cannot hand out the same Google token.
        if (googleToken != null) return json("googleIdToken", googleToken);
        if ("emailOtp".equals(store.getString("authKind")) && !getUid().isEmpty()) {
            JSONObject token = request("/api/v1/auth/email-login/web-token", new JSONObject(), true);
            // The backend call can outlast a sign-out or account switch; its result is dropped
            // when the generation or uid moved.
            if (generation != sessionVersion || !uid.equals(getUid()))
                throw new AuthException("Sign-in cancelled");
            return token;
        }
        return new JSONObject();
    }
}
