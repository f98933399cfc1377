package devTools;

/** The callback of the screens that take JsonTask replies from their helpers. */
public class JsonLoader {

	public interface JsonCallback extends JsonTask.JsonCallback {
	}
}
