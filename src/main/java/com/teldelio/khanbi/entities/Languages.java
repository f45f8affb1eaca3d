/*
 * Plain mutable holder for four strings of a language entry: LanguageText, LanguageCode, FirmaKodu
 * and LanguageID. Each has a getter and a setter, and none of them is validated.
 */
package com.teldelio.khanbi.entities;

public class Languages {
    /**
     * Like the other three fields, this stays null until its setter is called.
     */
    private String LanguageText;

    private String LanguageCode;

    private String FirmaKodu;

    private String LanguageID;

    public String getLanguageText ()
    {
        return LanguageText;
    }

    public void setLanguageText (String LanguageText)
    {
        this.LanguageText = LanguageText;
    }

    public String getLanguageCode ()
    {
        return LanguageCode;
    }

    public void setLanguageCode (String LanguageCode)
    {
        this.LanguageCode = LanguageCode;
    }

    public String getFirmaKodu ()
    {
        return FirmaKodu;
    }

    public void setFirmaKodu (String FirmaKodu)
    {
        this.FirmaKodu = FirmaKodu;
    }

    public String getLanguageID ()
    {
        return LanguageID;
    }

    public void setLanguageID (String LanguageID)
    {
        this.LanguageID = LanguageID;
    }

    /**
     * Prints all four fields under the label ClassPojo. A null field appears as the word null
     * rather than causing a failure.
     */
    @Override
    public String toString()
    {
        return "ClassPojo [LanguageText = "+LanguageText+", LanguageCode = "+LanguageCode+", FirmaKodu = "+FirmaKodu+", LanguageID = "+LanguageID+"]";
    }
}
