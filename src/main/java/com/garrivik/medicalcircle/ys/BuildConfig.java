package com.garrivik.medicalcircle.ys;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
