package devTools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardValidatorTest {

	@Test
	public void acceptsLuhnValidNumbersWithSeparators() {
		assertTrue(CardValidator.isValid("4111111111111111"));
		assertTrue(CardValidator.isValid("5500 0000 0000 0004"));
		assertTrue(CardValidator.isValid("3782-822463-10005"));
	}

	@Test
	public void refusesWrongChecksumLettersAndLength() {
		assertFalse(CardValidator.isValid("4111111111111112"));
		assertFalse(CardValidator.isValid("4111a11111111111"));
		assertFalse(CardValidator.isValid("42"));
		assertFalse(CardValidator.isValid("41111111111111111111"));
		assertFalse(CardValidator.isValid(""));
	}
}
