/*
 * Models one payment record from the server, linked to an order through orderId. parse reads one
 * JSON object and parseList builds a list from an array, keeping array order.
 */
package com.cylenex.moveit.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Payment {

    private int id;
    private int orderId;
    private String payValue;
    private String payMethod;
    private String createdAt;

    /**
     * Missing keys leave defaults: id and order_id 0, and empty strings for value, method and
     * date; pay_value stays text, so no rounding or number parsing happens here.
     */
    public static Payment parse(JSONObject json) {
        Payment payment = new Payment();
        payment.setId(json.optInt("id"));
        payment.setOrderId(json.optInt("order_id"));
        payment.setPayValue(json.optString("pay_value"));
        payment.setPayMethod(json.optString("pay_method"));
        payment.setCreatedAt(json.optString("created_at"));
        return payment;
    }

    /**
     * A null array gives an empty list.
     */
    public static List<Payment> parseList(JSONArray jsonArray) {
        List<Payment> payments = new ArrayList<>();
        if (jsonArray == null)
            return payments;
        // Each element is parsed in turn, so list index i matches array index i.
        for (int i = 0; i < jsonArray.length(); i++) {
            payments.add(parse(jsonArray.optJSONObject(i)));
        }
        return payments;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getPayValue() {
        return payValue;
    }

    public void setPayValue(String payValue) {
        this.payValue = payValue;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
