package it.drabevan.gogojobo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.gogojobo.R;

/**
 * Confirmation after a new job is published; its button goes back to the job list beneath it.
 */
public class NewJobPublishedFragment extends GenericFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.new_job_published_fragment, container, false);
		root.findViewById(R.id.btButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return root;
	}

}
