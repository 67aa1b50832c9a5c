/*
 * A reusable bar view that inflates its own layout and exposes three of its views, the title text,
 * the left image and the edit image, so the screen using it sets the title and attaches the back
 * and edit actions.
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
 * A light bar with a back arrow, a centred title and an edit button on the end side.
 */
public class ProfileAppBar extends FrameLayout {

    private TextView tvTitle;
    private ImageView leftImage;
    private ImageView ivEdit;

    public ProfileAppBar(Context context) {
        super(context);
        init(context);
    }

    public ProfileAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Attached to this FrameLayout so the lookups below find the bar's children; an id missing
        // from the layout leaves its getter returning null.
        LayoutInflater.from(context).inflate(R.layout.layout_profile_app_bar, this, true);
        tvTitle = findViewById(R.id.tv_profile_app_bar_title);
        leftImage = findViewById(R.id.iv_profile_app_bar_left);
        ivEdit = findViewById(R.id.iv_profile_app_bar_edit);
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public ImageView getLeftImage() {
        return leftImage;
    }

    public ImageView getIvEdit() {
        return ivEdit;
    }
}
