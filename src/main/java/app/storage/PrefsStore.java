/*
 * The app's one SessionStore, kept in the private preferences file autotrack_session. The int
 * argument is the tag TrackingController passes (12); there is only one store, so it selects
 * nothing.
 */
package app.storage;

import android.content.Context;

import storage.SessionStore;

public final class PrefsStore extends SessionStore {
    public PrefsStore(Context context, int tag) {
        super(context.getSharedPreferences("autotrack_session", Context.MODE_PRIVATE));
    }
}
