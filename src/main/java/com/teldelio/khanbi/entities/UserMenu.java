/*
 * Describes one menu entry with MenuTuru, MenuLink, MenuTranslate and MenuIcon strings and an
 * array of SubMenu children. All of them are set and read through plain accessors with no checks.
 */
package com.teldelio.khanbi.entities;

import java.util.Arrays;

public class UserMenu {
    private String MenuTuru;

    private String MenuLink;

    private String MenuTranslate;

    private String MenuIcon;

    /**
     * The setter stores the caller's array reference and the getter returns that same reference.
     * Changes made to the array elsewhere therefore show up here, and the field stays null until
     * it is set.
     */
    private com.teldelio.khanbi.entities.SubMenu[] SubMenu;

    public String getMenuTuru ()
    {
        return MenuTuru;
    }

    public void setMenuTuru (String MenuTuru)
    {
        this.MenuTuru = MenuTuru;
    }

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

    public String getMenuIcon ()
    {
        return MenuIcon;
    }

    public void setMenuIcon (String MenuIcon)
    {
        this.MenuIcon = MenuIcon;
    }

    public com.teldelio.khanbi.entities.SubMenu[] getSubMenu ()
    {
        return SubMenu;
    }

    public void setSubMenu (com.teldelio.khanbi.entities.SubMenu[] SubMenu)
    {
        this.SubMenu = SubMenu;
    }

    /**
     * Arrays.toString prints null for a null array, and otherwise prints each SubMenu through its
     * own toString inside brackets.
     */
    @Override
    public String toString() {
        return "UserMenu{" +
                "MenuTuru='" + MenuTuru + '\'' +
                ", MenuLink='" + MenuLink + '\'' +
                ", MenuTranslate='" + MenuTranslate + '\'' +
                ", MenuIcon='" + MenuIcon + '\'' +
                ", SubMenu=" + Arrays.toString(SubMenu) +
                '}';
    }
}
