/*
 * Target type for Gson when reading a Directions reply; Gson fills fields by name, and
 * @SerializedName maps the snake_case overview_polyline key onto the Route field.
 */
package com.cylenex.moveit.model.google;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a Google Directions reply the app reads:
 * {"status":"OK","routes":[{"overview_polyline":{"points":"..."}}]}.
 */
public class DirectionObject {

    private String status;
    /**
     * Starts empty, so a reply with no routes key yields an empty list rather than null.
     */
    private List<Route> routes = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public static class Route {

        @SerializedName("overview_polyline")
        private OverviewPolyline overviewPolyline;

        public OverviewPolyline getOverviewPolyline() {
            return overviewPolyline;
        }
    }

    public static class OverviewPolyline {

        private String points;

        public String getPoints() {
            return points;
        }
    }
}
