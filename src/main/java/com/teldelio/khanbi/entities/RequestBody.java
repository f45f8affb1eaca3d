package com.teldelio.khanbi.entities;

import com.google.gson.annotations.SerializedName;

public class RequestBody {

    @SerializedName("Path")
    private String path;
    @SerializedName("FolderName")
    private String folderName;
    @SerializedName("FileName")
    private String fileName;
    @SerializedName("Search")
    private String search;
    @SerializedName("NewFolderName")
    private String newFolderName;
    @SerializedName("NewFileName")
    private String newFileName;
    @SerializedName("TargetPath")
    private String targetPath;
    @SerializedName("TeamGuid")
    private String teamGuid;
    @SerializedName("SharedUser")
    private String sharedUser;
    @SerializedName("Mail")
    private String mail;
    @SerializedName("Mesaj")
    private String mesaj;
    @SerializedName("TeamUser")
    private String teamUser;
    @SerializedName("Guid")
    private String guid;
    /**
     * DeleteDay has its key mapped like the other fields, though its accessors sit after toString.
     */
    @SerializedName("DeleteDay")
    private String deleteDay;


    /**
     * getSearch :
     * Get Search Value (String)
     */
    public String getSearch() {
        return search;
    }

    /**
     * setSearch :
     * Set Search Value (String)
     */
    public void setSearch(String search) {
        this.search = search;
    }

    /**
     * getFolderName :
     * Get FolderName Value (String)
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * setFolderName :
     * Set FolderName Value (String)
     */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * getPath :
     * Get Path Value (String)
     */
    public String getPath() {
        return path;
    }

    /**
     * setPath :
     * Set Path Value (String)
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * getFileName :
     * Get FileName Value (String)
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * setFileName :
     * Set FileName Value (String)
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * getNewFolderName :
     * Get NewFolderName Value (String)
     */
    public String getNewFolderName() {
        return newFolderName;
    }

    /**
     * setNewFolderName :
     * Set NewFolderName Value (String)
     */
    public void setNewFolderName(String newFolderName) {
        this.newFolderName = newFolderName;
    }

    /**
     * getNewFileName :
     * Get NewFileName Value (String)
     */
    public String getNewFileName() {
        return newFileName;
    }

    /**
     * setNewFileName :
     * Set NewFileName Value (String)
     */
    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }

    /**
     * getTargetPath :
     * Get TargetPath Value (String)
     */
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * setTargetPath :
     * Set TargetPath Value (String)
     */
    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * getTeamGuid :
     * Get TeamGuid Value (String)
     */
    public String getTeamGuid() {
        return teamGuid;
    }

    /**
     * setTeamGuid :
     * Set TeamGuid Value (String)
     */
    public void setTeamGuid(String teamGuid) {
        this.teamGuid = teamGuid;
    }

    /**
     * getSharedUser :
     * Get SharedUser Value (String)
     */
    public String getSharedUser() {
        return sharedUser;
    }

    /**
     * setSharedUser :
     * Set SharedUser Value (String)
     */
    public void setSharedUser(String sharedUser) {
        this.sharedUser = sharedUser;
    }

    /**
     * getMail :
     * Get Mail Value (String)
     */
    public String getMail() {
        return mail;
    }

    /**
     * setMail :
     * Set Mail Value (String)
     */
    public void setMail(String mail) {
        this.mail = mail;
    }

    /**
     * getMesaj :
     * Get Mesaj Value (String)
     */
    public String getMesaj() {
        return mesaj;
    }

    /**
     * setMesaj :
     * Set Mesaj Value (String)
     */
    public void setMesaj(String mesaj) {
        this.mesaj = mesaj;
    }

    /**
     * getTeamUser :
     * Get TeamUser Value (String)
     */
    public String getTeamUser() {
        return teamUser;
    }

    /**
     * setTeamUser :
     * Set TeamUser Value (String)
     */
    public void setTeamUser(String teamUser) {
        this.teamUser = teamUser;
    }

    /**
     * getGuid :
     * Get Guid Value (String)
     */
    public String getGuid() {
        return guid;
    }

    /**
     * setGuid :
     * Set Guid Value (String)
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String toString() {
        // This lists every field except deleteDay.
        return "RequestBody{" +
                "path='" + path + '\'' +
                ", folderName='" + folderName + '\'' +
                ", fileName='" + fileName + '\'' +
                ", search='" + search + '\'' +
                ", newFolderName='" + newFolderName + '\'' +
                ", newFileName='" + newFileName + '\'' +
                ", targetPath='" + targetPath + '\'' +
                ", teamGuid='" + teamGuid + '\'' +
                ", sharedUser='" + sharedUser + '\'' +
                ", mail='" + mail + '\'' +
                ", mesaj='" + mesaj + '\'' +
                ", teamUser='" + teamUser + '\'' +
                ", guid='" + guid + '\'' +
                '}';
    }

    public String getDeleteDay() {
        return deleteDay;
    }

    public void setDeleteDay(String deleteDay) {
        this.deleteDay = deleteDay;
    }
}
