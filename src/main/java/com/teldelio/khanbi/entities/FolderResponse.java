package com.teldelio.khanbi.entities;

import com.google.gson.annotations.SerializedName;
import com.teldelio.khanbi.interfaces.ResponseObject;

import java.io.Serializable;

/**
 * One file or folder of a listing or search reply.
 */
public class FolderResponse extends ResponseObject implements Serializable {

    @SerializedName("FileName")
    private String fileName;
    @SerializedName("Folder")
    private boolean folder;
    /**
     * For a folder its own full path; for a file the folder it lies in.
     */
    @SerializedName("FolderPath")
    private String folderPath;
    /**
     * Kept as the raw "yyyy-MM-dd'T'HH:mm:ss" text; sorted as text.
     */
    @SerializedName("LastDate")
    private String lastDate;
    /**
     * The folder the item lies in.
     */
    @SerializedName("Path")
    private String path;
    /**
     * Size and SizeType are kept as the strings received. Nothing here parses them as numbers.
     */
    @SerializedName("Size")
    private String size;
    @SerializedName("SizeType")
    private String sizeType;
    private boolean isSelected = false;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }

    public String getSizeType() {
        return sizeType;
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
