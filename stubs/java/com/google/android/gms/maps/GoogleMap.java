// Stand-in for the Maps SDK's GoogleMap (com.google.android.gms.maps.GoogleMap), which needs
// Google Play services. Nothing is rendered: markers, polylines, the camera and the listeners are
// kept in memory, and tests read them back through getMarkers/getPolylines and simulate taps
// through performMarkerClick/performPolylineClick.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    /** Size of the notional map view, in dp, that the visible region is computed for. */
    private static final double VIEW_WIDTH_DP = 360;
    private static final double VIEW_HEIGHT_DP = 640;
    /** Width of the whole world in dp at zoom 0; each zoom level doubles it. */
    private static final double WORLD_SIZE_DP = 256;
    private static final double MAX_MERCATOR_LATITUDE = 85.05112878;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnMarkerClickListener onMarkerClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polylines.clear();
    }

    /** Moves the camera at once; there is no animation. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The visible region is the area of a 360x640 dp view (Web Mercator) centred on the camera
     * target at the camera zoom.
     */
    public Projection getProjection() {
        LatLng target = cameraPosition.target;
        double worldDp = WORLD_SIZE_DP * Math.pow(2, cameraPosition.zoom);

        double west;
        double east;
        double halfLngSpan = 180 * VIEW_WIDTH_DP / worldDp;
        if (halfLngSpan >= 180) {
            west = -180;
            east = 180;
        } else {
            west = wrapLongitude(target.longitude - halfLngSpan);
            east = wrapLongitude(target.longitude + halfLngSpan);
        }

        double centreY = mercatorY(target.latitude);
        double halfHeight = VIEW_HEIGHT_DP / 2 / worldDp;
        double north = latitudeOf(Math.max(0, centreY - halfHeight));
        double south = latitudeOf(Math.min(1, centreY + halfHeight));

        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new Projection(new VisibleRegion(bounds));
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polylines on the map now, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * A tap on a marker that is on the map. When the listener is missing or returns false, the
     * default follows: the info window opens and the camera centres on the marker.
     */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
    }

    /** A tap on a clickable polyline that is on the map. */
    public void performPolylineClick(Polyline polyline) {
        if (!polylines.contains(polyline) || !polyline.isClickable()) {
            return;
        }
        if (onPolylineClickListener != null) {
            onPolylineClickListener.onPolylineClick(polyline);
        }
    }

    /** Fraction of the world's height from the top (0) to the bottom (1). */
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    private static double wrapLongitude(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
