/*
 * Passes the selected PaymentMethod to the listener that handles it.
 */
package com.cylenex.moveit.interfaces;

import com.cylenex.moveit.model.PaymentMethod;

public interface SelectPaymentMethodDelegate {

    void onSelectPaymentMethod(PaymentMethod paymentMethod);
}
