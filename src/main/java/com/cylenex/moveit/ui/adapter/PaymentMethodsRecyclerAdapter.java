/*
 * Shows payment methods as rows with a name and a radio button, and keeps single selection in each
 * model's selected flag rather than in the views. A tap on a row, or a check of its radio, clears
 * the flag on every item, sets it on that row's item, and rebinds all rows so the radios follow
 * the model. getSelectedItem reads the choice back from those flags. The constructor keeps the
 * caller's list itself, so the flags set here change the caller's objects.
 */
package com.cylenex.moveit.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.moveit.R;
import com.cylenex.moveit.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodsRecyclerAdapter extends RecyclerView.Adapter<PaymentMethodsRecyclerAdapter.ViewHolder> {

    private List<PaymentMethod> paymentMethods = new ArrayList<>();
    private Context mContext;


    public PaymentMethodsRecyclerAdapter(Context context, List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
        this.mContext = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The holder's current adapter position is read here, not the bound position argument;
        // both index the same list.
        final PaymentMethod paymentMethod = paymentMethods.get(holder.getAdapterPosition());
        holder.tvPaymentName.setText(paymentMethod.getName());

        // The radio state is set from the model on every bind because recycled holders keep the
        // state and the listener of the row they showed before; that listener is dropped first.
        holder.rbSelect.setOnCheckedChangeListener(null);
        if (paymentMethod.isSelected()) {
            holder.rbSelect.setChecked(true);
        } else {
            holder.rbSelect.setChecked(false);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every flag before setting this one leaves exactly one item selected
                // after any tap, even if the incoming list had several flagged.
                for (PaymentMethod paymentMethod1 : paymentMethods) {
                    paymentMethod1.setSelected(false);
                }
                paymentMethod.setSelected(true);
                // Every row is rebound because the row that was checked before may be anywhere in
                // the list and must turn its radio off.
                notifyDataSetChanged();
            }
        });

        holder.rbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking is ignored, so a selection can only move, never be cleared. The
                // isSelected guard skips the clear-and-refresh when the item is already the
                // selected one.
                if (isChecked && !paymentMethod.isSelected()) {
                    for (PaymentMethod paymentMethod1 : paymentMethods) {
                        paymentMethod1.setSelected(false);
                    }
                    paymentMethod.setSelected(true);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return paymentMethods.size();
    }


    /**
     * Linear scan that returns the first flagged item, or null when nothing is selected or the
     * list is empty.
     */
    public PaymentMethod getSelectedItem() {
        for (PaymentMethod paymentMethod : paymentMethods) {
            if (paymentMethod.isSelected()) {
                return paymentMethod;
            }
        }
        return null;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvPaymentName;
        private RadioButton rbSelect;


        ViewHolder(View itemView) {
            super(itemView);

            tvPaymentName = itemView.findViewById(R.id.tv_payment_name);
            rbSelect = itemView.findViewById(R.id.rb_select);
        }
    }
}
