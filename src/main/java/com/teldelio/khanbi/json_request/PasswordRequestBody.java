/*
 * Gson writes the three fields under the server's key names. Each field stays null until its
 * setter is called. No check is made here that the new password and its confirmation match.
 */
package com.teldelio.khanbi.json_request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of User/PasswordChange.
 */
public class PasswordRequestBody {

    @SerializedName("OldPassword")
    private String oldPassword;
    @SerializedName("NewPassword")
    private String newPassword;
    @SerializedName("ConfirmPassword")
    private String confirmPassword;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }
}
