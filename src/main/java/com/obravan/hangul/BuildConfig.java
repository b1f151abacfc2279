package com.obravan.hangul;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
