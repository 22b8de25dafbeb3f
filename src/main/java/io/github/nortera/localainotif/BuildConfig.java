package io.github.nortera.localainotif;

/** The build's application ID, as Android's build would generate it. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.nortera.localainotif";

    private BuildConfig() { }
}
