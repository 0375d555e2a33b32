package com.valtelor.ltapp;

/**
 * Holds permission names prefixed with this app's package so they stay unique.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valtelor.ltapp.permission.C2D_MESSAGE";
    }
}
