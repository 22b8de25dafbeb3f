/*
 * Stand-in for the libxposed API library (API 101): the base of a module's entry class.
 */
package io.github.libxposed.api;

public abstract class XposedModule extends XposedInterfaceWrapper implements XposedModuleInterface {
    public XposedModule() { }
}
