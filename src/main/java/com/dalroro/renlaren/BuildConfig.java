package com.dalroro.renlaren;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
