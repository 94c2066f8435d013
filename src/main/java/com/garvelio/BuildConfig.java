package com.garvelio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
