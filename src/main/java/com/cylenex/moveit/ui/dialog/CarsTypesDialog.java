/*
 * Shows a bottom sheet listing car types. Picking one passes the car to the caller's delegate and
 * then closes the sheet. The static isOpened flag keeps a second sheet from opening while one is
 * showing. Wrapping the caller's delegate lets the adapter's single callback both notify the
 * caller and dismiss the sheet.
 */
package com.cylenex.moveit.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.app.BottomSheetDialog;
import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.SelectCarDelegate;
import com.cylenex.moveit.model.Car;
import com.cylenex.moveit.ui.adapter.CarsTypeRecyclerAdapter;

import java.util.List;

public class CarsTypesDialog {

    /**
     * While set, show() does nothing. It is cleared when the sheet leaves the screen: on dismiss,
     * or with the activity that showed it.
     */
    public static boolean isOpened = false;
    private static SelectCarDelegate privateSelectCarDelegate;

    public static void show(final Context context, List<Car> carList, SelectCarDelegate selectCarDelegate) {
        if (!isOpened) {
            isOpened = true;
            privateSelectCarDelegate = selectCarDelegate;
            // Inflated with no parent because the bottom sheet supplies the container once the
            // view is set as its content.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_car_types, null);

            final BottomSheetDialog optionsDialog = new BottomSheetDialog(context, R.style.Material_App_BottomSheetDialog);
            // The caller is notified before the dismiss, so it gets the car while the sheet is
            // still on screen.
            privateSelectCarDelegate = new SelectCarDelegate() {
                @Override
                public void onSelectCarType(Car car) {
                    selectCarDelegate.onSelectCarType(car);
                    optionsDialog.dismiss();
                }
            };
            RecyclerView rvCarTypes = view.findViewById(R.id.rv_car_types);
            rvCarTypes.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            rvCarTypes.setAdapter(new CarsTypeRecyclerAdapter(context, carList, privateSelectCarDelegate));

            optionsDialog.contentView(view)
                    .heightParam(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .inDuration(500)
                    .cancelable(true)
                    .show();
            // This is the only place in this class that resets the flag. Since the sheet is
            // cancelable, back or an outside tap also clears it here.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    isOpened = false;
                }
            });
        }
    }

}
