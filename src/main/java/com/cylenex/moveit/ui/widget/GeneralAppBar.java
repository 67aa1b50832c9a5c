/*
 * A reusable app bar view that inflates its own layout and hands out its title text and left
 * image, so the screen using it sets the text and the back action, as SettingsFragment does.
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
 * A bar with a back arrow on the start side and a centred title, over the window's background.
 */
public class GeneralAppBar extends FrameLayout {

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
        // Attaching to this FrameLayout puts the layout's views inside the bar, so the lookups
        // below find them; both constructors run this, so the bar works from XML and from code.
        LayoutInflater.from(context).inflate(R.layout.layout_general_app_bar, this, true);
        tvTitle = findViewById(R.id.tv_general_app_bar_title);
        leftImage = findViewById(R.id.iv_general_app_bar_left);
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public ImageView getLeftImage() {
        return leftImage;
    }
}
