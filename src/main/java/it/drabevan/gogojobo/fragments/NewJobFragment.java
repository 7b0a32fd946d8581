/*
 * Form for creating, re-posting or editing a job, collecting category, price, address and text and
 * saving them through ParseHelper.addNewJob. The re-post factory copies a job's data but leaves
 * job null, so the form behaves as new. The edit factory keeps the job, which isEdit and the save
 * call both use. The address comes from MapFragment through setLocation and appears when onResume
 * calls refreshUI. When no address is set, stored coordinates or a fixed device location are
 * reverse-geocoded in the background. Saving validates the fields, then goes to a Facebook
 * publishing screen, back, or a confirmation screen.
 */
package it.drabevan.gogojobo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.dialogs.PriceDialog;
import it.drabevan.gogojobo.data.GeoHelper;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;
import it.drabevan.gogojobo.helpers.generic.HardwareHelper;
import it.drabevan.gogojobo.helpers.generic.LocationHelper;

import java.util.List;

public class NewJobFragment extends GenericFragment {
	
	// Edit variant
	private ParseObject job;
	
	// Jobform
	private Address location;
	/**
	 * Stored coordinates of a copied or edited job, waiting for reverse geocoding. They are
	 * cleared once that finishes, and createNewInstance leaves them at the default null.
	 */
	private ParseGeoPoint preLocation;
	/**
	 * -1 means no price has been set yet. The price dialog accepts only 1 to 999.
	 */
	private int price;
	/**
	 * Mirrors the text box through textCounter, so refreshUI can restore it when the view is
	 * rebuilt.
	 */
	private String text;
	private ParseObject category;
	
	public static NewJobFragment createNewInstance(){
		
		NewJobFragment frg = new NewJobFragment();
		
		frg.job = null;
		
		frg.location = null;
		frg.price = -1;
		frg.text = "";
		frg.category = null;
		
		return frg;
		
	}
	
	/**
	 * Leaves job null, so isEdit() is false: the title, confirm label and save flow are those of a
	 * new job, with the old job's values prefilled.
	 */
	public static NewJobFragment createReInstance(ParseObject job){
		
		NewJobFragment frg = new NewJobFragment();

		frg.job = null;
		
		frg.location = null;
		frg.preLocation = job.getParseGeoPoint("geolocation");
		frg.price = job.getInt("price");
		frg.text = job.getString("text");
		frg.category = job.getParseObject("category");
		
		return frg;
		
	}
	
	/**
	 * Differs from createReInstance only in keeping job, which makes isEdit() true and passes the
	 * job to addNewJob.
	 */
	public static NewJobFragment createEditInstance(ParseObject job){
		
		NewJobFragment frg = new NewJobFragment();

		frg.job = job;
		
		frg.location = null;
		frg.preLocation = job.getParseGeoPoint("geolocation");
		frg.price = job.getInt("price");
		frg.text = job.getString("text");
		frg.category = job.getParseObject("category");
		
		return frg;
		
	}
	
	private boolean isEdit(){
		
		return job != null;
		
	}
	
	public Address getLocation() {
		
		return location;
		
	}

	/**
	 * Called by MapFragment when its bubble is tapped. The label refreshes in onResume.
	 */
	public void setLocation(Address location) {
		
		this.location = location;
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.job_form_fragment, container, false);

        //------------------------------------------------------------------------------------------
        // BUTTONS LISTENERS
        //------------------------------------------------------------------------------------------

        int[] buttonIds = {
        		R.id.btBack,
        		R.id.btButton, 
        		R.id.btCategoria, 
        		R.id.btOfferta, 
        		R.id.btPosizione
        };

        for(int buttonId : buttonIds)
            root.findViewById(buttonId).setOnClickListener(buttonListener);
        
        //------------------------------------------------------------------------------------------
        // XML SOCIAL FLAG MANIPULATION
        //------------------------------------------------------------------------------------------
        
        ((CheckBox)root.findViewById(R.id.toggleFacebook)).setChecked(!SessionHelper.isInternalUser());
        
        //------------------------------------------------------------------------------------------
        // XML TEXT MANIPULATION
        //------------------------------------------------------------------------------------------

        ((TextView)root.findViewById(R.id.txtTitle)).setText(isEdit() ? R.string.edit_job : R.string.new_job);
        ((TextView)root.findViewById(R.id.btButtonLabel)).setText(isEdit() ? R.string.edit_job_confirm_bt : R.string.new_job_confirm_bt);

        //------------------------------------------------------------------------------------------
        // PROGRAMMATIC VIEW SETUP
        //------------------------------------------------------------------------------------------
        
        // Text counter
        ((EditText)root.findViewById(R.id.edText)).addTextChangedListener(textCounter((TextView)root.findViewById(R.id.txtCounterChars)));

