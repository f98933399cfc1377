package com.global;

import android.support.v4.app.Fragment;

/**
 * Creates the screens the apps open by name.
 */
public class FragmentFactory {

	/** The owner's screen of that name (a class of com.lormeDex, e.g. "ManageFragment"). */
	public static Fragment create(String name) throws Exception {
		return (Fragment) Class.forName("com.lormeDex." + name).newInstance();
	}
}
