package it.drabevan.gogojobo.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.SwipeFrameLayout;
import it.drabevan.gogojobo.components.dialogs.ViewPictureDialog;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

import java.util.List;

/**
 * Profile of one ParseUser with two paged tabs: jobs the user created as boss (lvJobs) and jobs
 * taken as jobber (lvAppls). Each list has pull-to-refresh and loads the next page at the bottom.
 */
public class UserProfileFragment extends GenericFragment {
	
private ParseUser user;
	
	private boolean fullNames;
	
	// Buffer per il vet contenente tutti i talenti
	private ArrayAdapter<ParseObject> jobAdp;
	private ArrayAdapter<ParseObject> applAdp;
	
	// Indice della pagina corrente per la lista (tutte le liste sono paginate)
	private int currentJobPage;
	private int currentApplPage;
	
	// Async Task per il refresh dei dati in background
	private AsyncTask<Void, Void, List<ParseObject>> asJobs;
	private AsyncTask<Void, Void, List<ParseObject>> asAppls;
	
	// Indice del tab selezionato
	private int selectedTab = R.id.btTab1;
		
	/*******************************************************************************************
	 * COSTRUTTORI
	 ******************************************************************************************/
	
	public static UserProfileFragment createInstance(ParseUser user, boolean useFullNames) {
		
		// Returns null when user is null, so callers get no fragment. useFullNames is later passed
		// to populateUserBox for the header.
		UserProfileFragment frg = null;
		
		if (user != null) {
			frg = new UserProfileFragment();
			frg.user = user;
			frg.fullNames = useFullNames;
		}
		
		return frg;
		
	}
	
	/*******************************************************************************************
	 * CALLBACK PER I VARI EVENTI
	 ******************************************************************************************/
	
	// Chiamato quando avviene lo swipe verso il bottom per scaricare nuovi talenti (lista 1)
	private PullToRefreshBase.OnRefreshListener<ListView> jobsRefresher = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
			
			// Init new AsyncTask
			if (asJobs == null) {
				
				asJobs = new AsyncTask<Void, Void, List<ParseObject>>() {
					@Override
					protected void onPreExecute() { refreshView.setRefreshing(true); }
					@Override
					protected List<ParseObject> doInBackground(Void... params) {
						// A refresh always restarts from page 0 and builds a new adapter, so any
						// pages appended earlier are dropped.
						currentJobPage = 0;
						return ParseHelper.getUserJobListAsBoss(user, currentJobPage, true);
					}
					@Override
					protected void onPostExecute(List<ParseObject> result) {
						// Results that arrive after the view is destroyed are not shown.
						if (getView() != null) {
							if (result != null) {
								// Se la lista è vuota, mostro il msg
								if (result.size() == 0) {
									// An empty first page hides the list and shows txtNoJobs in
									// its place.
									getView().findViewById(R.id.lvJobs).setVisibility(View.GONE);
									getView().findViewById(R.id.txtNoJobs).setVisibility(View.VISIBLE);
								}
								else {
									// Creo l'adapter e lo aggiungo alla lista
									((PullToRefreshListView) getView().findViewById(R.id.lvJobs))
											.setAdapter(jobAdp = createJobAdapter(result));
									// A first page with fewer than 10 items is the last one, and
									// -1 then blocks lastJobScrollListener. For example, 10 rows
									// let page 1 be requested at the bottom, while 7 rows stop
									// paging.
									if (result.size() < 10) currentJobPage = -1;
								}
							}
							else Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
							// The pull indicator is closed on success and on server error alike.
							refreshView.onRefreshComplete();
							// Clearing the field lets the next refresh or append start. Both
							// listeners use it as the single in-flight guard for this list.
							asJobs = null;
						}
					}
					@Override
					protected void onCancelled() {
						// A refresh cancelled by onPause still closes the pull indicator.
						refreshView.onRefreshComplete();
					}
				};
				asJobs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};
	
