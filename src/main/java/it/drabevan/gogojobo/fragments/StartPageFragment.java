package it.drabevan.gogojobo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.gogojobo.R;

/**
 * First screen after the tutorial; its button goes back to the job list beneath it.
 */
public class StartPageFragment extends GenericFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.start_page_fragment, container, false);
		root.findViewById(R.id.btButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return root;
	}

}
