/**
 * A lazily created singleton that fronts one CompositeStore, built from the flags constant. With
 * flags at 1, only the LruCache slot is created. Static reads, removals and clears use the same
 * static store, so getInstance must run before any of them. collect always clears the store; the
 * other collect methods clear it only when AppUtil reports memory enabled.
 */
public final class MemoryManager {
	
	private static KeyValueStore store;
	private static MemoryManager instance = null;

	public static final int flags = 1;
	
	public static MemoryManager  getInstance() {
		if(instance == null) {
			instance = new MemoryManager();
		}
		return instance;
	}

	private MemoryManager() {
		int sz = 0;
		if(hasBaseStore())
			sz++;
		if((flags & 2) == 2) 
			sz++;
		if((flags & 4) == 4)
			sz++;
		KeyValueStore[] arr = new KeyValueStore[sz]; 
		if(hasBaseStore()) {
			arr[0] = new LruCache();
		}
		store = new CompositeStore(arr);
	}
	
	private static boolean hasBaseStore() {
		if((flags & 1) == 1) {
			return true;
		}
		
		
		return false;
	}


	public final synchronized void store(String key, Object value, int bytes) {
		store.put(key, value, bytes);
	}
	
	public static Object get(String key) {
		return store.get(key);
	}
	
	/**
	 * This also drops the key without its fragment: for "page/#top" it cuts to "page/", strips the
	 * trailing slash and removes "page" as well.
	 */
	public static void remove(String key) {
		store.remove(key);
		int i;
		if((i = key.indexOf('#')) != -1) {
			key = key.substring(0, i);
			if(key.endsWith("/"))
				key = key.substring(0, key.lastIndexOf('/'));
			store.remove(key);
		}
	}

	/**
	 * Clears the store and asks the underlying JVM to collect its garbage.
	 */
	public static void collect() {
		store.clear();
		System.gc();	
	}
	
	/**
	 * Clears the store when memory management is enabled.
	 */
	public static void collectIfEnabled() {
		if(AppUtil.isMemoryEnabled())
			store.clear();
	}

	public final synchronized void collectFull() {
		if (AppUtil.isMemoryEnabled()) {
			store.clear();
			Profiler.getInstance();
			Profiler.report();
		}
		System.gc();
	}

	public final synchronized void collectPartial() {
		if (AppUtil.isMemoryEnabled()) {
			store.clear();
			Profiler.getInstance();
			Profiler.snapshot();
		}
	}

	public final synchronized boolean contains(String src) {
		
		return store.contains(src);
	}
	

	/**
	 * Drops the images AppUtil keeps cached; called when an allocation has failed.
	 */
	public static void release() {
		AppUtil.releaseImages();
	}
}
