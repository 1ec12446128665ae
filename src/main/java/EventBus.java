/*
 * Delivers a key and value first to every global listener, then to any listener array stored under
 * that key. The global scan walks the list's backing array and stops at the first null slot. An
 * exception from one listener is swallowed, so delivery to the rest continues. addListener only
 * appends to the global list.
 */
import java.util.Hashtable;

public final class EventBus {
	private static EventBus instance = new EventBus();
	private static final Hashtable namedListeners = new Hashtable();
	private static final ObjectList globalListeners = new ObjectList();

	private EventBus() {
	}

	public static void dispatch(String key, Object value, Object extra) {
		Object v = value;
		String k = key;

		Object[] array = globalListeners.elements;
		for (int i = 0; i < array.length; ++i) {
			PropertyListener listener = (PropertyListener) array[i];
			if (listener == null) {
				break;
			}
			try {
				listener.setProperty(k, v);
			} catch (Exception ignored) {
			}
		}

		PropertyListener[] handlers = (PropertyListener[]) namedListeners.get(k);
		if (handlers != null) {
			for (int i = 0; i < handlers.length; i++) {
				PropertyListener handler = handlers[i];
				try {
					handler.setProperty(k, v);
				} catch (Exception ignored) {
				}
			}
		}
	}

	public static void addListener(PropertyListener listener) {
		globalListeners.add(listener);
	}
}
