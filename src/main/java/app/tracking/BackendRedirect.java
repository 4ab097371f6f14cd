/*
 * Application interceptor on ApiClient's OkHttpClient, added only when the system property
 * autotrack.backend holds a base URL such as http://127.0.0.1:8080. Requests to backend.example,
 * securetoken.googleapis.com and identitytoolkit.googleapis.com (REST and the socket's websocket)
 * go to that base's scheme, host and port with path and query unchanged; other hosts pass as they
 * are.
 */
package app.tracking;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class BackendRedirect implements Interceptor {
    public final HttpUrl base;

    public BackendRedirect(String base) {
        this.base = HttpUrl.get(base);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String host = request.url().host();
        if (host.equals("backend.example") || host.equals("securetoken.googleapis.com")
                || host.equals("identitytoolkit.googleapis.com")) {
            HttpUrl url = request.url().newBuilder()
                .scheme(base.scheme()).host(base.host()).port(base.port()).build();
            request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
    }
}
