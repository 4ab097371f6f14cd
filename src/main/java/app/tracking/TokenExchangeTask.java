/*
 * Exchanges a credential for an account session against identity toolkit REST endpoints, off the
 * UI thread. Kind 0 exchanges a Google ID token. Any other kind exchanges a custom email token.
 * Both branches hold the ApiClient's monitor and compare the sequence given at construction with
 * sessionVersion, before and after each network call. A change in between throws
 * AuthCancelledException, and nothing is saved.
 */
package app.tracking;

import common.ActivityRef;

import okhttp3.Request;

import in.hussique.autotrack.MainActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import session.TokenRefresher;
import callbacks.IdTokenCallback;
import okhttp3.RequestBody;

public final class TokenExchangeTask implements Callable<Object> {
    public final int kind;
    public final Object owner;
    public final String token;
    public final int sequence;

    public TokenExchangeTask(Object owner, String token, int sequence, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.sequence = sequence;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (kind) {
            case 0: {
                ActivityRef ref = (ActivityRef) owner;
                String idToken = (String) token;
                int expected = sequence;
                ApiClient client = ((MainActivity) ref.activity).services.auth;
                // The lock is held across the network call, so exchanges and session writes on
                // this client happen one at a time.
                synchronized (client) {
                    if (expected != client.sessionVersion) {
                        throw new AuthCancelledException("Sign-in cancelled");
                    }
                    Request.Builder builder = new Request.Builder();
                    builder.url("https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp?key=".concat(client.getApiKey()));
                    // The ID token is URL-encoded because it sits inside a form-encoded postBody
                    // string.
                    builder.method("POST", RequestBody.create(ApiClient.json("postBody", "id_token=" + URLEncoder.encode(idToken, "UTF-8") + "&providerId=google.com", "requestUri", "https://autotrack.example", "returnSecureToken", true).toString(), ApiClient.JSON_MEDIA_TYPE));
                    JSONObject body = client.execute(builder.build());
                    // The version is checked again after the request, because it may have changed
                    // while the thread waited on the network.
                    if (expected != client.sessionVersion) {
                        throw new AuthCancelledException("Sign-in cancelled");
                    }
                    String uid = body.getString("localId");
                    // A missing localId throws JSONException from getString. An empty one is
                    // turned into an IOException.
                    if (uid.isEmpty()) {
                        throw new IOException("Google verification failed");
                    }
                    // If expiresIn is missing, a lifetime of 3600 seconds is used. Google sessions
                    // store an empty token hash.
                    client.saveSession(uid, body.getString("idToken"), body.getString("refreshToken"), body.optLong("expiresIn", 3600L), "google", "");
                    client.pendingGoogleIdToken = idToken;
                }
                // The caller gets {"started": true, "native": true}, not the session.
                return ApiClient.json("started", true, "native", true);
            }
            default: {
                TrackingController controller = (TrackingController) owner;
                String credential = (String) token;
                int expected = sequence;
                // The uid is captured before the lock so it can be compared with the uid after the
                // exchange.
                String previousUid = controller.auth.getUid();
                ApiClient client = controller.auth;
                synchronized (client) {
                    // Credentials shorter than 100 or longer than 8192 characters are rejected
                    // before any hashing or network call.
                    if (expected != client.sessionVersion || credential.length() < 100 || credential.length() > 8192) {
                        throw new AuthCancelledException("Sign-in cancelled or invalid");
                    }
                    String credentialHash;
                    try {
                        // A SHA-256 digest is 32 bytes, so base64url without padding gives a
                        // 43-character hash. That hash is what gets stored and compared, not the
                        // credential itself.
                        credentialHash = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(credential.getBytes(StandardCharsets.US_ASCII)));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    // The same email token was already exchanged for the current session.
                    boolean resumed = "emailOtp".equals(client.store.getString("authKind")) && !client.getUid().isEmpty() && credentialHash.equals(client.store.getString("emailLoginTokenHash"));
                    // A repeated token for the same email session skips the network and leaves the
                    // stored session untouched.
                    if (!resumed) {
                        Request.Builder builder = new Request.Builder();
                        builder.url("https://identitytoolkit.googleapis.com/v1/accounts:signInWithCustomToken?key=".concat(client.getApiKey()));
                        builder.method("POST", RequestBody.create(ApiClient.json("token", credential, "returnSecureToken", true).toString(), ApiClient.JSON_MEDIA_TYPE));
                        JSONObject body = client.execute(builder.build());
                        if (expected != client.sessionVersion) {
                            throw new AuthCancelledException("Sign-in cancelled");
                        }
                        // The optString calls give "" for missing fields instead of throwing.
                        String idToken = body.optString("idToken");
                        String refreshToken = body.optString("refreshToken");
                        // The uid saved below is whatever TokenRefresher.refresh returns for these
                        // tokens.
                        String uid = TokenRefresher.refresh(idToken, refreshToken, new IdTokenCallback(14, client));
                        if (expected != client.sessionVersion) {
                            throw new AuthCancelledException("Sign-in cancelled");
                        }
                        client.saveSession(uid, idToken, refreshToken, body.optLong("expiresIn", 3600L), "emailOtp", credentialHash);
                        // Switching to an email session drops any pending Google ID token.
                        client.pendingGoogleIdToken = null;
                    }
                }
                // This runs after the lock is released. A change of account, including from no
                // account, stops sharing, resets the socket and clears the role.
                if (!previousUid.equals(controller.auth.getUid())) {
                    controller.stopSharing("Signed in. Location is off");
                    controller.resetSocket();
                    controller.role = "";
                }
                // The result of the call is whatever takePendingSignIn returns.
                return controller.auth.takePendingSignIn();
            }
        }
    }
}
