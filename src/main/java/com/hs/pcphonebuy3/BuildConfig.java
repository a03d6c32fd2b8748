package com.hs.pcphonebuy3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
