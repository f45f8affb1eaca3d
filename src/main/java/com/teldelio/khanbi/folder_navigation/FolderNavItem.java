/*
 * A horizontal header view for one folder in a navigation path, holding its name, full path and a
 * display label. The constructor inflates the header layout into this view, then stores the name
 * and path and shows the name followed by a slash. Setters change only the stored strings; the
 * label on screen keeps the text set in the constructor. setTextColor recolours that label from a
 * color resource.
 */
package com.teldelio.khanbi.folder_navigation;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelio.khanbi.R;

public class FolderNavItem extends LinearLayout{

    /* holds title text view*/
    private TextView tv_title;

    private String dirName;
    private String path;
    private String displayPath;


    public FolderNavItem(Context context, String dirName, String path) {
        super(context);
        initViews(context);
        this.path = path;
        this.dirName = dirName;
        // For the name "Music" the label reads "Music/ ".
        displayPath = dirName + "/ ";
        tv_title.setText(displayPath);
    }

    public void setTextColor(int color) {
        // color is a color resource id, resolved against this view's context, not a raw ARGB
        // value.
        tv_title.setTextColor(ContextCompat.getColor(this.getContext(), color));
    }

    private void initViews(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as the root, so the layout's children become children of this
        // LinearLayout.
        li.inflate(R.layout.folder_nav_header_item, this);
        tv_title = findViewById(R.id.tv_title);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(String displayPath) {
        this.displayPath = displayPath;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }
}
