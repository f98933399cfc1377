package com.elroZo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.paptap.R;

import devTools.Utils;

/**
 * Edits the user's name (pref usr_name), which reviews are sent under. Saving ends the page with
 * result 11, on which MainApp resumes rating.
 */
public class ProfileFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.market_profile, container, false);
		final EditText name = (EditText) view.findViewById(R.id.textBox);
		name.setText(Utils.getPref("usr_name", getActivity()));
		view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.putPref("usr_name", name.getText().toString().trim(), getActivity());
				getActivity().setResult(11);
				getActivity().finish();
			}
		});
		return view;
	}
}
