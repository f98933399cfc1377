package com.lormeDex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.R;

/**
 * The account is no longer active (its trial is over): the only way on is to choose a plan.
 */
public class EndTrialFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.admin_end_trial, container, false);
		rootView.findViewById(R.id.btnChoosePlan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyApp) getActivity()).showFragment("PlansFragment", true);
			}
		});
		return rootView;
	}
}
