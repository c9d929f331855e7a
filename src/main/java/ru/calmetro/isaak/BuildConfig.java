package ru.calmetro.isaak;

public final class BuildConfig {

    public static final boolean DEBUG = false;

}
