/*
 * Mutable holder for four strings, Image, NameSurName, UserName and Efor, each with a plain getter
 * and setter. It also keeps a selection flag that overrides the ResponseObject selection
 * accessors.
 */
package com.teldelio.khanbi.entities;

import com.teldelio.khanbi.interfaces.ResponseObject;

public class User extends ResponseObject {
    private String Image;

    private String NameSurName;

    private String UserName;

    private String Efor;

  /**
   * Starts false and is left out of toString, so two users that differ only in selection print the
   * same text.
   */
  private boolean isSelected = false;

    public String getImage ()
    {
        return Image;
    }

    public void setImage (String Image)
    {
        this.Image = Image;
    }

    public String getNameSurName ()
    {
        return NameSurName;
    }

    public void setNameSurName (String NameSurName)
    {
        this.NameSurName = NameSurName;
    }

    public String getUserName ()
    {
        return UserName;
    }

    public void setUserName (String UserName)
    {
        this.UserName = UserName;
    }

    public String getEfor ()
    {
        return Efor;
    }

    public void setEfor (String Efor)
    {
        this.Efor = Efor;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected =isSelected;
    }

    /**
     * Null fields appear as the word null. The output omits the selection flag.
     */
    @Override
    public String toString()
    {
        return "ClassPojo [Image = "+Image+", NameSurName = "+NameSurName+", UserName = "+UserName+", Efor = "+Efor+"]";
    }
}
