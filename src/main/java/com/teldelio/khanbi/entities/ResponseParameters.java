/*
 * Extends the request fields with context for a view and a response: active adapter type, team
 * name, file location, list position, view type, request keys and the server response. Every
 * member is a plain get/set pair with no logic. Whatever a caller stores on one instance is read
 * back unchanged from that same instance.
 */
package com.teldelio.khanbi.entities;

import com.teldelio.khanbi.adapter.AdapterType;
import com.teldelio.khanbi.api.ServerResponse;
import com.teldelio.khanbi.base.FileLocation;
import com.teldelio.khanbi.utils.RequestKeys;

public class ResponseParameters extends RequestBody {

    AdapterType mActiveView;
    String mTeamName;
    FileLocation mFileLocation;
    /**
     * Defaults to 0, as viewType does, so an unset position looks the same as position 0.
     */
    int mPosition;
    private int viewType;
    /**
     * Stays null until setResponse is called.
     */
    private ServerResponse response;
    RequestKeys requestKeys;

    public AdapterType getActiveView() {
        return mActiveView;
    }

    public void setActiveView(AdapterType activeView) {
        this.mActiveView = activeView;
    }

    public RequestKeys getRequestKeys() {
        return requestKeys;
    }

    public void setRequestKeys(RequestKeys requestKeys) {
        this.requestKeys = requestKeys;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public void setTeamName(String teamName) {
        this.mTeamName = teamName;
    }

    public FileLocation getFileLocation() {
        return mFileLocation;
    }

    public void setFileLocation(FileLocation fileLocation) {
        this.mFileLocation = fileLocation;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public ServerResponse getResponse() {
        return response;
    }

    public void setResponse(ServerResponse response) {
        this.response = response;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
