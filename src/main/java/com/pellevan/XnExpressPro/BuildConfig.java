package com.pellevan.XnExpressPro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
