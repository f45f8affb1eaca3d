/*
 * Builds one child row of a menu row, inflating a layout picked by direction and holding two icon
 * resources so it can switch between a chosen and an unchosen look. updateSelector compares the
 * shown title with a given one and sets the icon and indicator to match, and getTitle returns that
 * same text. The row starts with the inactive icon, and the indicator keeps the layout's
 * visibility until updateSelector is first called.
 */
package com.teldelio.khanbi.custom_reside_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelio.khanbi.R;

public class ResideSubMenuItem extends LinearLayout {

    /**
     * item icon
     */
    private ImageView iv_icon;
    /**
     * item title
     */
    private TextView tv_title;

    private RelativeLayout itemSelectedIndicator;

    private int inactiveIcon;
    private int activeIcon;

    private int direction;

    /**
     * Note the argument order, active icon before inactive; the row is first drawn with
     * inactiveIcon.
     */
    public ResideSubMenuItem(Context context, int activeIcon, int inactiveIcon, String title, int direction) {
        super(context);
        this.direction = direction;
        initViews(context);
        iv_icon.setImageResource(inactiveIcon);
        tv_title.setText(title);
        this.inactiveIcon = inactiveIcon;
        this.activeIcon = activeIcon;
    }

    /**
     * Both layouts must contain the three ids looked up below, since updateSelector uses all three
     * views.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // direction 1 is the right-hand menu
        if (direction == ResideMenu.DIRECTION_RIGHT)
            inflater.inflate(R.layout.residemenu_sub_item_right, this);
        else
            inflater.inflate(R.layout.residemenu_item_left, this);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_title = (TextView) findViewById(R.id.tv_title);
        itemSelectedIndicator = (RelativeLayout) findViewById(R.id.item_selected_indicator);
    }

    public String getTitle()
    {
        return tv_title.getText().toString();
    }

    /**
     * The comparison uses equals on the displayed text, so it is case sensitive and a null title
     * never matches; on no match the indicator goes GONE and frees its space.
     */
    public void updateSelector(String title)
    {
        if (tv_title.getText().toString().equals(title))
        {
            itemSelectedIndicator.setVisibility(View.VISIBLE);
            iv_icon.setImageResource(activeIcon);
        }
        else
        {
            iv_icon.setImageResource(inactiveIcon);
            itemSelectedIndicator.setVisibility(View.GONE);
        }
    }

}
