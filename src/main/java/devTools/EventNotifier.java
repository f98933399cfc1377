package devTools;

/**
 * The screen in front, which registers itself on resume and is reset on pause, to hear messages (a code and a text)
 * from background work; nothing in the program sends one.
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
}
