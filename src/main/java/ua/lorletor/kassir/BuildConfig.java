package ua.lorletor.kassir;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
