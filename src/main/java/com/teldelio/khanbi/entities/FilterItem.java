/*
 * Holds a name and a FilterType fixed at construction, plus a selection flag that overrides the
 * ResponseObject selection accessors.
 */
package com.teldelio.khanbi.entities;

import com.teldelio.khanbi.base.FilterType;
import com.teldelio.khanbi.interfaces.ResponseObject;

public class FilterItem extends ResponseObject {

    String mName;
    FilterType mFilterType;

    /**
     * Starts false, and only setSelected changes it.
     */
    private boolean isSelected = false;

    public FilterItem(String name,FilterType type){
        this.mName = name;
        this.mFilterType = type;
    }

    public String getName() {
        return mName;
    }

    public FilterType getFilterType() {
        return mFilterType;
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
