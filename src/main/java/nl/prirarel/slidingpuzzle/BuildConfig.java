package nl.prirarel.slidingpuzzle;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
