/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package results;

import android.content.Intent;

public final class ResultPayload {
    public int resultCode;
    public Intent data;
}
