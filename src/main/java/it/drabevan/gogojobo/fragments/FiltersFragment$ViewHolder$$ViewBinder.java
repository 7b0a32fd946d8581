/*
 * Binds the title text and check image of one category row into a FiltersFragment.ViewHolder,
 * whose constructor runs bind on each newly inflated row; unbind clears both fields.
 */
package it.drabevan.gogojobo.fragments;

import android.view.View;

import butterknife.ButterKnife;

import it.drabevan.gogojobo.R;

public class FiltersFragment$ViewHolder$$ViewBinder<T extends FiltersFragment.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textView_item_category_title, "field 'categoryName'");
    target.categoryName = finder.castView(view, R.id.textView_item_category_title, "field 'categoryName'");
    view = finder.findRequiredView(source, R.id.imageView_item_category_checkbox, "field 'checkbox'");
    target.checkbox = finder.castView(view, R.id.imageView_item_category_checkbox, "field 'checkbox'");
  }

  /**
   * A row layout missing either id fails in bind, not here.
   */
  @Override public void unbind(T target) {
    target.categoryName = null;
    target.checkbox = null;
  }
}
