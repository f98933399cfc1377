package com.lormeDex;

import android.os.Bundle;

import com.paptap.R;

/**
 * The app's store listing (name, icon, welcome screen, description, links) for its submission to
 * the stores.
 */
public class SubmissionFragment extends EditFormFragment {

	@Override
	protected Bundle formArgs() {
		Bundle args = args("storeListing", "setAppInfo", getString(R.string.store_listing));
		args.putString("load", "getAppInfo");
		return args;
	}
}
