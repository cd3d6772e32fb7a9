package com.pz.guessage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
