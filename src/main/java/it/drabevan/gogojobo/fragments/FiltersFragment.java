/*
 * Lets the user pick job categories and a search distance, then opens JobListFragment with them.
 * On a first view, fetchCategories loads the categories in the background, which chains to loading
 * the user's preferences and their categories, and only then initUi builds the list, its header
 * with the seek bar, and the buttons. selectedIds holds the checked category ids, is shared by the
 * adapter, the click handlers and the select-all row, and survives recreation through the saved
 * state. mSeekBarValue holds the distance, from 1 up to MAX_DISTANCE_RADIUS_KM_PLUS_ONE, where the
 * top value means all distances.
 */
package it.drabevan.gogojobo.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

import java.util.ArrayList;
import java.util.List;

public class FiltersFragment extends GenericFragment {

	// CONSTANTS
	public static final String SELECTED_ITEMS_MAP = "SELECTED_ITEMS_MAP";
	/**
	 * Key under which onSaveInstanceState stores selectedIds and onCreate reads them back.
	 */
	public static final String SELECTED_IDS = "SELECTED_IDS";

	// UI Elements
	@Bind(R.id.listView_fragment_filtri_categories) ListView mCategoriesListView;
	@Bind(R.id.relativeLayout_fragment_filtri_button_container) RelativeLayout mFilterButton;
	@Bind(R.id.btBack) ImageButton mBackButton;
	@Bind(R.id.linearLayout_loadingScreen) LinearLayout mLoadingScreen;

	/**
	 * This and the three fields below live in the list header and are looked up by
	 * setupCategoryList, not bound by ButterKnife.
	 */
	View mSelecteAllItem;

	private View mSelecteAllItemCheck;

	TextView mCurrentRangeValue;

	SeekBar mSeekBar;
	/**
	 * Distance shown and passed on, one more than the seek bar's progress; set from preferences,
	 * then by the seek bar listener.
	 */
	private int mSeekBarValue;
	private View mListViewHeader;

	// Data
	private List<ParseObject> mJobCategoryList;
	/**
	 * Object ids of the checked categories; the item click handler never lets it drop below one
	 * entry.
	 */
	private ArrayList<String> selectedIds;
	private BaseAdapter mAdapter;

	public static FiltersFragment newInstance() {
		Bundle args = new Bundle();
		FiltersFragment fragment = new FiltersFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new fragment starts empty so the preferences can fill it; a recreated one keeps the
		// user's unsaved choices.
		if (savedInstanceState == null) {
			selectedIds = new ArrayList<>();
		} else {
			selectedIds = savedInstanceState.getStringArrayList(SELECTED_IDS);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filtri, container, false);
		ButterKnife.bind(this, view);

		// Inflated against the list for its layout params but not attached; setupCategoryList adds
		// it and reads the seek bar from it, so this must come before setupGui.
		mListViewHeader = inflater.inflate(R.layout.header_filters_list, mCategoriesListView, false);

		setupGui();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.unbind(this);
	}

	/**
	 * A view recreated after the categories were loaded, as on returning from the job list, is
	 * rebuilt at once with the kept selection and distance.
	 */
	private void setupGui() {
		if (mJobCategoryList == null) {
			fetchCategories();
		} else {
			initUi();
		}
	}

	//
	// DATA
	//

