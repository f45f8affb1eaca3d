/*
 * Collects the name, location, file and adapter type through chained setters that each return the
 * builder. build passes the current values to FileLocation's four-argument constructor. Any field
 * never set is passed as null. build can be called repeatedly, and each call produces a new
 * FileLocation from the same values.
 */
package com.teldelio.khanbi.base.dialog;

import com.teldelio.khanbi.adapter.AdapterType;
import com.teldelio.khanbi.base.FileLocation;

import java.io.File;

public class FileLocationBuilder {
    private String name;
    private String location;
    private File file;
    private AdapterType adapterType;

    public FileLocationBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public FileLocationBuilder setLocation(String location) {
        this.location = location;
        return this;
    }

    public FileLocationBuilder setFile(File file) {
        this.file = file;
        return this;
    }

    public FileLocationBuilder setAdapterType(AdapterType adapterType) {
        this.adapterType = adapterType;
        return this;
    }

    public FileLocation build(){
        return new FileLocation(name, location, file, adapterType);
    }
}
