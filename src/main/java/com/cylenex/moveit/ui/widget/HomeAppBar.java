/*
 * A reusable bar view that inflates its own layout and exposes its navigation image and search
 * text, so the screen using it attaches their click actions.
 */
package com.cylenex.moveit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylenex.moveit.R;

/**
 * The map screen's bar: the drawer button and the pickup search field.
 */
public class HomeAppBar extends FrameLayout {

    private ImageView ivNavigation;
    private TextView tvSearch;

    public HomeAppBar(Context context) {
        super(context);
        init(context);
    }

    public HomeAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflated straight into this FrameLayout, so the lookups below search the bar's own
        // children; a layout without those ids leaves the getters returning null.
        LayoutInflater.from(context).inflate(R.layout.layout_home_app_bar, this, true);
        ivNavigation = findViewById(R.id.iv_home_app_bar_navigation);
        tvSearch = findViewById(R.id.tv_home_app_bar_search);
    }

    public ImageView getIvNavigation() {
        return ivNavigation;
    }

    public TextView getTvSearch() {
        return tvSearch;
    }
}
