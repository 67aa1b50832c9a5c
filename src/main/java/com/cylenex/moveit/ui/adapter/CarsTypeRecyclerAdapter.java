/*
 * Shows car types as rows of names and hands the tapped Car to a SelectCarDelegate. The list from
 * the constructor or setItems is kept by reference, not copied.
 */
package com.cylenex.moveit.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.SelectCarDelegate;
import com.cylenex.moveit.model.Car;

import java.util.ArrayList;
import java.util.List;

public class CarsTypeRecyclerAdapter extends RecyclerView.Adapter<CarsTypeRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private List<Car> cars = new ArrayList<>();
    private SelectCarDelegate selectCarDelegate;

    public CarsTypeRecyclerAdapter(Context context, List<Car> carList, SelectCarDelegate selectCarDelegate) {
        this.cars = carList;
        this.mContext = context;
        this.selectCarDelegate = selectCarDelegate;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The car is read at the holder's adapter position and captured by the click listener, so
        // a tap reports the car this row was last bound to. With a null delegate, taps do nothing.
        final Car car = cars.get(holder.getAdapterPosition());
        holder.tvCarType.setText(car.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectCarDelegate != null) {
                    selectCarDelegate.onSelectCarType(car);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCarType;

        ViewHolder(View view) {
            super(view);
            tvCarType = view.findViewById(R.id.tv_car_type);
        }
    }

    /**
     * Takes the new list as it is and redraws every row. A null list would make getItemCount
     * throw.
     */
    public void setItems(List<Car> list) {
        cars = list;
        notifyDataSetChanged();
    }
}
