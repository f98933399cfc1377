// Stand-in for Lamudi PhoneField's PhoneEditText (not served by the registry): a row of a country spinner (child 0,
// every ISO country) and the number's text field (child 1).
package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhoneEditText extends LinearLayout {

	private final List<Country> countries = new ArrayList<>();
	private final Spinner spinner;

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (String code : Locale.getISOCountries()) {
			countries.add(new Country(code.toLowerCase(Locale.ROOT)));
		}
		spinner = new Spinner(context);
		ArrayAdapter<Country> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// This field takes any phone-style text without checking it, unlike the library's
		// PhoneEditText, which checks the number for the chosen country with libphonenumber.
		EditText number = new EditText(context);
		number.setInputType(InputType.TYPE_CLASS_PHONE);
		addView(spinner);
		addView(number);
	}

	public void setDefaultCountry(String code) {
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).getCode().equalsIgnoreCase(code)) spinner.setSelection(i);
		}
	}
}
