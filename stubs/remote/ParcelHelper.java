/* Stand-in for a library internal that WebMessageHandler's non-bridge roles reach into; called members only. */
package remote;

import android.os.Parcel;

import requests.ServiceRequest;

public final class ParcelHelper {
    public static void writeParcelable(Parcel parcel, ServiceRequest request) {
        parcel.writeByteArray(request.body);
    }
}
