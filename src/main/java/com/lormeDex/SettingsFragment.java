package com.lormeDex;

import android.os.Bundle;

import com.paptap.R;

/**
 * The app's general settings (category, country, state, time zone, text direction).
 */
public class SettingsFragment extends EditFormFragment {

	@Override
	protected Bundle formArgs() {
		Bundle args = args("getSettings", "setSettings", getString(R.string.settings));
		args.putString("load", "getSettings");
		return args;
	}
}
