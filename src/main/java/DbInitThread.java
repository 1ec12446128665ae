final class DbInitThread extends Thread {
    public boolean started = false;

    DbInitThread() {}

    public final void run() {
        db.refresh();
        // Waits db.timeoutMs after the first refresh before reinitialising. An interrupt only cuts
        // the wait short.
        try { Thread.sleep(db.timeoutMs); } catch (Exception ignored) {}
        Class cls;
        if (db.cachedClass == null) {
            cls = db.loadClass("db");
            db.cachedClass = cls;
        } else {
            cls = db.cachedClass;
        }
        // Locks on the db class, which is loaded once and cached, so concurrent runs serialise.
        // Nothing sets started in this class, so the block runs unless another holder changes it.
        synchronized (cls) {
            if (!started) {
                db.setPaused(false);
                db.adjustFlags();
                db.refresh();
            }
        }
    }
}
