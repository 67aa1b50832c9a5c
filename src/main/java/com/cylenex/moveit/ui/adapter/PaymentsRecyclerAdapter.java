/*
 * Shows payment history rows with value, method and creation date, and pages them in. Binding the
 * third-from-last row asks the load-more delegate for more, passing the current item count, and
 * setList adds the page that comes back. Tapping a row passes that payment's order id to the click
 * delegate. Either delegate may be null, and then that action does nothing.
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
import com.cylenex.moveit.interfaces.ClickPaymentDelegate;
import com.cylenex.moveit.interfaces.LoadMoreDelegate;
import com.cylenex.moveit.model.Payment;

import java.util.ArrayList;
import java.util.List;

public class PaymentsRecyclerAdapter extends RecyclerView.Adapter<PaymentsRecyclerAdapter.ViewHolder> {

    private List<Payment> payments = new ArrayList<>();
    private Context mContext;
    private LoadMoreDelegate loadMoreDelegate;
    private ClickPaymentDelegate clickPaymentDelegate;

    public PaymentsRecyclerAdapter(Context context,
                                   List<Payment> payments,
                                   ClickPaymentDelegate clickPaymentDelegate,
                                   LoadMoreDelegate loadMoreDelegate) {
        this.mContext = context;
        this.payments = payments;
        this.clickPaymentDelegate = clickPaymentDelegate;
        this.loadMoreDelegate = loadMoreDelegate;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Payment payment = payments.get(holder.getAdapterPosition());
        holder.tvValue.setText(payment.getPayValue());
        holder.tvType.setText(payment.getPayMethod());
        holder.tvDate.setText(payment.getCreatedAt());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickPaymentDelegate != null) {
                    // The order id is sent, not a payment id, through the delegate's ride
                    // callback.
                    clickPaymentDelegate.onClickRide(payment.getOrderId());
                }
            }
        });


        // Request the next page shortly before the end of the list is reached
        if (position == getItemCount() - 3) {
            // Example: with 20 items, binding position 17 calls loadMore(20). With fewer than 3
            // items the target position is negative, so no request is made from here.
            if (loadMoreDelegate != null) {
                loadMoreDelegate.loadMore(getItemCount());
            }
        }
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    /**
     * On an empty adapter the given list becomes the backing list and everything is redrawn.
     * Otherwise its items are appended to the current list and only the new range is announced.
     */
    public void setList(List<Payment> list) {
        if (getItemCount() == 0) {
            this.payments = list;
            notifyDataSetChanged();
        } else {
            // The count is taken before addAll because afterwards it would include the new items.
            // Example: 20 existing and 10 new gives an insert of 10 at position 20.
            int count = getItemCount();
            this.payments.addAll(list);
            notifyItemRangeInserted(count, list.size());
        }
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvValue;
        private TextView tvType;
        private TextView tvDate;

        ViewHolder(View itemView) {
            super(itemView);
            tvValue = itemView.findViewById(R.id.tv_value);
            tvType = itemView.findViewById(R.id.tv_type);
            tvDate = itemView.findViewById(R.id.tv_date);
        }
    }

}
