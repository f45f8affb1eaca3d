/*
 * Builds one row of a slide-out menu by inflating a left or right layout into itself, picked from
 * the direction given to a constructor, and holds its icon, title, selector image and a container
 * for child rows. addSubMenuItem both records a child and places it in that container. showSubMenu
 * then toggles the container and, through updateSelector, the selector image. updateSubSelector
 * hands a title to every child so each can mark itself chosen or not. Each constructor assigns
 * direction before calling initViews, which reads it.
 */
package com.teldelio.khanbi.custom_reside_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelio.khanbi.R;

import java.util.ArrayList;
import java.util.List;

public class ResideMenuItem extends LinearLayout {

    /**
     * item icon
     */
    private ImageView iv_icon;
    /**
     * item title
     */
    private TextView tv_title;
    /**
     * Flipped only by updateSelector and only on rows that have children; it moves between VISIBLE
     * and INVISIBLE, so it keeps its layout space either way.
     */
    private ImageView selector;
    private LinearLayout subMenuContainer;

    /**
     * Null until the first addSubMenuItem call; the methods that read it treat null and empty
     * alike as having no children.
     */
    private List<ResideSubMenuItem> subMenuItems;
    private int direction;

    public ResideMenuItem(Context context, int direction) {
        super(context);
        this.direction = direction;
        initViews(context);
    }

    public ResideMenuItem(Context context, int icon, int title, int direction) {
        super(context);
        this.direction = direction;
        initViews(context);
        iv_icon.setImageResource(icon);
        tv_title.setText(title);
    }

     public ResideMenuItem(Context context, int icon, String title, int direction) {
        super(context);
        this.direction = direction;
        initViews(context);
        iv_icon.setImageResource(icon);
        tv_title.setText(title);
    }

    /**
     * Inflating with this view as the root makes the layout's children this row's own children,
     * which is why the findViewById lookups below find them.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // direction 1 is the right-hand menu
        if (direction == ResideMenu.DIRECTION_RIGHT)
            inflater.inflate(R.layout.residemenu_item_right, this);
        else
            inflater.inflate(R.layout.residemenu_item_left, this);

        subMenuContainer = (LinearLayout) findViewById(R.id.subMenuContainer);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_title = (TextView) findViewById(R.id.tv_title);
        selector = (ImageView) findViewById(R.id.selector);
    }

    public void addSubMenuItem(ResideSubMenuItem subMenuItem)
    {
        if (subMenuItems == null)
            subMenuItems = new ArrayList<>();
        subMenuItems.add(subMenuItem);
        // Adding to both the list and the container keeps them in the same order; the list is what
        // updateSubSelector walks.
        subMenuContainer.addView(subMenuItem);
    }

    /**
     * Each call flips the container between GONE and VISIBLE, so two calls restore the starting
     * state; the selector is flipped in the same call.
     */
    public void showSubMenu()
    {
        updateSelector();
        if (subMenuContainer.getVisibility() == View.GONE)
        {
            subMenuContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            subMenuContainer.setVisibility(View.GONE);
        }
    }

    public void setIcon(int id)
    {
        iv_icon.setImageResource(id);
    }

    public void setTitle(int title)
    {
        tv_title.setText(title);
    }

    public void setTitle(String title)
    {
        tv_title.setText(title);
    }

    /**
     * Each child compares its own title to this one, so only children whose text equals it exactly
     * show as chosen and all the others are reset.
     */
    public void updateSubSelector(String title)
    {
        if (subMenuItems != null && subMenuItems.size() > 0)
        {
            for(ResideSubMenuItem subMenuItem : subMenuItems)
            {
                 subMenuItem.updateSelector(title);
            }
        }
    }

    /**
     * Rows with no children keep the selector as the layout set it; on other rows a selector that
     * is VISIBLE or GONE becomes INVISIBLE, and an INVISIBLE one becomes VISIBLE.
     */
    public void updateSelector()
    {
        if (subMenuItems != null && subMenuItems.size() > 0)
        {
            if (selector.getVisibility() == View.INVISIBLE) {
                selector.setVisibility(View.VISIBLE);
            } else {
                selector.setVisibility(View.INVISIBLE);
            }
        }
    }
}