        //------------------------------------------------------------------------------------------

        return root;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        
        // Automatic address (retrieved from previous data or current location)
        
        if(location == null && (preLocation != null || LocationHelper.isLocationFixed())){
        	
			new AsyncTask<Void, Void, Address>(){
				
				private ProgressDialog prgDia;
				
				@Override
				protected void onPreExecute() {
					
					prgDia = new ProgressDialog(getActivity());
					prgDia.setIndeterminate(true);
					prgDia.setMessage(getString(isEdit() ? R.string.edit_job_posizione_loading : R.string.new_job_posizione_loading));
					// Non-cancelable, so the form cannot be used until geocoding returns.
					prgDia.setCancelable(false);
					prgDia.show();
					
				}
				
				@Override
				protected Address doInBackground(Void... params) {
					
					// Runs on a worker thread and turns the coordinates into an Address.
					return GeoHelper.reverseGeocode(getActivity(), preLocation != null ? ParseHelper.LatLngFromPGeoPoint(preLocation) : new LatLng(LocationHelper.getLastLocation()));
					
				}
				
				@Override
				protected void onPostExecute(Address result) {
					
					prgDia.dismiss();
					
					// Clearing preLocation stops the stored coordinates from being geocoded again.
					// If result is null, location stays null, and the next onActivityCreated falls
					// back to the device location if one is fixed.
					preLocation = null; // Remove auto-retrieved coordinates
					location = result;
					refreshUI();
					
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	
        }

    }
	
	/**
	 * Builds a watcher that updates the character counter and the text field on every change,
	 * including the setText done by refreshUI.
	 */
	private TextWatcher textCounter(final TextView target){
		
		return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				target.setText(getString(R.string.text_limiter_counter, s.length()));
				text = s.toString();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
		
	}
	
	@Override
	public void onPause(){
		
		super.onPause();
		
		HardwareHelper.closeKeyboard(getView());
		
	}

	@Override
	public void onResume(){
		
		super.onResume();

		// Lets the keyboard resize the form. MapFragment sets ADJUST_NOTHING, so the mode is
		// restored here on each return.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		refreshUI();
		
	}
	
	/**
	 * Writes every form field into the view. It does nothing when there is no view yet, for
	 * example if geocoding finishes before the view exists or after it is gone. Example: price 25
	 * shows "25 €", and -1 shows the generic hint.
	 */
	private void refreshUI(){
		
		View root = getView();
		
		if(root != null){
			
			((TextView)root.findViewById(R.id.lblCategoria)).setText(category != null ? category.getString("title") : getString(R.string.generic_hint_cat));
			((TextView)root.findViewById(R.id.lblOfferta)).setText(price > -1 ? price + " " + "\u20ac" : getString(R.string.generic_hint));
			((TextView)root.findViewById(R.id.lblPosizione)).setText(location != null ? GeoHelper.addressToReduced(location) : getString(R.string.generic_hint_pos));
			((EditText)root.findViewById(R.id.edText)).setText(text);
			
		}
		
	}
	
	/**
	 * Checks address, price, category, then text in that order and stops at the first gap, showing
	 * the same incomplete-data toast each time. The text is read from the EditText itself, not
	 * from the text field.
	 */
	private boolean checkData(){
		
		if(location == null){
			
			Toast.makeText(getActivity(), R.string.new_job_incomplete_data, Toast.LENGTH_SHORT).show();
			return false;
			
		}else if(price == -1){
			
			Toast.makeText(getActivity(), R.string.new_job_incomplete_data, Toast.LENGTH_SHORT).show();
			return false;
			
		}else if(category == null){
			
			Toast.makeText(getActivity(), R.string.new_job_incomplete_data, Toast.LENGTH_SHORT).show();
			return false;
			
		}else if(ExtraHelper.getEdContent(getView(), R.id.edText).isEmpty()){
			
			Toast.makeText(getActivity(), R.string.new_job_incomplete_data, Toast.LENGTH_SHORT).show();
			return false;
			
		}else
			
			return true;
		
	}
	
	private void saveJob(){
		
		// Read on the UI thread before the task starts, then captured for the routing in
		// onPostExecute.
		final boolean publishFb = ((CheckBox)getView().findViewById(R.id.toggleFacebook)).isChecked();
		
		new AsyncTask<Void, Void, ParseObject>(){
			
			private ProgressDialog prgDia;
			
			@Override
			protected void onPreExecute() {

				HardwareHelper.closeKeyboard(getView());
				
				prgDia = new ProgressDialog(getActivity());
				prgDia.setCancelable(false);
				prgDia.setIndeterminate(true);
				prgDia.setMessage(getString(R.string.new_job_saving));
				prgDia.show();
				
			}
			
			@Override
			protected ParseObject doInBackground(Void... params) {

				// Sends job (null unless editing), category, the current text, the capitalised
				// short address, the coordinates of location and the price.
				return ParseHelper.addNewJob(job, category, ExtraHelper.getEdContent(getView(), R.id.edText), ExtraHelper.capitalizeFirstLetter(GeoHelper.addressToReduced(location)), GeoHelper.addressToLatLng(location), price);
				
			}
			
			@Override
			protected void onPostExecute(ParseObject result) {
				
				prgDia.dismiss();
				
				// A null result counts as a server failure, and the user stays on the form with
				// the data intact.
				if(result == null){
					
					Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
					
				}else{
					
					// Facebook publishing wins. Otherwise an edit just goes back, and a new job
					// moves to the confirmation screen.
					if(publishFb){
						
						FragmentHelpers.swapCurrentFragment(getFragmentManager(), NewJobPublishFBFragment.createInstance(result, isEdit()));
						
					}else if(isEdit()){
						
						getActivity().onBackPressed();
						
					}else{

						FragmentHelpers.swapCurrentFragment(getFragmentManager(), new NewJobPublishedFragment());
						
					}
					
				}
					
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		
		@SuppressLint("InflateParams")
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			
				case R.id.btButton:
					
					if(checkData())
						saveJob();
					
					break;
					
				case R.id.btBack:
					
					getActivity().onBackPressed();
					
					break;

				case R.id.btCategoria:

					new AsyncTask<Void, Void, List<ParseObject>>(){

						private ProgressDialog prgDia;

						@Override
						protected void onPreExecute() {

							prgDia = new ProgressDialog(getActivity());
							prgDia.setIndeterminate(true);
							prgDia.setMessage(getString(R.string.category_loading));
							prgDia.setCancelable(false);
							prgDia.show();

						}

						@Override
						protected List<ParseObject> doInBackground(Void... params) {

							return ParseHelper.getJobCategoryList();

						}

						@Override
						protected void onPostExecute(List<ParseObject> result) {

							prgDia.dismiss();

							// A null list means loading failed. Otherwise a single-choice dialog
							// with no preselection (-1) lists the categories by their title.
							if(result != null){
						
								new AlertDialog.Builder(getActivity())
									.setSingleChoiceItems(new ArrayAdapter<ParseObject>(getActivity(), android.R.layout.simple_dropdown_item_1line, result){

										@Override
										public View getView(int position, View convertView, ViewGroup parent) {

											View view = super.getView(position, convertView, parent);

											ParseObject item = getItem(position);

											((TextView)view.findViewById(android.R.id.text1)).setText(item.getString("title"));
											
											return view;

										}

									}, -1, new DialogInterface.OnClickListener() {

		    							@Override
		    							public void onClick(DialogInterface selectdialog, int which) {
		    								
		    								// The chosen index is looked up in a second
		    								// getJobCategoryList() call rather than in result.
		    								category = ParseHelper.getJobCategoryList().get(which);
		    								refreshUI();
		    								selectdialog.dismiss();
		    		    					
		    							}
		    							
		    						})
									.setNegativeButton(R.string.abort, null)
									.create().show();
							
							}else
							
								Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();

						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
					break;
					
				case R.id.btOfferta:
					
					// Pre-fills the dialog with the current price, or leaves it empty while price
					// is still -1.
					PriceDialog.displayPriceDialog(getActivity(), R.layout.job_form_price_dialog, R.string.save, (price > -1 ? String.valueOf(price) : ""), new PriceDialog.PriceDialogListener() {
						
						@Override
						public boolean onPriceCheck(int price) {
							
							// Accepts 1 to 999 only. For example, 0 gets the minimum toast and
							// 1000 the maximum one, and the dialog's price is rejected in both
							// cases.
							if(price < 1){
								
								Toast.makeText(getActivity(), R.string.new_job_price_min, Toast.LENGTH_SHORT).show();
								return false;
								
							}else if(price > 999){
								
								Toast.makeText(getActivity(), R.string.new_job_price_max, Toast.LENGTH_SHORT).show();
								return false;
								
							}else
								
								return true;
							
						}
						
						@Override
						public void onPriceInvalid() {
							
							Toast.makeText(getActivity(), R.string.new_job_price_invalid, Toast.LENGTH_SHORT).show();
							
						}
						
						@Override
						public void onPriceSet(int newPrice) {
							
							price = newPrice;
							refreshUI();
							
						}
					});
					
					break;
					
				case R.id.btPosizione:
					
					// Opens the map picker with a back-stack entry and passes this form, so the
					// picker can read and set its address.
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), MapFragment.createInstance(NewJobFragment.this), null);
					
					break;
			
			}
			
		}
		
	};

}
