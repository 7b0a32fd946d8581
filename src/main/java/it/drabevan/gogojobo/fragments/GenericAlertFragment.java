/*
 * Shows a text and an optional button, both given as string resource ids, and acts on a button
 * click by its tag. createInstance puts the ids and the tag into the arguments, and onCreateView
 * reads them back each time the view is built, so a recreated fragment shows the same content.
 */
package it.drabevan.gogojobo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.AppConfig;

public class GenericAlertFragment extends GenericFragment implements
		AppConfig.FragmentBackListener {

	/**
	 * These are set only through createInstance, as arguments, so that a fragment the system
	 * recreates gets them back in onCreateView.
	 */
	private int rText;
	private int rButton;
	private Object tButton;

	public static GenericAlertFragment createInstance(int rText, int rButton,
			Object tButton) {
		GenericAlertFragment frg = new GenericAlertFragment();
		Bundle args = new Bundle();
		args.putInt("rText", rText);
		args.putInt("rButton", rButton);
		// The tag is stored as a string, so a null tag becomes "null" and never matches in
		// btListener.
		args.putString("tButton", String.valueOf(tButton));
		frg.setArguments(args);
		return frg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rText = getArguments().getInt("rText");
		rButton = getArguments().getInt("rButton");
		tButton = getArguments().getString("tButton");
		View root = inflater.inflate(R.layout.alert_fragment, container, false);
		((TextView) root.findViewById(R.id.txtContent)).setText(rText);
		root.findViewById(R.id.btButton)
                .setOnClickListener(btListener);
		// An id of 0 means no button label; the button then keeps the layout's own visibility.
		if (rButton != 0) {
			((TextView) root.findViewById(R.id.txtButton)).setText(rButton);
			root.findViewById(R.id.btButton).setVisibility(View.VISIBLE);
		}
		return root;
	}

	private View.OnClickListener btListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Only the gps_settings tag acts: it opens the system settings screen and leaves this
			// alert.
			if ("gps_settings".equals(tButton)) {
				startActivity(new Intent("android.settings.SETTINGS"));
				getActivity().onBackPressed();
			}
		}
	};

	public void onBack() {

	}
}
