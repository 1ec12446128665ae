/**
 * Layers several stores behind one: reads ask each store in order and return the first hit,
 * writes go to every store that takes them.
 */
public final class CompositeStore implements KeyValueStore {
    private final KeyValueStore[] stores;

    public CompositeStore(KeyValueStore[] stores) {
        // The array is kept as given, not copied. Every method skips null slots.
        this.stores = stores;
    }

    public final Object get(String key) {
        for (int i = 0; i < stores.length; i++) {
            Object value;
            // A null value counts as a miss, so the next store is asked.
            if (stores[i] != null && (value = stores[i].get(key)) != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Reports true when at least one store kept the value.
     */
    public final boolean put(String key, Object value, int flags) {
        boolean stored = false;
        for (int i = 0; i < stores.length; i++) {
            // There is no early exit: every store is offered the value, even after one has kept
            // it.
            if (stores[i] != null && stores[i].put(key, value, flags)) {
                stored = true;
            }
        }
        return stored;
    }

    public final boolean contains(String key) {
        for (int i = 0; i < stores.length; i++) {
            if (stores[i] != null && stores[i].contains(key)) {
                return true;
            }
        }
        return false;
    }

    public final void clear() {
        for (int i = 0; i < stores.length; i++) {
            if (stores[i] != null) {
                stores[i].clear();
            }
        }
    }

    public final void remove(String key) {
        for (int i = 0; i < stores.length; i++) {
            if (stores[i] != null) {
                stores[i].remove(key);
            }
        }
    }
}
