package com.elveren;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
