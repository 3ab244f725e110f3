package com.lorbelia.tyoudenjisya;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
