package com.teldelio.khanbi.entities;

import com.teldelio.khanbi.interfaces.ResponseObject;

/**
 * A device contact with an e-mail address, offered when a link is sent by e-mail.
 */
public class UserEmail extends ResponseObject {

    private String name;
    private String email;
    private boolean isSelected = false;

    /**
     * Made from a device contact, not parsed from a reply. name may be null and is read only by
     * toString.
     */
    public UserEmail(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    @Override
    public String toString() {
        // The row text: "name <address>", or the address alone for a contact without a name.
        return name == null ? email : name + " <" + email + ">";
    }
}
