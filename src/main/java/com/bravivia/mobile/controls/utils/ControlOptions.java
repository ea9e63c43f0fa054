/*
 * Holds per-control option values under small integer keys, with KEY_READ_ONLY as the one key
 * defined here; values are stored untyped and cast back when read.
 */
package com.bravivia.mobile.controls.utils;

import android.util.SparseArray;

public class ControlOptions {
    public static final Integer KEY_READ_ONLY = 0;

    private final SparseArray<Object> myOptions;

    public ControlOptions(){
        myOptions = new SparseArray<>(1);
    }

    public Boolean getBoolean(Integer key){
        // Returns null when the key was never set, so callers see three states rather than two.
        return (Boolean) myOptions.get(key);
    }

    public void putBoolean(Integer key, Boolean value){
        myOptions.put(key, value);
    }
}
