package com.renrono.mihuaer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
