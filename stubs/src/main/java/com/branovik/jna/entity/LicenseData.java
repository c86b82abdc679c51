// Stand-in for the maker's native licence library, which can't be had here.
package com.branovik.jna.entity;

public class LicenseData {

    private int instanceCount;

    public int getInstanceCount() {
        return instanceCount;
    }
}
