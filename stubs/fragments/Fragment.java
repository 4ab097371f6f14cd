/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package fragments;

import android.content.Intent;

public class Fragment {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