	// Chiamato quando viene raggiunta la fine della lista attuale per scaricare nuovi talenti (lista 1)
	@SuppressLint("InflateParams")
	private PullToRefreshBase.OnLastItemVisibleListener lastJobScrollListener = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {
			
			// Init new AsyncTask
			if (currentJobPage != -1 && asJobs == null){
			
				// Runs only while more pages may exist and no refresh or append is in flight. Both
				// share asJobs and currentJobPage.
				asJobs = new AsyncTask<Void, Void, List<ParseObject>>() {
					
					private View footerV;
					@Override
					protected void onPreExecute() {
						// The footer is inflated without a parent, which the InflateParams
						// suppression covers. It is added before the request and removed after it.
						if (footerV == null)
							footerV = LayoutInflater.from(getActivity()).inflate
								(R.layout.list_progress, null, false);
						((PullToRefreshListView) getView().findViewById(R.id.lvJobs))
							.getRefreshableView().addFooterView(footerV);
						// The counter advances before the request, so page 0 from a refresh is
						// followed by pages 1, 2 and so on.
						currentJobPage++;
					}
					@Override
					protected List<ParseObject> doInBackground(Void... params) {
						return ParseHelper.getUserJobListAsBoss(user, currentJobPage, false);
					}
					@Override
					protected void onPostExecute(List<ParseObject> results) {
						if (getView() != null) {
							if (results != null) {
								// Aggiungo i talenti scaricati all'adapter esistente
								jobAdp.addAll(results);
								jobAdp.notifyDataSetChanged();
								// Same last-page rule as the refresh: fewer than 10 appended items
								// ends paging.
								if (results.size() < 10) currentJobPage = -1;
							}
							else {
								Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
								// A failed append also sets -1, so paging stays stopped until a
								// pull refresh resets the page to 0.
								currentJobPage = -1;
							}
							((PullToRefreshListView) getView().findViewById(R.id.lvJobs))
								.getRefreshableView().removeFooterView(footerV);
							asJobs = null;
						}
					}
					@Override
					protected void onCancelled() {
						// A page cancelled by onPause gives back its footer and its number, so the
						// next scroll requests it again.
						currentJobPage--;
						if (getView() != null)
							((PullToRefreshListView) getView().findViewById(R.id.lvJobs))
								.getRefreshableView().removeFooterView(footerV);
					}
				};
				asJobs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		}
	};
	
	// Chiamato quando avviene lo swipe verso il bottom per scaricare nuovi talenti (lista 2)
	private PullToRefreshBase.OnRefreshListener<ListView> applsRefresher = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
			
			// Init new AsyncTask
			if (asAppls == null) {
				
				asAppls = new AsyncTask<Void, Void, List<ParseObject>>() {
					@Override
					protected void onPreExecute() { refreshView.setRefreshing(true); }
					@Override
					protected List<ParseObject> doInBackground(Void... params) {
						// Same paging scheme as lvJobs, with its own counter and task field.
						currentApplPage = 0;
						return ParseHelper.getUserJobListAsJobber(user, currentApplPage, true);
					}
					@Override
					protected void onPostExecute(List<ParseObject> result) {
						if (getView() != null) {
							if (result != null) {
								// Se la lista è vuota, mostro il msg
								if (result.size() == 0) {
									getView().findViewById(R.id.lvAppls).setVisibility(View.GONE);
									getView().findViewById(R.id.txtNoAppls).setVisibility(View.VISIBLE);
								}
								else {
									// Creo l'adapter e lo aggiungo alla lista
									((PullToRefreshListView) getView().findViewById(R.id.lvAppls))
											.setAdapter(applAdp = createApplicationAdapter(result));
									if (result.size() < 10) currentApplPage = -1;
								}
							}
							else Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
							refreshView.onRefreshComplete();
							asAppls = null;
						}
					}
					@Override
					protected void onCancelled() {
						refreshView.onRefreshComplete();
					}
				};
				asAppls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};
	
