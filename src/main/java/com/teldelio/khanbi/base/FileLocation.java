/*
 * Holds a name with either a local File or a location string plus an AdapterType, and a selection
 * flag that lists toggle through the ResponseObject overrides. Equality and hash cover the four
 * place fields and leave out the selection, so a selected and an unselected copy of one place
 * match in collections.
 */
package com.teldelio.khanbi.base;

import com.teldelio.khanbi.adapter.AdapterType;
import com.teldelio.khanbi.interfaces.ResponseObject;

import java.io.File;

/**
 * A named place: a local file or storage root, or a remote location of a given list type.
 */
public class FileLocation extends ResponseObject {

    private String mName;
    private String mLocation;
    private File mFile;
    private AdapterType mAdapterType;
    private boolean isSelected = false;

    public FileLocation(String name, File file) {
        // A local place: no location string and no adapter type.
        this(name, null, file, null);
    }

    public FileLocation(String name, String location, File file, AdapterType adapterType) {
        mName = name;
        mLocation = location;
        mFile = file;
        mAdapterType = adapterType;
    }

    public File getFile() {
        return mFile;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Two locations are equal when they name the same place, whatever their selection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileLocation)) return false;
        FileLocation other = (FileLocation) o;
        // Null-safe comparison of the three object fields; the adapter type is compared by
        // identity.
        return same(mName, other.mName) && same(mLocation, other.mLocation)
                && same(mFile, other.mFile) && mAdapterType == other.mAdapterType;
    }

    @Override
    public int hashCode() {
        // The same fields as equals, null counting as 0, folded with 31, so equal locations hash
        // alike.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mLocation != null ? mLocation.hashCode() : 0);
        result = 31 * result + (mFile != null ? mFile.hashCode() : 0);
        return 31 * result + (mAdapterType != null ? mAdapterType.hashCode() : 0);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
