/*
 * Callback fired on a click, passing the clicked entry's order id.
 */
package com.cylenex.moveit.interfaces;

public interface ClickPaymentDelegate {
    void onClickRide(int orderId);
}