	// Chiamato quando viene raggiunta la fine della lista attuale per scaricare nuovi talenti (lista 2)
	@SuppressLint("InflateParams")
	private PullToRefreshBase.OnLastItemVisibleListener lastApplsScrollListener = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {
			
			// Init new AsyncTask
			if (currentApplPage != -1 && asAppls == null) {
				
				asAppls = new AsyncTask<Void, Void, List<ParseObject>>() {
					
					private View footerV;
					@Override
					protected void onPreExecute() {
						if (footerV == null)
							footerV = LayoutInflater.from(getActivity()).inflate
								(R.layout.list_progress, null, false);
						((PullToRefreshListView) getView().findViewById(R.id.lvAppls))
							.getRefreshableView().addFooterView(footerV);
						currentApplPage++;
					}
					@Override
					protected List<ParseObject> doInBackground(Void... params) {
						return ParseHelper.getUserJobListAsJobber(user, currentApplPage, false);
					}
					@Override
					protected void onPostExecute(List<ParseObject> results) {
						if (getView() != null) {
							if (results != null) {
								// Aggiungo i talenti scaricati all'adapter esistente
								applAdp.addAll(results);
								applAdp.notifyDataSetChanged();
								if (results.size() < 10) currentApplPage = -1;
							}
							else {
								Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
								// An error here stops paging for lvAppls until the next pull
								// refresh.
								currentApplPage = -1;
							}
							((PullToRefreshListView) getView().findViewById(R.id.lvAppls))
								.getRefreshableView().removeFooterView(footerV);
							asAppls = null;
						}
					}
					@Override
					protected void onCancelled() {
						currentApplPage--;
						if (getView() != null)
							((PullToRefreshListView) getView().findViewById(R.id.lvAppls))
								.getRefreshableView().removeFooterView(footerV);
					}
				};
				asAppls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		}
	};
	
