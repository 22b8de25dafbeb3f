package io.github.nortera.localainotif;

/**
 * Whether the framework has loaded the module into this app. ModuleMain sets the fields by
 * reflection through the app's own class loader, since the module runs from its own copy of this
 * class.
 */
final class ModuleStatus {
    private static volatile boolean selfHooked;
    private static volatile String frameworkSummary = "LSPosed";

    private ModuleStatus() { }

    static boolean isSelfHooked() {
        return selfHooked;
    }

    static String formatFrameworkSummary() {
        return frameworkSummary;
    }
}
