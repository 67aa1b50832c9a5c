package com.cylenex.moveit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylenex.moveit.R;

/**
 * A light bar with a back arrow on the start side and a centred title.
 */
public class GeneralAppBar extends FrameLayout {

    private View rootView;
    private TextView tvTitle;
    private ImageView leftImage;

    public GeneralAppBar(Context context) {
        super(context);
        init(context);
    }

    public GeneralAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_general_app_bar, this, true);
        rootView = findViewById(R.id.rl_general_app_bar);
        tvTitle = findViewById(R.id.tv_general_app_bar_title);
        leftImage = findViewById(R.id.iv_general_app_bar_left);
    }

    /**
     * Returns the bar's own layout, the view that carries the bar's background colour.
     */
    @Override
    public View getRootView() {
        return rootView != null ? rootView : super.getRootView();
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public ImageView getLeftImage() {
        return leftImage;
    }
}
