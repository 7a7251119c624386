package eu.jallara.eegguide;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
