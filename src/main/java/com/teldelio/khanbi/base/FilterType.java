package com.teldelio.khanbi.base;

/**
 * The sort orders a list can be filtered by.
 */
public enum FilterType {
    /**
     * Reordering the constants changes their ordinal() values.
     */
    NONE,
    ALPHABETICALLY_INCREASING,
    ALPHABETICALLY_DECREASING,
    NEWEST,
    OLDEST
}
