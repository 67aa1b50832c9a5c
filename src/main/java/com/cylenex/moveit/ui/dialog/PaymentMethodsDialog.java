/*
 * Shows a non-cancelable bottom sheet listing payment methods, with single selection held in the
 * adapter's models. Confirm passes the selected method to the delegate, or shows a toast asking
 * the user to pick one when nothing is selected. This code never dismisses the sheet; it returns
 * it so the caller can. show returns null when isOpened is already set.
 */
package com.cylenex.moveit.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.app.BottomSheetDialog;
import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.SelectPaymentMethodDelegate;
import com.cylenex.moveit.model.PaymentMethod;
import com.cylenex.moveit.ui.adapter.PaymentMethodsRecyclerAdapter;

import java.util.List;

public class PaymentMethodsDialog {

    public static boolean isOpened = false;

    public static BottomSheetDialog show(final Context context, List<PaymentMethod> paymentMethods, final SelectPaymentMethodDelegate selectPaymentMethodDelegate) {
        if (!isOpened) {
            isOpened = true;
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_payment_methods, null);

            final BottomSheetDialog optionsDialog = new BottomSheetDialog(context, R.style.Material_App_BottomSheetDialog);
            RecyclerView rvPaymentMethods = view.findViewById(R.id.rv_payment_methods);
            rvPaymentMethods.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // The adapter stores the flags on the given PaymentMethod objects, so a choice made
            // here is visible in the caller's list.
            final PaymentMethodsRecyclerAdapter paymentMethodsRecyclerAdapter = new PaymentMethodsRecyclerAdapter(context, paymentMethods);
            rvPaymentMethods.setAdapter(paymentMethodsRecyclerAdapter);
            Button btnConfirm = view.findViewById(R.id.btn_confirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null delegate, confirm does nothing at all, not even the toast.
                    if (selectPaymentMethodDelegate != null) {
                        // The selection is read at tap time from the model flags, so it reflects
                        // the last row tapped.
                        PaymentMethod paymentMethod = paymentMethodsRecyclerAdapter.getSelectedItem();
                        if (paymentMethod != null) {
                            selectPaymentMethodDelegate.onSelectPaymentMethod(paymentMethod);
                        } else {
                            Toast.makeText(context, R.string.select_payment_method, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Not cancelable, so back and outside taps leave it open; only the returned dialog's
            // owner can dismiss it.
            optionsDialog.contentView(view)
                    .heightParam(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .inDuration(500)
                    .cancelable(false)
                    .show();
            isOpened = false;
            return optionsDialog;
        }
        return null;
    }

}
