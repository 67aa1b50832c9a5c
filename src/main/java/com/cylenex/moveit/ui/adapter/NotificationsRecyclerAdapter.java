/*
 * Shows notifications as title and body cards styled by whether each has been seen, and asks a
 * LoadMoreDelegate for another page as the list nears its end. setList takes the first list itself
 * and appends later pages into it.
 */
package com.cylenex.moveit.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.LoadMoreDelegate;
import com.cylenex.moveit.model.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationsRecyclerAdapter extends RecyclerView.Adapter<NotificationsRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private List<Notification> notifications = new ArrayList<>();
    private final LoadMoreDelegate loadMoreDelegate;

    public NotificationsRecyclerAdapter(Context context, List<Notification> notifications,
                                        LoadMoreDelegate loadMoreDelegate) {
        this.mContext = context;
        this.notifications = notifications;
        this.loadMoreDelegate = loadMoreDelegate;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The row is read by the position argument, not the holder's adapter position as in the
        // other adapters here.
        Notification notification = notifications.get(position);
        holder.tvTitle.setText(notification.getTitle());
        holder.tvBody.setText(notification.getBody());

        // Seen notifications get the gray icon and the seen header shape. Unseen ones get the
        // other icon and the regular header. Both branches set both views because holders are
        // reused between rows.
        if (notification.isSeen()) {
            holder.ivNotification.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_notifications_gray));
            holder.cvHeader.setBackgroundResource(R.drawable.bg_shape_notification_header_seen);
        } else {
            holder.ivNotification.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_notifications_no_circle));
            holder.cvHeader.setBackgroundResource(R.drawable.bg_shape_notification_header);
        }

        // With 15 notifications, binding position 12 calls loadMore(15), so the count serves as
        // the offset of the next page. With fewer than 3 items this never fires.
        if (position == getItemCount() - 3) {
            if (loadMoreDelegate != null) {
                loadMoreDelegate.loadMore(getItemCount());
            }
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvBody;
        ImageView ivNotification;
        View cvHeader;

        ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_notification_title);
            tvBody = view.findViewById(R.id.tv_notification_body);
            ivNotification = view.findViewById(R.id.iv_notification);
            cvHeader = view.findViewById(R.id.cv_header);
        }
    }

    /**
     * On an empty adapter, the given list becomes the backing list. Later calls append into it and
     * announce only the new range from the old count: 15 existing plus 5 new inserts positions 15
     * to 19.
     */
    public void setList(List<Notification> list) {
        if (getItemCount() == 0) {
            this.notifications = list;
            notifyDataSetChanged();
        } else {
            int notificationItemsCount = getItemCount();
            this.notifications.addAll(list);
            notifyItemRangeInserted(notificationItemsCount, list.size());
        }
    }
}
