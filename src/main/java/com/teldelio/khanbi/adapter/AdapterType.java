/*
 * Four constants naming the kinds of item list: folders, teams, shared folders and search.
 */
package com.teldelio.khanbi.adapter;

public enum AdapterType {

    FOLDER,
    TEAM,
    SHARED_FOLDER,
    SEARCH

}
