/*
 * Shows a form that rates the other party of a job with stars and text. When the session user is
 * the job's boss, the user box shows the accepted application's jobber; otherwise it shows the
 * boss. createInstance passes the job object directly and also stores its id, so onCreate can
 * reload the job after the system re-creates the fragment. Submitting needs a nonzero rating and
 * non-blank text, and the save runs on the thread-pool executor behind a non-cancellable progress
 * dialog. Afterwards the form closes itself, then shows an error toast on failure or a review
 * prompt for ratings above 3.
 */
package it.drabevan.gogojobo.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.generic.HardwareHelper;

public class AddFeedbackFragment extends GenericFragment {

    /**
     * Argument key holding the job's object id.
     */
    private static final String JOB_ID = "JOB_ID";

    /**
     * Fragments need a public no-argument constructor so the system can re-create them;
     * createInstance is the normal way to build this one.
     */
    public AddFeedbackFragment() { }
    
    /**
     * The job must have a boss. Its id also goes into the arguments, so a fragment the system
     * re-creates loads the job again in onCreate.
     */
    public static AddFeedbackFragment createInstance(ParseObject job) {
    	AddFeedbackFragment frg = new AddFeedbackFragment();
    	frg.jobObj = job;
    	Bundle args = new Bundle();
    	args.putString(JOB_ID, job.getObjectId());
    	frg.setArguments(args);
    	
    	return frg;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Only a re-created fragment gets here with jobObj null, because createInstance sets the
    	// field directly.
    	if (jobObj == null)
    		jobObj = ParseHelper.getJob(getArguments().getString(JOB_ID), true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.feedback_form_fragment, container, false);
        
        ((TextView)root.findViewById(R.id.txtUser)).setTextColor(getResources().getColor(R.color.white));
        
        // Both buttons share one listener, which tells them apart by view id.
        for(int buttonId : new int[] {
        		R.id.btClose, R.id.btButton,
        }) {
        	root.findViewById(buttonId).setOnClickListener(buttonListener);
        }
        ((EditText)root.findViewById(R.id.edText)).addTextChangedListener(textCounter((TextView)root.findViewById(R.id.txtCounterChars)));
        
        // The review box in this layout stays hidden on this form.
        root.findViewById(R.id.boxReview).setVisibility(View.GONE);
        
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

    	// Compares object ids, not references. When the viewer is the boss, the job must include
    	// applicationaccepted with its jobber.
    	if(jobObj.getParseUser("boss").hasSameId(SessionHelper.getCurrentUser())) {
            ExtraHelper.populateUserBox(getView(), jobObj.getParseObject("applicationaccepted").getParseUser("jobber"), true);
        } else {
            ExtraHelper.populateUserBox(getView(), jobObj.getParseUser("boss"), true);
        }
    	
    	
    }
    
    /**
     * Shows the current length through text_limiter_counter; for example, typing "ok" passes 2.
     */
    private TextWatcher textCounter(final TextView target) {
        return new TextWatcher() {
            public void afterTextChanged(Editable s) { }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) { }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                target.setText(getString(R.string.text_limiter_counter, s.length()));
            }
        };
    }
    
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btButton:
                // Trimmed, so text of only spaces counts as empty and is rejected.
                final String feedText = ((EditText)getView().findViewById(R.id.edText)).getText().toString().trim();
                // The cast truncates fractional ratings: 3.5 becomes 3 and 0.5 becomes 0, which is
                // rejected as incomplete.
                final int feedRat = (int)((RatingBar)getView().findViewById(R.id.starsRating)).getRating();
                if(feedRat != 0 && !feedText.isEmpty()) {
                	new AsyncTask<Void, Void, Boolean>() {
                        private ProgressDialog prgDia;

                        @Override
                        protected void onPreExecute() {
                        	HardwareHelper.closeKeyboard(getView());
                            prgDia = new ProgressDialog(getActivity());
                            prgDia.setIndeterminate(true);
                            prgDia.setCancelable(false);
                            prgDia.setMessage(getString(R.string.feedback_saving));
                            prgDia.show();
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // The save counts as successful when addFeedback returns a non-null
                            // object.
                            return ParseHelper.addFeedback(jobObj, feedText, feedRat) != null;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // After a rotation this fragment is detached: its dialog went with the
                            // old activity and the new fragment shows the form.
                            if (getActivity() == null)
                                return;
                            prgDia.dismiss();
                            // Closes the form first, so the toast or review prompt appears over
                            // the previous screen.
                            getActivity().onBackPressed();
                            if(!result)
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            else if(feedRat > 3) {
                            	ExtraHelper.displayLeaveReview(getActivity());
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                	Toast.makeText(getActivity(), R.string.feedback_incomplete_data, Toast.LENGTH_SHORT).show();
                break;
            case R.id.btClose:
            	getActivity().onBackPressed();
            	break;
            default:
                break;
            }
        }
    };

    @Override
	public void onPause() {
		super.onPause();
		
        // Hides the keyboard whenever the fragment leaves the foreground, including by back press.
        HardwareHelper.closeKeyboard(getView());
	}
    
    /**
     * Set by createInstance or by onCreate; onActivityCreated and the submit task assume it is
     * non-null.
     */
    private ParseObject jobObj;
}