	// Tab change listener
	private View.OnClickListener tabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Salvo il tab
			selectedTab = v.getId();
			// Resetto lo stato di tutti i tab
			for (int id : new int[] {
					R.id.btTab1,
					R.id.btTab2
			}) {
					// Only the clicked tab stays selected.
					getView().findViewById(id).setSelected(id == v.getId());
					// Each tab button's tag names the content view it controls. Hidden tabs are
					// set INVISIBLE rather than GONE, so they keep their place in the layout.
					getView().findViewById(ExtraHelper.getIdFromTag(v.getContext(),
							getView().findViewById(id).getTag())).setVisibility
						(id == v.getId() ? View.VISIBLE : View.INVISIBLE);
			}
			
		}
	};
	
	// Button clicklistener
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Bottone back
				case R.id.btBack:
					// Torno alla schermata precedente
					getActivity().onBackPressed();
				break;
				// Selezionato socio
				case R.id.boxBoss:
					// The tag is the ParseUser set by createApplicationAdapter. Its profile opens
					// with full names off.
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), UserProfileFragment.
							createInstance((ParseUser) v.getTag(), false), null);
				break;
				// Selezionato goJobber
				case R.id.boxJobber:
					// The tag is the jobber set by createJobAdapter, opened the same way as a
					// boss.
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), UserProfileFragment.
							createInstance((ParseUser) v.getTag(), false), null);
				break;
			}
		}
	};
	
	/*******************************************************************************************
	 * OVERRIDES
	 ******************************************************************************************/
	
	// Inizializzazione view e user interface
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Both empty-list messages carry the profile user's name with its first letter
		// capitalized, set before any data loads.
		View root = inflater.inflate(R.layout.userprofile_fragment, container, false);
		
		// Setta il nome dell'utente nelle labels
		((TextView) root.findViewById(R.id.txtNoAppls)).setText(getString(R.string.profile_noappls,
				ExtraHelper.capitalizeFirstLetter(user.getString("name"))));
		((TextView) root.findViewById(R.id.txtNoJobs)).setText(getString(R.string.profile_nojobs,
				ExtraHelper.capitalizeFirstLetter(user.getString("name"))));
		
		// Imposta il listener per i tab
		for (int id: new int[] {
				R.id.btTab1,
				R.id.btTab2
		}) root.findViewById(id).setOnClickListener(tabListener);
		
		// Imposto il listener per i vari button
		for (int id: new int[] {
				R.id.btBack
		}) root.findViewById(id).setOnClickListener(buttonListener);
		
		// Inizializza i PTR di refresh
		ExtraHelper.setPTRLabels(root.findViewById(R.id.lvJobs));
		((PullToRefreshListView) root.findViewById(R.id.lvJobs)).setOnRefreshListener(jobsRefresher);
		((PullToRefreshListView) root.findViewById(R.id.lvJobs)).setOnLastItemVisibleListener(lastJobScrollListener);
		// The second list gets the same labels and listeners as lvJobs, wired to its own task and
		// page fields.
		ExtraHelper.setPTRLabels(root.findViewById(R.id.lvAppls));
		((PullToRefreshListView) root.findViewById(R.id.lvAppls)).setOnRefreshListener(applsRefresher);
		((PullToRefreshListView) root.findViewById(R.id.lvAppls)).setOnLastItemVisibleListener(lastApplsScrollListener);
		
		// Setto lo swipe listener per il primo tab
		((SwipeFrameLayout) root.findViewById(R.id.frameTab1)).setOnSwipeCallback(new SwipeFrameLayout.SwipeCallback() {
			
			@Override
			public void onSwipeRight() { }
			
			// With only two tabs, a left swipe on the first opens the second and a right swipe
			// does nothing.
			@Override
			public void onSwipeLeft() { tabListener.onClick(getView().findViewById(R.id.btTab2)); }
		});
		
		// Setto lo swipe listener per il secondo tab
		((SwipeFrameLayout) root.findViewById(R.id.frameTab2)).setOnSwipeCallback(new SwipeFrameLayout.SwipeCallback() {
			
			// A right swipe on the second tab returns to the first. A left swipe does nothing.
			@Override
			public void onSwipeRight() { tabListener.onClick(getView().findViewById(R.id.btTab1)); }
			
			@Override
			public void onSwipeLeft() { }
		});
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Fills the header and makes the picture clickable only when the user has one. It then
		// re-applies selectedTab, which outlives the view, so a recreated view shows the same tab.
		super.onActivityCreated(savedInstanceState);
		
		// Visualizzo le informazioni del profilo utente
		ExtraHelper.populateUserBox(getView(), user, fullNames);
		
		// Attivo il listener per l'immagine profilo
		if (ExtraHelper.getProfilePicture(user) != null)
			getView().findViewById(R.id.imgProfile).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewPictureDialog.displayBigPicture(getActivity(), 
							ExtraHelper.getProfilePicture(user));
				}
			});
		
		// Mostro il tab attualmente selezionato
		tabListener.onClick(getView().findViewById(selectedTab));
		
	}
	
	/*******************************************************************************************
	 * ADAPTERS PER LISTVIEW
	 ******************************************************************************************/
	
	// Adapter per la lista di talenti creati dall'utente
	private ArrayAdapter<ParseObject> createJobAdapter(List<ParseObject> items) {
		// Sovrascrivo il getView per la visualizzazione talento
		return new ArrayAdapter<ParseObject>(getActivity(), 
				R.layout.userprofile_item_job, R.id.txtTitle, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row expects the job to hold category and applicationaccepted, and the
				// latter to hold offer and jobber. The jobber's full name is used only when the
				// jobber is the current user.
				View view = super.getView(position, convertView, parent);
				// Recupera task a posizione
				ParseObject job = getItem(position);
				// Visualizzo i dati relativi al talento
				((TextView) view.findViewById(R.id.txtTitle)).setText(
						job.getParseObject("category").getString("title"));
				((TextView) view.findViewById(R.id.txtText)).setText(job.getString("text"));
				
				// Visualizzo il prezzo
				ParseObject nom = job.getParseObject("applicationaccepted");
				((TextView) view.findViewById(R.id.lblPrice)).setText(R.string.mypage_svoltoa);
				((TextView) view.findViewById(R.id.txtPrice)).setText(String.valueOf(nom.getInt("offer")));
				
				// Visualizzo i dati del goJobber
				ExtraHelper.populateUserBox(view, nom.getParseUser("jobber"), 
						nom.getParseUser("jobber").hasSameId(SessionHelper.getCurrentUser()));
				// Setto il tag per lanciare la visualizzazione del profilo
				view.findViewById(R.id.boxJobber).setTag(nom.getParseUser("jobber"));
				// Setto il listener per la visualizzazione dei goJobber
				view.findViewById(R.id.boxJobber).setOnClickListener(buttonListener);
				
				// Recupero il feedback associato al talento e lo visualizzo
				ParseObject feedback = ParseHelper.getFeedbackReceived(job, user);
				// The feedback shown is the one received by the profile user for this job. It is
				// fetched again every time the row is bound.
				view.findViewById(R.id.boxFeedback).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.boxFeedback).findViewById(R.id.lblFeedback))
				.setText(getString(R.string.feedback_of, 
						ExtraHelper.capitalizeFirstLetter
							(nom.getParseUser("jobber").getString("name"))));
				((TextView) view.findViewById(R.id.boxFeedback).findViewById(R.id.txtFeedback))
				.setText(feedback.getString("text"));		
				((RatingBar) view.findViewById(R.id.boxFeedback).findViewById(R.id.ratingReview))
				.setProgress(feedback.getInt("rating"));
				
				return view;
			}
		};
	}
	
	// Adapter per la lista di candidature richieste dall'utente
	private ArrayAdapter<ParseObject> createApplicationAdapter(List<ParseObject> items) {
		// Sovrascrivo il getView per la visualizzazione candidatura
		return new ArrayAdapter<ParseObject>(getActivity(), 
				R.layout.userprofile_item_application, R.id.txtTitle, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Here the other party is the job's boss rather than the accepted application's
				// jobber. Full names are again used only for the current user.
				View view = super.getView(position, convertView, parent);
				// Recupera task a posizione
				ParseObject job = getItem(position);
				// Visualizzo i dati relativi al talento collegato
				((TextView) view.findViewById(R.id.txtTitle)).setText(
						job.getParseObject("category").getString("title"));
				((TextView) view.findViewById(R.id.txtText)).setText(job.getString("text"));
				
				// Visualizzo il prezzo
				ParseObject nom = job.getParseObject("applicationaccepted");
				((TextView) view.findViewById(R.id.lblPrice)).setText(R.string.mypage_svoltoa);
				((TextView) view.findViewById(R.id.txtPrice)).setText(String.valueOf(nom.getInt("offer")));
				
				// Visualizzo i dati del socio
				ExtraHelper.populateUserBox(view, job.getParseUser("boss"), 
						job.getParseUser("boss").hasSameId(SessionHelper.getCurrentUser()));
				// Setto il tag per lanciare la visualizzazione del profilo
				view.findViewById(R.id.boxBoss).setTag(job.getParseUser("boss"));
				// Setto il listener per la visualizzazione del socio
				view.findViewById(R.id.boxBoss).setOnClickListener(buttonListener);
				
				// Recupero il feedback associato al talento e lo visualizzo
				ParseObject feedback = ParseHelper.getFeedbackReceived(job, user);
				// As in job rows, the profile user's received feedback is fetched on each bind.
				view.findViewById(R.id.boxFeedback).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.boxFeedback).findViewById(R.id.lblFeedback))
				.setText(getString(R.string.feedback_of, 
						ExtraHelper.capitalizeFirstLetter
							(job.getParseUser("boss").getString("name"))));
				((TextView) view.findViewById(R.id.boxFeedback).findViewById(R.id.txtFeedback))
				.setText(feedback.getString("text"));		
				((RatingBar) view.findViewById(R.id.boxFeedback).findViewById(R.id.ratingReview))
				.setProgress(feedback.getInt("rating"));
				
				return view;
			}
		};
	}
		
	/*******************************************************************************************
	 * LIFECYCLE MANAGEMENT
	 ******************************************************************************************/
	
	// Inizializza il background task per il download delle liste e binda l'adapter
		@Override
		public void onResume() {
			
			// With no adapter yet, the list and its refresher go to initPTR. An existing adapter
			// is re-bound, so pages already loaded survive a pause.
			super.onResume();
			
			// Inizializzo le liste
			
			if (jobAdp == null)
				ExtraHelper.initPTR(jobsRefresher, getView().findViewById(R.id.lvJobs));
			else ((PullToRefreshListView) getView().findViewById(R.id.lvJobs)).setAdapter(jobAdp);
			
			if (applAdp == null)
				ExtraHelper.initPTR(applsRefresher, getView().findViewById(R.id.lvAppls));
			else ((PullToRefreshListView) getView().findViewById(R.id.lvAppls)).setAdapter(applAdp);
			
		}
	
		// Interrompere il task quando la pagina non è visibile
		@Override
		public void onPause() {
			// Cancelling and nulling both task fields reopens the in-flight guards, so the lists
			// can load again after resume.
			super.onPause();
			// Stoppa i refresh dal server se presenti
			if (asJobs != null) {
				asJobs.cancel(true);
				asJobs = null;
			}
			if (asAppls != null) {
				asAppls.cancel(true);
				asAppls = null;
			}
		}

}
