/*
 * A fixed icon value and label, plus a selection flag that starts false. The flag is exposed
 * through ResponseObject's overridden isSelected and setSelected, so a shared list adapter can
 * mark this row.
 */
package com.teldelio.khanbi.entities;

import com.teldelio.khanbi.interfaces.ResponseObject;

/**
 * A fixed menu row of a list dialog: an icon and a label.
 */
public class DialogListViewItem extends ResponseObject {

    private int mIcon;
    private String mName;
    private boolean isSelected = false;

    public DialogListViewItem(int icon, String name) {
        this.mIcon = icon;
        this.mName = name;
    }

    public int getIcon() {
        return mIcon;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
