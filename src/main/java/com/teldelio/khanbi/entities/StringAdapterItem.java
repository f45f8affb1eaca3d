/*
 * Holds one fixed string and a selection flag that starts false. The flag is reached through
 * ResponseObject's overridden isSelected and setSelected, so generic adapters can toggle the row.
 */
package com.teldelio.khanbi.entities;

import com.teldelio.khanbi.interfaces.ResponseObject;

/**
 * A selectable row of plain text.
 */
public class StringAdapterItem extends ResponseObject {

    private String mName;
    private boolean isSelected = false;

    public StringAdapterItem(String name) {
        this.mName = name;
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
