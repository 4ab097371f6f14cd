/*
 * One location reading as TrackingService hands it to the controller: position, accuracy in
 * metres and the wall-clock time of the fix in milliseconds. TrackingActionTask code 1 checks its
 * age and accuracy before sending it over the socket.
 */
package app.tracking;

public final class LocationFix {
    public final double lat;
    public final double lng;
    public final double accuracy;
    public final long timestamp;

    public LocationFix(double lat, double lng, double accuracy, long timestamp) {
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
    }
}
