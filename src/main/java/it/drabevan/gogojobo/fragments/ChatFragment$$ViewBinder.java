/*
 * Binds the ten view fields of a ChatFragment to views looked up by id in the given source, and
 * clears them again on unbind. For each field, bind first asks the Finder for the required view,
 * then casts it to the field's declared type.
 */
package it.drabevan.gogojobo.fragments;

import android.view.View;

import butterknife.ButterKnife;

import it.drabevan.gogojobo.R;

public class ChatFragment$$ViewBinder<T extends ChatFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The source is the view that ChatFragment passes to ButterKnife.bind in onCreateView. The
   * quoted field name is the label used if an id is absent.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Lookup and cast are separate steps, so a view of the wrong type fails at the cast, not the
    // lookup.
    view = finder.findRequiredView(source, R.id.messageEdit, "field 'messageEditText'");
    target.messageEditText = finder.castView(view, R.id.messageEdit, "field 'messageEditText'");
    view = finder.findRequiredView(source, R.id.messagesContainer, "field 'messagesContainer'");
    target.messagesContainer = finder.castView(view, R.id.messagesContainer, "field 'messagesContainer'");
    view = finder.findRequiredView(source, R.id.chatSendButton, "field 'sendButton'");
    target.sendButton = finder.castView(view, R.id.chatSendButton, "field 'sendButton'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = finder.castView(view, R.id.container, "field 'container'");
    view = finder.findRequiredView(source, R.id.txtTitle, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.txtTitle, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.txtSubTitle, "field 'mSubTitle'");
    target.mSubTitle = finder.castView(view, R.id.txtSubTitle, "field 'mSubTitle'");
    view = finder.findRequiredView(source, R.id.imgProfile, "field 'mProfileImage'");
    target.mProfileImage = finder.castView(view, R.id.imgProfile, "field 'mProfileImage'");
    view = finder.findRequiredView(source, R.id.btBack, "field 'mBack'");
    target.mBack = finder.castView(view, R.id.btBack, "field 'mBack'");
    view = finder.findRequiredView(source, R.id.imgButton_call, "field 'mCall'");
    target.mCall = finder.castView(view, R.id.imgButton_call, "field 'mCall'");
  }

  /**
   * Sets all ten fields to null, so after ButterKnife.unbind the fragment keeps no view
   * references.
   */
  @Override public void unbind(T target) {
    target.messageEditText = null;
    target.messagesContainer = null;
    target.sendButton = null;
    target.progressBar = null;
    target.container = null;
    target.mTitle = null;
    target.mSubTitle = null;
    target.mProfileImage = null;
    target.mBack = null;
    target.mCall = null;
  }
}
