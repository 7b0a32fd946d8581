/*
 * Wires the four views of the filters screen into a FiltersFragment: bind looks each one up by
 * resource id in the given source and casts it into the matching field. Every lookup uses
 * findRequiredView, so a layout without one of these ids fails at bind time, naming the quoted
 * field.
 */
package it.drabevan.gogojobo.fragments;

import android.view.View;

import butterknife.ButterKnife;

import it.drabevan.gogojobo.R;

public class FiltersFragment$$ViewBinder<T extends FiltersFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView_fragment_filtri_categories, "field 'mCategoriesListView'");
    target.mCategoriesListView = finder.castView(view, R.id.listView_fragment_filtri_categories, "field 'mCategoriesListView'");
    view = finder.findRequiredView(source, R.id.relativeLayout_fragment_filtri_button_container, "field 'mFilterButton'");
    target.mFilterButton = finder.castView(view, R.id.relativeLayout_fragment_filtri_button_container, "field 'mFilterButton'");
    view = finder.findRequiredView(source, R.id.btBack, "field 'mBackButton'");
    target.mBackButton = finder.castView(view, R.id.btBack, "field 'mBackButton'");
    view = finder.findRequiredView(source, R.id.linearLayout_loadingScreen, "field 'mLoadingScreen'");
    target.mLoadingScreen = finder.castView(view, R.id.linearLayout_loadingScreen, "field 'mLoadingScreen'");
  }

  /**
   * ButterKnife.unbind in FiltersFragment.onDestroyView lands here, so no field keeps a destroyed
   * view.
   */
  @Override public void unbind(T target) {
    target.mCategoriesListView = null;
    target.mFilterButton = null;
    target.mBackButton = null;
    target.mLoadingScreen = null;
  }
}
