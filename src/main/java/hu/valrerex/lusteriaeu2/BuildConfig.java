package hu.valrerex.lusteriaeu2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
