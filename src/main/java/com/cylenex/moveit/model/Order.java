/*
 * Carries one ride order between the server reply and the ride screens. parse copies a JSON
 * object's fields into an Order, parseRideList does this for each array element in order, and
 * because Order is Serializable a whole instance can travel in a Bundle, as RideDetailsFragment
 * reads it under "order".
 */
package com.cylenex.moveit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order implements Serializable {

    private int id;
    private String srcName;
    private String desName;
    private String status;
    private String price;
    private String createdAt;

    /**
     * Every field except id is kept as raw text, so status, price and created_at are shown exactly
     * as sent; missing keys give empty strings and id 0.
     */
    public static Order parse(JSONObject json) {
        Order order = new Order();
        order.setId(json.optInt("id"));
        order.setSrcName(json.optString("src_name"));
        order.setDesName(json.optString("des_name"));
        order.setStatus(json.optString("status"));
        order.setPrice(json.optString("price"));
        order.setCreatedAt(json.optString("created_at"));
        return order;
    }

    /**
     * Requires a non-null array; an empty array gives an empty list.
     */
    public static List<Order> parseRideList(JSONArray jsonArray) {
        List<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            orders.add(parse(jsonArray.optJSONObject(i)));
        }
        return orders;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSrcName() {
        return srcName;
    }

    public void setSrcName(String srcName) {
        this.srcName = srcName;
    }

    public String getDesName() {
        return desName;
    }

    public void setDesName(String desName) {
        this.desName = desName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
