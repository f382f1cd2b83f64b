package com.gardaza.ane.java;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
