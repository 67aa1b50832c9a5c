/*
 * Callback fired on a click, passing the clicked Order object itself.
 */
package com.cylenex.moveit.interfaces;

import com.cylenex.moveit.model.Order;

public interface ClickRideDelegate {

    void onClickRide(Order order);
}