	private void fetchPreferencesAndSetValuesInUI() {

		// Runs only after mJobCategoryList is set, because the default branch in the next step
		// walks that list.
		new AsyncTask<Void, Void, ParseObject>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected ParseObject doInBackground(Void... params) {
				return SessionHelper.getUserPreferences();
			}

			@Override
			protected void onPostExecute(ParseObject preferneces) {
				fetchCategoriesFromPreferences(preferneces);
			}
		}.execute();

	}

	private void fetchCategoriesFromPreferences(final ParseObject preferneces) {

		new AsyncTask<Void, Void, List<ParseObject>>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected List<ParseObject> doInBackground(Void... params) {
				return ParseHelper.getCategoriesFromPreferences(preferneces);
			}

			@Override
			protected void onPostExecute(List<ParseObject> categoriesFromPreferences) {
				hideLoadingScreen();
				// A null result means no saved preferences. Every category is then selected and
				// the default distance is used. A restored selection is kept: ids are added only
				// to an empty one.
				if (categoriesFromPreferences != null) {
					if (selectedIds.isEmpty()) {
						for (ParseObject o : categoriesFromPreferences) {
							selectedIds.add(o.getObjectId());
						}
					}
					// Example: a saved radius of 25 gives mSeekBarValue 25, hence progress 24 in
					// initUi.
					int radius = preferneces.getInt("radius");
					// A radius of -1 means "all", the value past the top distance.
					if (radius == -1) {
						mSeekBarValue = AppConfig.MAX_DISTANCE_RADIUS_KM_PLUS_ONE;
					} else {
						mSeekBarValue = radius;
					}
				} else {
					// first time, set the default
					if (selectedIds.isEmpty()) {
						for (ParseObject o : mJobCategoryList) {
							selectedIds.add(o.getObjectId());
						}
					}
					mSeekBarValue = AppConfig.DEFAULT_DISTANCE;
				}
				if (mCategoriesListView != null) initUi(); // se ha ancora le view da usare
			}
		}.execute();

	}

	/**
	 * setupCategoryList must come first: it assigns mSeekBar and mCurrentRangeValue, which
	 * setupSeekBar and the lines below use.
	 */
	private void initUi() {
		setupCategoryList(mJobCategoryList);
		setupSeekBar();
		setupButtons();

		// mSeekBarValue holds a distance, and the progress is one less.
		mSeekBar.setProgress(mSeekBarValue - 1);
		// A progress equal to the bar's own fires no onProgressChanged, so the value is read back here.
		mSeekBarValue = mSeekBar.getProgress() + 1;
		// setProgress clamps to the bar's range, so the read back also bounds the value: a saved
		// radius of 0 gives progress -1, kept as 0, so distance 1.
		updateSeekBarUI(mSeekBarValue);
	}

	//
	// SEEKBAR
	//

	private void setupSeekBar() {

		// Progress runs from 0 to MAX_DISTANCE_RADIUS_KM_PLUS_ONE - 1, so the top position maps to
		// MAX_DISTANCE_RADIUS_KM_PLUS_ONE, the all distances value.
		mSeekBar.setMax(AppConfig.MAX_DISTANCE_RADIUS_KM_PLUS_ONE - 1);

		// Seekbar Listener
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// il progresso parte da 0, la distanza da 1
				mSeekBarValue = progress + 1;
				updateSeekBarUI(mSeekBarValue);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

	}



	/**
	 * Shows the all distances label for the top value and the formatted km label otherwise; a
	 * value of 0 is shown as 1.
	 */
	private void updateSeekBarUI(int seekBarValue) {
		if (seekBarValue == 0) seekBarValue = 1;
		mCurrentRangeValue.setText(
			seekBarValue == AppConfig.MAX_DISTANCE_RADIUS_KM_PLUS_ONE
				? getString(R.string.filter_distance_all)
				: String.format(getString(R.string.distance_label_km), seekBarValue)
		);

		// Ogni volta cambio il coloro, generalmente dopo il progresso si puo' anche non cambiare il colore
		mSeekBar.getProgressDrawable()
			.setColorFilter(
				new PorterDuffColorFilter(getResources().getColor(R.color.blu), PorterDuff.Mode.SRC_IN));
	}

	private void setupButtons() {

		// Hands the current selection and distance to JobListFragment; for all distances it
		// receives MAX_DISTANCE_RADIUS_KM_PLUS_ONE, not the -1 used in preferences.
		mFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentHelpers.changeFragment(getFragmentManager(),
					JobListFragment.newInstance(selectedIds, mSeekBarValue), null);
			}

		});

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				// The fragment may already be detached when the click arrives, so a null activity
				// is ignored.
				if (activity != null) activity.onBackPressed();
			}
		});
	}

	/**
	 * Gets the header's views and wires the select-all row, then adds the header before setting
	 * the adapter, as older platform versions require, and handles row clicks.
	 */
	private void setupCategoryList(final List<ParseObject> categories) {

		mSeekBar = (SeekBar) mListViewHeader.findViewById(R.id.seekBar_fragment_filtri);
		mCurrentRangeValue = (TextView) mListViewHeader
			.findViewById(R.id.textView_filtri_rangeCurrentValue);

		mSelecteAllItem = mListViewHeader.findViewById(R.id.linearLayout_item_category_all);
		mSelecteAllItemCheck = mSelecteAllItem.findViewById(R.id.imageView_category_checkbox_all);
		mSelecteAllItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The all row only selects; categories are turned off row by row.
				mSelecteAllItem.setSelected(true);
				mSelecteAllItemCheck.setVisibility(View.VISIBLE);
				selectAllInListView();
			}
		});

		mCategoriesListView.addHeaderView(mListViewHeader);

		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// The header is not counted here; the ListView puts it at position 0 on its own.
				return categories.size();
			}

			@Override
			public Object getItem(int position) {
				return categories.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;

				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_category_list, parent,
							false);
					viewHolder = new ViewHolder(convertView);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				ParseObject parseObject = mJobCategoryList.get(position);
				String categoryId = parseObject.getObjectId();
				String categoryName = parseObject.getString("title");

				viewHolder.categoryId = categoryId;
				viewHolder.categoryName.setText(categoryName);
				// Rows are recycled, so the check is set from selectedIds on every bind rather
				// than kept in the view.
				viewHolder.setSelected(selectedIds.contains(categoryId));

				// Refreshing the all check on each bind lets notifyDataSetChanged in
				// selectAllInListView update it too.
				updateSelectAllCheckBox(categories);
				return convertView;
			}
		};

		mCategoriesListView.setAdapter(mAdapter);

		mCategoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the header, which selects nothing, so category positions are
				// shifted by one.
				if (position == 0) return;
				// Example: the third category sits at list position 3 and index 2.
				String objectId = mJobCategoryList.get(position - 1).getObjectId();
				boolean selected = selectedIds.contains(objectId);

				if (selected) {
					// l'ultima categoria non può essere deselezionata deve essere per forza una l'altra categoria
					if (selectedIds.size() > 1) {
						selectedIds.remove(objectId);
						((ViewHolder) view.getTag()).setSelected(!selected);
					} else {
						Toast.makeText(getActivity(),
							R.string.filter_message_at_least_one_category, Toast.LENGTH_SHORT).show();
					}
				} else {
					selectedIds.add(objectId);
					((ViewHolder) view.getTag()).setSelected(!selected);
				}

				// updateCategory selected
				updateSelectAllCheckBox(categories);
			}
		});
	}

	/**
	 * Hides the all check when some categories are unchecked and shows it when the counts match; a
	 * larger count leaves it as it is.
	 */
	private void updateSelectAllCheckBox(final List<ParseObject> categories) {
		// Se sono selezionate tutte le categorie fai vedere la check box
		if (selectedIds.size() < categories.size()) {
			mSelecteAllItemCheck.setVisibility(View.GONE);
		} else if (selectedIds.size() == categories.size()) {
			mSelecteAllItemCheck.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Attached to each row as its tag, so the click handler can toggle the row's check without
	 * rebinding.
	 */
	class ViewHolder {
		@Bind(R.id.textView_item_category_title) TextView categoryName;
		@Bind(R.id.imageView_item_category_checkbox) ImageView checkbox;
		String categoryId;

		public ViewHolder(View v) {
			ButterKnife.bind(this, v);
		}

		public void setSelected(boolean selected) {
			checkbox.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Rebuilds the selection in category order, and notifyDataSetChanged makes getView redraw
	 * every row check from it.
	 */
	private void selectAllInListView() {

		if (selectedIds.size() == mJobCategoryList.size()) {
			Toast.makeText(getActivity(), R.string.filter_message_all_categories_already_selected,
				Toast.LENGTH_SHORT).show();
		} else {
			// Clear and add all
			selectedIds.clear();
			for (ParseObject po : mJobCategoryList) {
				selectedIds.add(po.getObjectId());
			}
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * The loading screen shown here stays up until fetchCategoriesFromPreferences finishes; on a
	 * null result the screen is left with a toast, only while still attached.
	 */
	private void fetchCategories() {

		new AsyncTask<Void, Void, List<ParseObject>>() {

			@Override
			protected void onPreExecute() {
				showLoadingScreen();
			}

			@Override
			protected List<ParseObject> doInBackground(Void... params) {
				return SessionHelper.getJobCategoryList();
			}

			@Override
			protected void onPostExecute(List<ParseObject> result) {
				if (result != null) {
					mJobCategoryList = result;
					fetchPreferencesAndSetValuesInUI();
				} else if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
					hideLoadingScreen();
					getActivity().onBackPressed();
				}
			}
		}.execute();
	}

	/**
	 * Both loading helpers check for null because a task may finish after onDestroyView has
	 * unbound the views.
	 */
	private void hideLoadingScreen() {
		if (mLoadingScreen != null) mLoadingScreen.setVisibility(View.GONE);
	}

	private void showLoadingScreen() {
		if (mLoadingScreen != null) mLoadingScreen.setVisibility(View.VISIBLE);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(SELECTED_IDS, selectedIds);
	}
}
