package io.github.nortera.localainotif;

import android.app.Application;

/**
 * The application of every Robolectric run here (robolectric.properties): does the host's part
 * Robolectric leaves out, giving the app the native library directory Android extracts its
 * libraries to, which is where the pom builds the native stand-in (java.library.path).
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        super.onCreate();
    }
}
