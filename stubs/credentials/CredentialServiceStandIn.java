/*
 * Stand-in for the device's credential service and its Google account sheet, a sign-in service
 * that is not rebuilt here. Under Robolectric it takes the framework "credential" service's place
 * (the tests and the start register service() for it), so androidx.credentials reaches it through
 * android.credentials.CredentialManager. It answers a request for a Google ID token as the device
 * would once the user picks an account: the system property autotrack.googleAccount names that
 * account's email, and the token source (the backend stand-in's googleIdToken) mints its token,
 * handed over as a Google ID token credential. With no account set, or a request for another kind
 * of credential, it answers as a device with none: no credential.
 */
package credentials;

import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

public final class CredentialServiceStandIn implements InvocationHandler {
    private final Function<String, String> googleIdTokens;

    public CredentialServiceStandIn(Function<String, String> googleIdTokens) {
        this.googleIdTokens = googleIdTokens;
    }

    /** The service interface that the framework CredentialManager calls. */
    public ICredentialManager service() {
        return (ICredentialManager) Proxy.newProxyInstance(ICredentialManager.class.getClassLoader(),
                new Class<?>[]{ICredentialManager.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (!method.getName().equals("executeGetCredential")) {
            throw new UnsupportedOperationException(method.getName());
        }
        GetCredentialRequest request = (GetCredentialRequest) args[0];
        IGetCredentialCallback callback = (IGetCredentialCallback) args[1];
        boolean asksGoogle = false;
        for (CredentialOption option : request.getCredentialOptions()) {
            asksGoogle |= GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType());
        }
        String email = System.getProperty("autotrack.googleAccount", "");
        String token = asksGoogle && !email.isEmpty() ? googleIdTokens.apply(email) : null;
        if (token == null) {
            callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available");
            return null;
        }
        GoogleIdTokenCredential picked = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build();
        callback.onResponse(new GetCredentialResponse(new Credential(picked.getType(), picked.getData())));
        return null;
    }
}
