package devTools;

/**
 * Hands messages (a code and a text) from background work to the screen that is in front, which
 * registers itself on resume and is reset on pause.
 */
public class EventNotifier {

	public interface Listener {
		void onMessage(int what, String message);
	}

	private static Listener listener;

	public static synchronized void register(Listener l) {
		listener = l;
	}

	public static synchronized void reset() {
		listener = null;
	}

	/** Passes the message to the registered screen; false when none is registered. */
	public static synchronized boolean post(int what, String message) {
		if (listener == null)
			return false;
		listener.onMessage(what, message);
		return true;
	}
}
