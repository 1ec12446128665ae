/**
 * Refreshes AppHost and sleeps for AppHost.timeoutMs. Then, holding the lock of the AppHost class
 * object, it unpauses AppHost, adjusts its flags and refreshes again, unless started was set by
 * then. An interrupted sleep is ignored.
 */
final class DbInitThread extends Thread {
    public boolean started = false;
    /** The class whose lock serialises the loaders (the one AppHost.loadScreen takes). */
    private static Class cachedClass;

    DbInitThread() {}

    public final void run() {
        AppHost.refresh();
        try { Thread.sleep(AppHost.timeoutMs); } catch (Exception ignored) {}
        Class cls;
        if (cachedClass == null) {
            cls = AppHost.class;
            cachedClass = cls;
        } else {
            cls = cachedClass;
        }
        synchronized (cls) {
            if (!started) {
                AppHost.setPaused(false);
                AppHost.adjustFlags();
                AppHost.refresh();
            }
        }
    }
}
