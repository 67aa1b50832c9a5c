/*
 * Holds one priced route option read from a server JSON object, and parseList maps an array of
 * such objects one to one. Prices and encoded points are kept as the strings received. Time and
 * distance are stored as numbers and only formatted when read.
 */
package com.cylenex.moveit.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Route {

    private String points;
    private String carPrice;
    private String tripPrice;
    private double expectedTime;
    private double distance;
    private int carTypeId;
    private int id;

    /**
     * Missing keys fall back to the org.json defaults: 0 for the ints and an empty string for the
     * string fields.
     */
    public static Route parse(JSONObject json) {
        Route route = new Route();
        route.setId(json.optInt("id_road"));
        route.setCarPrice(json.optString("open_trip_price"));
        route.setTripPrice(json.optString("final_price"));
        route.setPoints(json.optString("points"));
        route.setExpectedTime(json.optDouble("expected_time"));
        route.setDistance(json.optDouble("distance"));
        route.setCarTypeId(json.optInt("car_type_id"));
        return route;
    }

    public static List<Route> parseList(JSONArray jsonArray) {
        List<Route> routes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            routes.add(parse(jsonArray.optJSONObject(i)));
        }
        return routes;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getCarPrice() {
        return carPrice;
    }

    public void setCarPrice(String carPrice) {
        this.carPrice = carPrice;
    }

    public String getTripPrice() {
        return tripPrice;
    }

    public void setTripPrice(String tripPrice) {
        this.tripPrice = tripPrice;
    }

    /**
     * Values under 60 are shown as whole minutes, truncated, e.g. 45.8 gives "45 min". From 60 up
     * the value is divided by 60 without rounding, e.g. 90 gives "1.5 hrs" and 120 gives "2.0
     * hrs".
     */
    public String getExpectedTime() {
        if (expectedTime < 60)
            return (int) expectedTime + " min";
        return (expectedTime / 60) + " hrs";
    }

    public void setExpectedTime(double expectedTime) {
        this.expectedTime = expectedTime;
    }

    /**
     * Truncates toward zero, so 12.9 shows as "12 km".
     */
    public String getDistance() {
        return (int) distance + " km";
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(int carTypeId) {
        this.carTypeId = carTypeId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
