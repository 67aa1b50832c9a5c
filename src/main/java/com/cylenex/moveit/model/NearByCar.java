/*
 * Describes a car near the rider as sent by the server: the driver's user id, its position, and
 * route distance, duration and end points as display text. parse maps one JSON object with
 * snake_case keys onto the fields, and parseList applies it to each array element in order.
 */
package com.cylenex.moveit.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearByCar {

    private int userId;
    private double lat;
    private double lng;
    /**
     * Stored as the text the server sends; nothing here converts it to a number.
     */
    private String distance;
    private String duration;
    private String startAddress;
    private String endAddress;

    /**
     * Missing keys do not throw: user_id becomes 0, the address, distance and duration strings
     * become empty, and lat or lng become NaN, since optDouble without a default returns NaN.
     */
    public static NearByCar parse(JSONObject json) {
        NearByCar car = new NearByCar();
        car.setUserId(json.optInt("user_id"));
        car.setLat(json.optDouble("lat"));
        car.setLng(json.optDouble("lng"));
        car.setDistance(json.optString("distance"));
        car.setDuration(json.optString("duration"));
        car.setStartAddress(json.optString("start_address"));
        car.setEndAddress(json.optString("end_address"));
        return car;
    }

    /**
     * Needs a non-null array whose elements are objects, since parse reads from each one directly.
     */
    public static List<NearByCar> parseList(JSONArray jsonArray) {
        List<NearByCar> cars = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            cars.add(parse(jsonArray.optJSONObject(i)));
        }
        return cars;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }
}
