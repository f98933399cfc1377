package devTools;

/**
 * Base64 text of binary data (standard alphabet, padded, one line), as form images are sent.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
