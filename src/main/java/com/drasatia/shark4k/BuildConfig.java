package com.drasatia.shark4k;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
