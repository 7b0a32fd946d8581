/*
 * Shows the tutorial: a slide gallery filled from numbered asset images, and a close button that
 * swaps this fragment for the start page. onCreateView wires the button, then onActivityCreated,
 * which needs the inflated view, fills the gallery and records the tutorial as shown.
 */
package it.drabevan.gogojobo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.SlideGallery;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

public class WelcomeFragment extends GenericFragment {
	
	// Listener per i clicks sulla gallery
	private SlideGallery.GalleryListener gallListener = new SlideGallery.GalleryListener() {
		// Image clicks are received but do nothing.
		@Override
		public void onImageClick(Object tag) {
		}
	};
	
	// Listener per i pulsanti in scheda
	private View.OnClickListener btListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			// Bottone chiudi tutorial
			case R.id.btClose:
				// The switch acts only on btClose; clicks from any other view fall through
				// silently.
				FragmentHelpers.swapCurrentFragment(getFragmentManager(), new StartPageFragment());
			break;
			}
			
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.welcome_fragment, container, false);

		for (int id : new int[] {
				R.id.btClose
		}) root.findViewById(id).setOnClickListener(btListener);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Inizializzo la gallery con le varie immagini
		String[] imgs = new String[AppConfig.TUTORIAL_LENGTH];
		// Tags are kept parallel to imgs, one null per image, so both arrays passed to initGallery
		// have TUTORIAL_LENGTH entries.
		Object[] tags = new Object[AppConfig.TUTORIAL_LENGTH];
		for (int i = 0; i < AppConfig.TUTORIAL_LENGTH; i++) {
			imgs[i] = "assets://tutorial/0" + (i + 1) + ".png";
			tags[i] = null;
		}
		((SlideGallery) getView().findViewById(R.id.slideGallery)).setGalleryListener(gallListener);
		((SlideGallery) getView().findViewById(R.id.slideGallery)).initGallery(imgs, tags, 0, 0);
		
		// Setta il tutorial come effettuato
		SessionHelper.setTutorialShowed();
		
	}

}
