/*
 * Holds the signed-in account as assembled from up to three server JSON parts: the account object,
 * an optional profile object and an optional array of role objects. User.parse builds the object
 * and hands the nested car object to DriverCar.parse; the two-argument overload passes no roles.
 * User and its nested DriverCar are both Serializable, so a whole user can be put into a Bundle or
 * Intent, and getDriverCar and getImage return placeholders in place of missing values.
 */
package com.cylenex.moveit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class User implements Serializable {

    private int id;
    private String token;
    private String username;
    private String email;
    private String mobile;
    private String helpMobile;
    private String firstname;
    private String lastname;
    private String image;
    private float rate;
    private double giftAmount;
    private double amount;
    private int rides;
    /**
     * Starts as an empty car so a user built with the plain constructor also has one.
     */
    private DriverCar driverCar = new DriverCar();
    /**
     * Mutable list returned as is by getRoles, so additions made through it change this user.
     */
    private List<String> roles = new ArrayList<>();

    public User() {
    }

    /**
     * Reads the account fields from user, the personal fields from profile and the role names
     * from roles. profile and roles may be null.
     */
    public static User parse(JSONObject user, JSONObject profile, JSONArray roles) {
        User result = new User();
        result.setId(user.optInt("id"));
        result.setToken(user.optString("token"));
        result.setUsername(user.optString("username"));
        result.setEmail(user.optString("email"));
        result.setMobile(user.optString("mobile"));
        result.setHelpMobile(user.optString("help_mobile"));
        // optJSONObject returns null when car is absent or not an object; DriverCar.parse then
        // returns a car with empty number and name.
        result.setDriverCar(DriverCar.parse(user.optJSONObject("car")));
        // Without a profile the name and image fields stay null and the numeric fields stay 0.
        if (profile != null) {
            result.setFirstname(profile.optString("firstname"));
            result.setLastname(profile.optString("lastname"));
            result.setImage(profile.optString("image"));
            // The 0 default keeps a missing rate from becoming NaN; the double is then narrowed to
            // float, so a value such as 4.75 is kept while long fractions lose precision.
            result.setRate((float) profile.optDouble("rate", 0));
            result.setGiftAmount(profile.optDouble("gift_amount", 0));
            result.setAmount(profile.optDouble("amount", 0));
            result.setRides(profile.optInt("rides"));
        }
        if (roles != null) {
            // Only object entries are used; each adds its name in array order, or an empty string
            // when it has no name key, and duplicates are kept.
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.optJSONObject(i);
                if (role != null) {
                    result.roles.add(role.optString("name"));
                }
            }
        }
        return result;
    }

    /**
     * Same as the three-argument form with no roles, so getRoles returns an empty list.
     */
    public static User parse(JSONObject user, JSONObject profile) {
        return parse(user, profile, null);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHelpMobile() {
        return helpMobile;
    }

    public void setHelpMobile(String helpMobile) {
        this.helpMobile = helpMobile;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    /**
     * "none" rather than "" when there is no image: Picasso rejects an empty path and clears the
     * view for null without calling onError, while "none" fails to load, so the callers' onError
     * shows the default icon.
     */
    public String getImage() {
        if (image == null || image.isEmpty())
            return "none";
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public double getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(double giftAmount) {
        this.giftAmount = giftAmount;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getRides() {
        return rides;
    }

    public void setRides(int rides) {
        this.rides = rides;
    }

    /**
     * Never null; a user without a car gets an empty one.
     */
    public DriverCar getDriverCar() {
        // setDriverCar can store null, so the empty car is created lazily here and kept for later
        // calls.
        if (driverCar == null)
            driverCar = new DriverCar();
        return driverCar;
    }

    public void setDriverCar(DriverCar driverCar) {
        this.driverCar = driverCar;
    }

    public List<String> getRoles() {
        return roles;
    }

    public static class DriverCar implements Serializable {

        /**
         * Empty rather than null by default so the car fields can be shown without null checks.
         */
        private String number = "";
        private String name = "";

        public static DriverCar parse(JSONObject json) {
            DriverCar car = new DriverCar();
            if (json != null) {
                car.setNumber(json.optString("number"));
                car.setName(json.optString("name"));
            }
            return car;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
