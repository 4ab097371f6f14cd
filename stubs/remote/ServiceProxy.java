/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package remote;

import android.os.Parcel;

public interface ServiceProxy {
    Parcel obtainParcel();

    void transact(Parcel parcel, int code);
}
