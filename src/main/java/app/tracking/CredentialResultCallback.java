/*
 * The credential service's answer to auth:login. A Google ID token is exchanged by
 * TokenExchangeTask kind 0 on the controller, with the session version read when sign-in opened.
 * With no Google account on the device the browser sign-in starts instead: a fresh flow id and
 * PKCE verifier are stored, with an expiry five minutes ahead, for TrackingTask type 1 to check
 * when the return link arrives, and the page's sign-in opens with the S256 challenge. Every outcome
 * reaches the page through ResultDispatcher kind 7, which clears signInOpen.
 */
package app.tracking;

import android.content.Intent;
import android.net.Uri;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import common.ActivityRef;

import in.hussique.autotrack.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import app.webview.BridgeHost;

public final class CredentialResultCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    public final MainActivity activity;
    public final BridgeHost callback;
    public final String id;
    public final int sequence;

    public CredentialResultCallback(MainActivity activity, BridgeHost callback, String id, int sequence) {
        this.activity = activity;
        this.callback = callback;
        this.id = id;
        this.sequence = sequence;
    }

    @Override
    public void onResult(GetCredentialResponse response) {
        ActivityRef ref = new ActivityRef(activity);
        ResultDispatcher dispatcher = new ResultDispatcher(ref, callback, id, 7);
        Credential credential = response.getCredential();
        if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            dispatcher.accept(null, new IOException("Google sign-in unavailable"));
            return;
        }
        String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
        activity.services.submitTask(new TokenExchangeTask(ref, idToken, sequence, 0)).whenComplete(dispatcher);
    }

    @Override
    public void onError(GetCredentialException error) {
        ResultDispatcher dispatcher = new ResultDispatcher(new ActivityRef(activity), callback, id, 7);
        if (!(error instanceof NoCredentialException)) {
            dispatcher.accept(null, error);
            return;
        }
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String flowId = encoder.encodeToString(bytes);
            random.nextBytes(bytes);
            String verifier = encoder.encodeToString(bytes);
            String challenge = encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            activity.services.auth.store.putAll(ApiClient.json("loginFlow", flowId, "loginVerifier", verifier,
                    "loginExpiry", Long.toString(System.currentTimeMillis() + 300000L)));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/auth/mobile").buildUpon()
                    .appendQueryParameter("flowId", flowId).appendQueryParameter("codeChallenge", challenge).build()));
            dispatcher.accept(ApiClient.json("started", true, "native", false), null);
        } catch (Exception e) {
            dispatcher.accept(null, e);
        }
    }
}
