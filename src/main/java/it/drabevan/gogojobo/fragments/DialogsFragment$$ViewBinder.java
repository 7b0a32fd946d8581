/*
 * Binds the five view fields of a DialogsFragment to views in its inflated layout, and clears them
 * again. bind finds each required view by resource id through the Finder, casts it to the field's
 * type and assigns it. The quoted field name is only used in the Finder's error messages. unbind
 * sets the same five fields to null, so the fragment keeps no views after its view is torn down.
 */
package it.drabevan.gogojobo.fragments;

import android.view.View;

import butterknife.ButterKnife;

import it.drabevan.gogojobo.R;

public class DialogsFragment$$ViewBinder<T extends DialogsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of calls fails through the Finder when the id is absent from source, so the layout
   * must contain all five ids.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.roomsList, "field 'dialogsListView'");
    target.dialogsListView = finder.castView(view, R.id.roomsList, "field 'dialogsListView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.txtView_dialogsNone, "field 'mNoDialogsMessage'");
    target.mNoDialogsMessage = finder.castView(view, R.id.txtView_dialogsNone, "field 'mNoDialogsMessage'");
    view = finder.findRequiredView(source, R.id.btBack, "field 'mBack'");
    target.mBack = finder.castView(view, R.id.btBack, "field 'mBack'");
    view = finder.findRequiredView(source, R.id.swipe_container, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipe_container, "field 'swipeRefreshLayout'");
  }

  /**
   * Callers such as DialogsFragment's async callbacks rely on these fields being null to tell that
   * the views are gone.
   */
  @Override public void unbind(T target) {
    target.dialogsListView = null;
    target.progressBar = null;
    target.mNoDialogsMessage = null;
    target.mBack = null;
    target.swipeRefreshLayout = null;
  }
}
