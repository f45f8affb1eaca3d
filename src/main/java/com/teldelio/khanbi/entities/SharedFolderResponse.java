package com.teldelio.khanbi.entities;

import com.google.gson.annotations.SerializedName;
import com.teldelio.khanbi.interfaces.ResponseObject;

public class SharedFolderResponse extends ResponseObject {

    @SerializedName("OrjinalFileName")
    private String orjinalFileName;
    @SerializedName("UserName")
    private String userName;
    /**
     * The date stays the raw string from the response and is never parsed here.
     */
    @SerializedName("Tarih")
    private String tarih;
    @SerializedName("Guid")
    private String guid;

    @SerializedName("MailAdresi")
    private String mailAdresi;
    /**
     * Kept as a string; isDownloaded turns it into a boolean.
     */
    @SerializedName("DosyaIndirildimi")
    private String dosyaIndirildimi;
    private boolean isSelected =false;

    /**
     * getOrjinalFileName :
     * Get The OrjinalFileName String
     */
    public String getOrjinalFileName() {
        return orjinalFileName;
    }

    /**
     * setOrjinalFileName :
     * Set The OrjinalFileName String
     */
    public void setOrjinalFileName(String orjinalFileName) {
        this.orjinalFileName = orjinalFileName;
    }

    /**
     * getUserName :
     * Get The UserName String
     */
    public String getUserName() {
        return userName;
    }

    /**
     * setUserName :
     * Set The UserName String
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * getTarih :
     * Get The Tarih String
     */
    public String getTarih() {
        return tarih;
    }

    /**
     * setTarih :
     * Set The Tarih String
     */
    public void setTarih(String tarih) {
        this.tarih = tarih;
    }

    /**
     * getGuid :
     * Get The Guid String
     */
    public String getGuid() {
        return guid;
    }

    /**
     * setGuid :
     * Set The Guid String
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * getMailAdresi :
     * Get The MailAdresi String
     */
    public String getMailAdresi() {
        return mailAdresi;
    }

    /**
     * setMailAdresi :
     * Set The MailAdresi String
     */
    public void setMailAdresi(String mailAdresi) {
        this.mailAdresi = mailAdresi;
    }

    /**
     * getDosyaIndirildimi :
     * Get The DosyaIndirildimi String
     */
    public String getDosyaIndirildimi() {
        return dosyaIndirildimi;
    }

    /**
     * setDosyaIndirildimi :
     * Set The DosyaIndirildimi String
     */
    public void setDosyaIndirildimi(String dosyaIndirildimi) {
        this.dosyaIndirildimi = dosyaIndirildimi;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected =selected;
    }

    @Override
    public String toString() {
        // Returns only the file name, which is null if the response had no OrjinalFileName.
        return orjinalFileName;
    }

    /**
     * isDownloaded
     * Get download state
     */
    public boolean isDownloaded() {
        // True only for the exact string "1"; null, "0", " 1" or any other value counts as not
        // downloaded.
        return dosyaIndirildimi != null && dosyaIndirildimi.equals("1");
    }
}
