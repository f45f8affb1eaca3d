/*
 * Holds a MenuLink and a MenuTranslate string, each with a plain getter and setter.
 */
package com.teldelio.khanbi.entities;

public class SubMenu {
    private String MenuLink;

    private String MenuTranslate;

    public String getMenuLink ()
    {
        return MenuLink;
    }

    public void setMenuLink (String MenuLink)
    {
        this.MenuLink = MenuLink;
    }

    public String getMenuTranslate ()
    {
        return MenuTranslate;
    }

    public void setMenuTranslate (String MenuTranslate)
    {
        this.MenuTranslate = MenuTranslate;
    }

    /**
     * Prints both fields under the ClassPojo label, with null fields shown as null.
     */
    @Override
    public String toString()
    {
        return "ClassPojo [MenuLink = "+MenuLink+", MenuTranslate = "+MenuTranslate+"]";
    }
}
