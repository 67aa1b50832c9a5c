/*
 * Holds one car option read from a server JSON object; parseList maps an array to a list in array
 * order by calling parse on each element.
 */
package com.cylenex.moveit.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Car {

    private int id;
    private String name;
    private String price;

    /**
     * Missing keys give defaults instead of exceptions: id 0 and empty strings for name and price;
     * json itself must not be null.
     */
    public static Car parse(JSONObject json) {
        Car car = new Car();
        car.setId(json.optInt("id"));
        car.setName(json.optString("name"));
        car.setPrice(json.optString("price"));
        return car;
    }

    /**
     * The array must not be null; an empty array gives an empty list.
     */
    public static List<Car> parseList(JSONArray jsonArray) {
        List<Car> cars = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            cars.add(parse(jsonArray.optJSONObject(i)));
        }
        return cars;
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

    /**
     * Plain number text, such as "5.00".
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
