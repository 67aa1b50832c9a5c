/*
 * Represents a payment method choice: parse reads its id and name from JSON, while the selected
 * flag is local UI state kept alongside them.
 */
package com.cylenex.moveit.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentMethod {

    private int id;
    private String name;
    /**
     * Not read from JSON; every parsed method starts unselected until setSelected is called.
     */
    private boolean selected;

    /**
     * Missing keys give id 0 and an empty name.
     */
    public static PaymentMethod parse(JSONObject json) {
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setId(json.optInt("id"));
        paymentMethod.setName(json.optString("name"));
        return paymentMethod;
    }

    /**
     * Keeps array order and needs a non-null array.
     */
    public static List<PaymentMethod> parseList(JSONArray jsonArray) {
        List<PaymentMethod> paymentMethods = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            paymentMethods.add(parse(jsonArray.optJSONObject(i)));
        }
        return paymentMethods;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
