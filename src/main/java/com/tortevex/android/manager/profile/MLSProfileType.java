/*
 * Names the profile sources, each with a fixed integer code from 0 to 3 read through getCode.
 */
package com.tortevex.android.manager.profile;

public enum MLSProfileType {
    Unknown(0), MyLife(1), Cadillac(2), Other(3);
    
    private MLSProfileType(int code) {
        this.code = code;
    }
    
    private int code;
    
    public int getCode() {
        return code;
    }
}
