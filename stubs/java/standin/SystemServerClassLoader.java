/*
 * Stand-in for system_server's class loader, handed to the module as
 * SystemServerStartingParam.getClassLoader(): it defines the notification service stand-in
 * (stubs/system_server, which the pom builds into target/system-server) under its real names, ahead
 * of Android's classes of those names in Robolectric's sandbox, and leaves every other class to
 * its parent, the app's loader.
 */
package standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public final class SystemServerClassLoader extends URLClassLoader {
    public SystemServerClassLoader(ClassLoader parent) throws MalformedURLException {
        super(new URL[]{new File("target/system-server/").toURI().toURL()}, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> own = findLoadedClass(name);
            if (own == null && findResource(name.replace('.', '/') + ".class") != null) {
                own = findClass(name);
            }
            if (own == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(own);
            return own;
        }
    }
}
