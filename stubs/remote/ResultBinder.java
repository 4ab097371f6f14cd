/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package remote;

import android.os.Binder;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ResultBinder extends Binder {
    public final TaskCompletionSource source;
    public final int code;

    public ResultBinder(TaskCompletionSource source, int code) {
        this.source = source;
        this.code = code;
    }
}
