package pl.renvabex.babysoundslite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
