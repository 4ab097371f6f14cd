/*
 * Adapts PushRegistry.registerPush to Supplier so a CompletableFuture can run it; since get()
 * cannot throw checked exceptions, every failure is wrapped in CompletionException with the
 * original as its cause.
 */
package app.tracking;

import in.hussique.autotrack.MainActivity;

import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Runs {@link PushRegistry#registerPush} and wraps its failures for a CompletableFuture. */
public final class PushRegistrationSupplier implements Supplier<JSONObject> {
    public final TrackingController session;
    public final String uid;
    public final MainActivity activity;

    public PushRegistrationSupplier(MainActivity activity, TrackingController session, String uid) {
        this.activity = activity;
        this.session = session;
        this.uid = uid;
    }

    @Override
    public final JSONObject get() {
        try { return PushRegistry.registerPush(activity, session, uid); }
        catch (Exception failure) { throw new CompletionException(failure); }
    }
}
