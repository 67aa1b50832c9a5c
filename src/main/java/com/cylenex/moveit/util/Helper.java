/*
 * Turns route data into map points: decodePoly unpacks one encoded polyline string into LatLng
 * values, and getDirectionPolylines runs it over each route's overview polyline, appending the
 * points in route order, so an empty route list gives an empty path.
 */
package com.cylenex.moveit.util;

import com.cylenex.moveit.model.google.DirectionObject;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Helper {

    /**
     * Decodes a path in the encoded polyline format (five-decimal precision).
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0;
        int length = encoded.length();
        // Running sums: each value read after the first point is a change from the previous point,
        // so lat and lng carry across loop passes.
        int lat = 0;
        int lng = 0;
        while (index < length) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Each char minus 63 gives 6 bits; the low 5 are data placed at the current shift,
                // and 0x20 set means another chunk follows. The lowest bit of the result marks a
                // negative value, which ~(result >> 1) restores. Example: "A@" reads 'A' as
                // 65-63=2, even, so lat += 1; then '@' as 1, odd, so lng += ~0 = -1, giving the
                // point (0.00001, -0.00001).
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    /**
     * Joins the decoded overview polylines of all routes into one path.
     */
    public static List<LatLng> getDirectionPolylines(List<DirectionObject.Route> routes) {
        List<LatLng> path = new ArrayList<>();
        for (DirectionObject.Route route : routes) {
            path.addAll(decodePoly(route.getOverviewPolyline().getPoints()));
        }
        return path;
    }
}
