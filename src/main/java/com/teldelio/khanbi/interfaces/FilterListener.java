/*
 * Callback told which FilterType the user selected.
 */
package com.teldelio.khanbi.interfaces;

import com.teldelio.khanbi.base.FilterType;

public interface FilterListener {
    public void onFilterSelected(FilterType type);
}
