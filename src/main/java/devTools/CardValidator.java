package devTools;

/**
 * Checks a payment card number: 12 to 19 digits (spaces and dashes allowed between them) whose
 * Luhn checksum is 0.
 */
public class CardValidator {

	public static boolean isValid(String number) {
		if (number == null)
			return false;
		String digits = number.replaceAll("[ -]", "");
		if (!digits.matches("[0-9]{12,19}"))
			return false;
		int sum = 0;
		boolean doubled = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (doubled) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}
}
