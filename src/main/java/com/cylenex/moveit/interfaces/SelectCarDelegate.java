/*
 * Passes the selected Car to the listener that handles the choice.
 */
package com.cylenex.moveit.interfaces;

import com.cylenex.moveit.model.Car;

public interface SelectCarDelegate {
    void onSelectCarType(Car car);
}
