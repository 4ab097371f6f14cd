/*
 * Finds the account of a freshly issued token pair: the refresh token is exchanged once at
 * securetoken.googleapis.com through the ApiClient that hosts the callback, and the user_id of that
 * answer is returned. The new ID token from the exchange is not kept; the caller saves the pair it
 * already has.
 */
package session;

import app.tracking.ApiClient;
import app.tracking.AuthException;

import callbacks.IdTokenCallback;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenRefresher {
    private TokenRefresher() {
    }

    /** Returns the uid the refresh token belongs to; an empty token pair or uid is an AuthException. */
    public static String refresh(String idToken, String refreshToken, IdTokenCallback callback) throws IOException, JSONException {
        if (idToken.isEmpty() || refreshToken.isEmpty()) throw new AuthException("Sign in to AutoTrack again");
        ApiClient client = (ApiClient) callback.host;
        Request request = new Request.Builder()
            .url("https://securetoken.googleapis.com/v1/token?key=" + client.getApiKey())
            .post(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken).build())
            .build();
        JSONObject data = client.execute(request);
        String uid = data.optString("user_id");
        if (uid.isEmpty()) throw new AuthException("Sign in to AutoTrack again");
        return uid;
    }
}
