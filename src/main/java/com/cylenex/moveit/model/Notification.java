/*
 * Represents one notification from the server with its read flag; parse fills the fields from a
 * JSON object and parseList turns an array into a list in the same order.
 */
package com.cylenex.moveit.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification {

    private int id;
    private String title;
    private String body;
    private boolean seen;

    /**
     * Absent keys yield id 0, empty title and body, and seen false, so a notification without the
     * flag counts as unread.
     */
    public static Notification parse(JSONObject json) {
        Notification notification = new Notification();
        notification.setId(json.optInt("id"));
        notification.setTitle(json.optString("title"));
        notification.setBody(json.optString("body"));
        // optBoolean also accepts the strings "true" and "false" as well as JSON booleans.
        notification.setSeen(json.optBoolean("seen"));
        return notification;
    }

    /**
     * A null array gives an empty list.
     */
    public static List<Notification> parseList(JSONArray jsonArray) {
        List<Notification> notifications = new ArrayList<>();
        if (jsonArray == null)
            return notifications;
        for (int i = 0; i < jsonArray.length(); i++) {
            notifications.add(parse(jsonArray.optJSONObject(i)));
        }
        return notifications;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
