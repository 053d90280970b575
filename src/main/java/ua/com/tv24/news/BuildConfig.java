package ua.com.tv24.news;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
