/*
 * Supplies the rows of the drawer's ListView, each an icon and a label from a NavigationItem, and
 * forwards row taps by position to a NavigationOnClick. Item ids are just the positions.
 */
package com.cylenex.moveit.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.NavigationOnClick;
import com.cylenex.moveit.model.NavigationItem;

import java.util.List;

public class NavigationItemsAdapter extends BaseAdapter {
    private List<NavigationItem> items;
    private LayoutInflater inflater;
    private int oldPosition;
    private Context context;
    private NavigationOnClick navigationOnClick;

    public NavigationItemsAdapter(Context c, List<NavigationItem> items, NavigationOnClick navigationOnClick) {
        this.items = items;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = c;
        this.navigationOnClick = navigationOnClick;
    }

    public int getOldPosition() {
        return oldPosition;
    }

    public void setOldPosition(int oldPosition) {
        this.oldPosition = oldPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NavigationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call instead of reusing convertView, so each bind builds
        // a fresh view and a fresh click listener.
        convertView = inflater.inflate(R.layout.item_navigation, parent, false);
        if (convertView != null) {
            final NavigationItem entry = getItem(position);
            final TextView text = convertView.findViewById(R.id.item_text);
            final ImageView icon = convertView.findViewById(R.id.item_icon);
            text.setText(entry.getName());
            icon.setImageResource(entry.getIcon());
            // Row 4, the logout row in MainActivity's order, shows its icon centered at natural
            // size, while every other row scales its icon to fit. Both branches set the same white
            // circle background.
            if (position == 4) {
                icon.setBackground(context.getResources().getDrawable(R.drawable.bg_circle_white));
                icon.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                icon.setBackground(context.getResources().getDrawable(R.drawable.bg_circle_white));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The captured position goes to navigationOnClick, and MainActivity switches on it to
            // pick the screen.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigationOnClick.onItemPressed(position);
                }
            });

        } else {
            convertView = inflater.inflate(R.layout.item_navigation, parent, false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {    // ignore clicks on the already selected item
                    if (position == oldPosition) {
                        return;
                    }
                    navigationOnClick.onItemPressed(position);
                    oldPosition = position;
                }
            });
        }
        return convertView;
    }
}
