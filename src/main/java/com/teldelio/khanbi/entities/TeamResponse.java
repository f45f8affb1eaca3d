package com.teldelio.khanbi.entities;

import com.google.gson.annotations.SerializedName;
import com.teldelio.khanbi.interfaces.ResponseObject;

/**
 * One team of the team list: a shared top folder with its id and display name.
 */
public class TeamResponse extends ResponseObject {

    /**
     * These fields are set only by Gson from the reply, since there are no setters.
     */
    @SerializedName("Guid")
    private String guid;
    @SerializedName("FolderName")
    private String folderName;
    /**
     * This is UI state, not part of the reply, and it starts unselected.
     */
    private boolean isSelected = false;

    public String getGuid() {
        return guid;
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
