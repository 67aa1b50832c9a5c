/*
 * Immutable pair of a label and an int icon value, set once in the constructor and read through
 * getters.
 */
package com.cylenex.moveit.model;

public class NavigationItem {

    private String name;
    private int icon;

    public NavigationItem(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
