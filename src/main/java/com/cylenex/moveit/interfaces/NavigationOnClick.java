/*
 * Reports which menu entry was pressed, as an int identifier.
 */
package com.cylenex.moveit.interfaces;

public interface NavigationOnClick {
    void onItemPressed(int selectedMenu);
}
