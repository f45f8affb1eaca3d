/*
 * Converts between FolderResponse and a Serializable subclass of it. Each direction builds a new
 * object and copies five properties through their accessors: file name, folder flag, folder path,
 * last date and selection.
 */
package com.teldelio.khanbi.entities;

import java.io.Serializable;

public class FolderResponseWrapper extends FolderResponse implements Serializable{


    /**
     * Only the five copied properties carry across. A null argument, here or in unwrap, throws
     * NullPointerException at the first getter call.
     */
    public static FolderResponseWrapper wrap(FolderResponse response){
        FolderResponseWrapper wrapper = new FolderResponseWrapper();
        wrapper.setFileName(response.getFileName());
        wrapper.setFolder(response.isFolder());
        wrapper.setFolderPath(response.getFolderPath());
        wrapper.setLastDate(response.getLastDate());
        wrapper.setSelected(response.isSelected());
        return wrapper;
    }

    public static FolderResponse unwrap(FolderResponseWrapper wrapper){
        FolderResponse response = new FolderResponse();
        response.setFileName(wrapper.getFileName());
        response.setFolder(wrapper.isFolder());
        response.setFolderPath(wrapper.getFolderPath());
        response.setLastDate(wrapper.getLastDate());
        response.setSelected(wrapper.isSelected());
        return response;
    }
}
