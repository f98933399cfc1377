// Stand-in for Lamudi PhoneField's Country (not served by the registry): a country by its ISO code (lower case).
package com.lamudi.phonefield;

import java.util.Locale;

public class Country {

	private final String code;

	public Country(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code.toUpperCase(Locale.ROOT);
	}
}
