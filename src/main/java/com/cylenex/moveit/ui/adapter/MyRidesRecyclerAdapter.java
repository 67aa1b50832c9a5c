/*
 * Lists rides as rows of from, to and status, reports taps to a ClickRideDelegate and asks a
 * LoadMoreDelegate for another page as the user nears the end. Once the adapter holds items,
 * setList adds to the stored list in place, so later pages go into the list object that was handed
 * in first.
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
import com.cylenex.moveit.interfaces.ClickRideDelegate;
import com.cylenex.moveit.interfaces.LoadMoreDelegate;
import com.cylenex.moveit.model.Order;

import java.util.ArrayList;
import java.util.List;

public class MyRidesRecyclerAdapter extends RecyclerView.Adapter<MyRidesRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private List<Order> orders = new ArrayList<>();
    private ClickRideDelegate clickRideDelegate;
    private LoadMoreDelegate loadMoreDelegate;

    public MyRidesRecyclerAdapter(Context context, List<Order> orders, ClickRideDelegate clickRideDelegate, LoadMoreDelegate loadMoreDelegate) {
        this.mContext = context;
        this.orders = orders;
        this.clickRideDelegate = clickRideDelegate;
        this.loadMoreDelegate = loadMoreDelegate;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_ride, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Order order = orders.get(holder.getAdapterPosition());
        // Names shorter than 55 characters are shown in full. Longer ones keep their first 52
        // characters plus "...", so a 60-character name is shown as 55 characters.
        String from = order.getSrcName().length() < 55 ? order.getSrcName() : order.getSrcName().substring(0, 52) + "...";
        String to = order.getDesName().length() < 55 ? order.getDesName() : order.getDesName().substring(0, 52) + "...";
        holder.tvFrom.setText(from);
        holder.tvTo.setText(to);
        holder.tvStatus.setText(order.getStatus());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickRideDelegate != null) {
                    clickRideDelegate.onClickRide(order);
                }
            }
        });

        // Binding the third row from the end asks for more and passes the current count as the
        // offset: with 20 orders, binding position 17 calls loadMore(20). With fewer than 3 items
        // this never fires, and if that row is bound again while scrolling, it asks again.
        if (position == getItemCount() - 3) {
            if (loadMoreDelegate != null) {
                loadMoreDelegate.loadMore(getItemCount());
            }
        }
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvFrom, tvTo, tvStatus;

        ViewHolder(View view) {
            super(view);
            tvStatus = view.findViewById(R.id.tv_status);
            tvTo = view.findViewById(R.id.tv_to);
            tvFrom = view.findViewById(R.id.tv_from);
        }
    }

    /**
     * An empty adapter takes the list itself and redraws everything. Otherwise the page is
     * appended and only its range is announced: 20 existing plus 10 new notifies positions 20 to
     * 29.
     */
    public void setList(List<Order> list) {
        if (getItemCount() == 0) {
            this.orders = list;
            notifyDataSetChanged();
        } else {
            int orderItemsCount = getItemCount();
            this.orders.addAll(list);
            notifyItemRangeInserted(orderItemsCount, list.size());
        }
    }
}
