/*
 * Lets the user pick a job address on a mini map, helped by geocoding suggestions, and hands the
 * confirmed Address back to the NewJobFragment that opened it. createInstance copies the form's
 * current address so the map opens on it. Choosing a suggestion replaces that address and
 * refreshes the map, which calls back into mapListener to rebuild a single marker with a tappable
 * bubble. Only a tap on the bubble writes the address into the form before simulating the back
 * button; leaving through the back button alone keeps the form's previous address.
 */
package it.drabevan.gogojobo.fragments;

import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.InfoWindow;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.DelayAutoCompleteTextView;
import it.drabevan.gogojobo.components.MidaMapView;
import it.drabevan.gogojobo.data.GeoHelper;
import it.drabevan.gogojobo.helpers.generic.HardwareHelper;
import it.drabevan.gogojobo.helpers.generic.LocationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapFragment extends GenericFragment {
	
	/**
	 * Working copy of the chosen address. It is null until the form already had one or a
	 * suggestion is picked, and it reaches the form only through a bubble tap.
	 */
	private Address location;
	/**
	 * Form that receives the confirmed address. Only createInstance assigns it.
	 */
	private NewJobFragment target;
	
	private MidaMapView mapV;
	
	/**
	 * Use this instead of the constructor: target and location are set only here and are not
	 * stored in the arguments Bundle.
	 */
	public static MapFragment createInstance(NewJobFragment target){
		
		MapFragment frg = new MapFragment();
		
		frg.target = target;
		frg.location = target.getLocation();
		
		return frg;
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.map_fragment, container, false);

        //------------------------------------------------------------------------------------------
        // BUTTONS LISTENERS
        //------------------------------------------------------------------------------------------

        int[] buttonIds = {
        		R.id.btBack
        };

        for(int buttonId : buttonIds)
            root.findViewById(buttonId).setOnClickListener(buttonListener);
        
        //------------------------------------------------------------------------------------------
        // PROGRAMMATIC VIEW SETUP
        //------------------------------------------------------------------------------------------
        
        // Map frame 
        mapV = new MidaMapView(getActivity(), mapListener);
        ((ViewGroup)root.findViewById(R.id.mapFrame)).addView(mapV);

        //------------------------------------------------------------------------------------------

        return root;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Address (if already existing)
        if(location != null) {
        	((EditText) getView().findViewById(R.id.edacAddress)).setText(GeoHelper.addressToComplete(location));
        	// Draws the preset address's marker as soon as the view exists. The suggestion handler
        	// below calls the same refresh with false.
        	mapV.refreshMap(true);
        }

        // Address GeoCode AutoComplete
        ((DelayAutoCompleteTextView)getView().findViewById(R.id.edacAddress)).setLoadingIndicator((ProgressBar) getView().findViewById(R.id.prgBar));
        ((DelayAutoCompleteTextView)getView().findViewById(R.id.edacAddress)).setAdapter(new GeoHelper.AddressSuggestAdapter(getActivity()));
        ((DelayAutoCompleteTextView)getView().findViewById(R.id.edacAddress)).setOnItemClickListener(itemListener);

    }
    
    @Override
    public void onResume(){
    	
        super.onResume();
        mapV.onResume();

        // Keeps the keyboard from resizing the layout over the map. NewJobFragment switches to
        // ADJUST_RESIZE in its own onResume, so each screen sets the mode whenever it becomes
        // visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    }

    @Override
    public void onPause() {

        super.onPause();
        mapV.onPause();

        HardwareHelper.closeKeyboard(getView());
        mapListener.toggleProgress(false);

    }
	
	private MidaMapView.MidaMapListener mapListener = new MidaMapView.MidaMapListener() {
		
		// State shared across the callbacks below. The bubble is created once and reused, while
		// the marker is rebuilt on every populate and is null when there is no address.
		private Marker currentMarker = null;
		private InfoWindow currentBubble = null;
		
		@Override
		public void toggleProgress(boolean loading) {
			
			// NOP (no loading needed)
			
		}
		
		// Closes the bubble left open by the previous populate before the marker that owns it is
		// replaced.
		@Override
		public void onPrePopulate(MidaMapView mapV) {
			
			// Close the current infowindow
			
			if(currentBubble != null)
				currentBubble.close();
			
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public Pair<List<Overlay>, List<LatLng>> populateMap(MidaMapView mapV) {
			
			// area receives the marker's point next to the overlay list, so both lists hold either
			// one entry or none.
			List<LatLng> area = new ArrayList<LatLng>();
			List<Overlay> ovls = new ArrayList<Overlay>();
			
			// Initialize the current infowindow (if new)
			
			if(currentBubble == null){
				
				// Created lazily on the first populate. Its container click confirms the address
				// exactly as a touch on the bubble does in onMiniMapTouch.
				currentBubble = new InfoWindow(R.layout.map_bubble_tooltip, mapV);
				currentBubble.getView().findViewById(R.id.map_bubble_container).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Simulate a back press (and confirm location)

						target.setLocation(location);
						buttonListener.onClick(getView().findViewById(R.id.btBack));
						
					}
				});
				
			}
			
			// Place the location's marker (if any)
			
	        if(location != null){
	        	
	        	currentMarker = new Marker(GeoHelper.addressToReduced(location), GeoHelper.addressToComplete(location), GeoHelper.addressToLatLng(location));
	        	// Anchor (0.5, 1.0) puts the bottom-centre of the pin icon on the coordinate.
	        	currentMarker.setAnchor(new PointF(0.5f, 1.0f));
	        	currentMarker.setMarker(mapV.getResources().getDrawable(R.drawable.ic_location_marker));
	        	currentMarker.setToolTip(currentBubble);
	        	currentMarker.addTo(mapV);
	        	
			    // Wraps the one marker in its own single-item overlay list.
			    ItemizedIconOverlay ovl = new ItemizedIconOverlay(getActivity(), Collections.singletonList(currentMarker), null);
		    	ovls.add(ovl);
				
			    area.add(currentMarker.getPoint());
			    
	        }else
	        	
	        	currentMarker = null;
	        
			return new Pair<List<Overlay>, List<LatLng>>(ovls, area);
			
		}
		
		// Runs after the overlays are placed and reopens the bubble on the new marker, so a
		// refreshed map always shows the address tooltip.
		@Override
		public void onPostPopulate(MidaMapView mapV) {
			
			// Launch (or re-launch) the infowindow
			
			if(currentMarker != null)
				currentMarker.showBubble(currentMarker.getToolTip(mapV), mapV, true);
			
		}
		
		// Hit-tests the bubble on finger release only, and only while an address and a bubble
		// exist.
		@Override
		public void onMiniMapTouch(MotionEvent event) {

			// Catch the mapview touch events (but only if there's a bubble in there)
			
			if(event.getAction() == MotionEvent.ACTION_UP && location != null && currentBubble != null){
				
				View bubbleContainer = currentBubble.getView().findViewById(R.id.map_bubble_container);
				
				int[] bubbleLocation = new int[2];
				bubbleContainer.getLocationOnScreen(bubbleLocation);
				
				// Both getLocationOnScreen and getRawX/getRawY use screen coordinates, so they
				// compare directly. Example: a bubble at (100, 400) sized 200x80 gives the rect
				// 100..300 by 400..480. A release at (150, 420) confirms, while one at exactly
				// x=300 does not, because Rect.contains excludes the right and bottom edges.
				Rect bubbleRect = new Rect(bubbleLocation[0], bubbleLocation[1], bubbleLocation[0] + bubbleContainer.getWidth(), bubbleLocation[1] + bubbleContainer.getHeight());
				if(bubbleRect.contains((int)event.getRawX(), (int)event.getRawY())){
					
					// Touch on the bubble
					
					target.setLocation(location);
					buttonListener.onClick(getView().findViewById(R.id.btBack));
					
				}
			
			}
			
		}
		
		@Override
		public boolean isMiniMap() {
			
			return true; // Mini map
			
		}
		
		@Override
		public Pair<LatLng, Float> getLastCenter() {

			// Picks the initial centre: the chosen address at zoom 16, else the last device
			// location at zoom 17, else null when neither exists.
			if(location != null)
				return new Pair<LatLng, Float>(GeoHelper.addressToLatLng(location), 16.0f);
			
			else if(LocationHelper.getLastLocation() != null)

				return new Pair<LatLng, Float>(new LatLng(LocationHelper.getLastLocation()), 17.0f);
			
			return null;
			
		}

	};
	
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // The adapter is the GeoHelper suggestion adapter set in onActivityCreated, so its
            // items are Address objects.
            location = (Address) av.getAdapter().getItem(position);

            ((EditText)getView().findViewById(R.id.edacAddress)).setText(GeoHelper.addressToComplete(location));
            HardwareHelper.closeKeyboard(getView());

			// Rebuilds the marker for the new address. The form is updated only when the bubble is
			// later tapped.
			mapV.refreshMap(false);

        }

    };
    
    private View.OnClickListener buttonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			
				case R.id.btBack:
					
					getActivity().onBackPressed();
					
					break;
			
			}
			
		}
		
	};

}
