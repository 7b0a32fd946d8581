package it.drabevan.gogojobo.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.CircularImageView;

/**
 * Connects each view field of ChatFragment to its view in the inflated layout by id, and clears
 * the fields again on unbind.
 */
public class ChatFragment$$ViewBinder<T extends it.drabevan.gogojobo.fragments.ChatFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the layout has no view with this id. The quoted field name is used
    // in that failure message. The same pattern repeats for every field.
    view = finder.findRequiredView(source, R.id.messageEdit, "field 'messageEditText'");
    target.messageEditText = (EditText) finder.castView(view, R.id.messageEdit, "field 'messageEditText'");
    view = finder.findRequiredView(source, R.id.messagesContainer, "field 'messagesContainer'");
    target.messagesContainer = (ListView) finder.castView(view, R.id.messagesContainer, "field 'messagesContainer'");
    view = finder.findRequiredView(source, R.id.chatSendButton, "field 'sendButton'");
    target.sendButton = (ImageButton) finder.castView(view, R.id.chatSendButton, "field 'sendButton'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = (RelativeLayout) finder.castView(view, R.id.container, "field 'container'");
    view = finder.findRequiredView(source, R.id.txtTitle, "field 'mTitle'");
    target.mTitle = (TextView) finder.castView(view, R.id.txtTitle, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.txtSubTitle, "field 'mSubTitle'");
    target.mSubTitle = (TextView) finder.castView(view, R.id.txtSubTitle, "field 'mSubTitle'");
    view = finder.findRequiredView(source, R.id.imgProfile, "field 'mProfileImage'");
    target.mProfileImage = (CircularImageView) finder.castView(view, R.id.imgProfile, "field 'mProfileImage'");
    view = finder.findRequiredView(source, R.id.btBack, "field 'mBack'");
    target.mBack = (ImageButton) finder.castView(view, R.id.btBack, "field 'mBack'");
    view = finder.findRequiredView(source, R.id.imgButton_call, "field 'mCall'");
    target.mCall = (ImageButton) finder.castView(view, R.id.imgButton_call, "field 'mCall'");
  }

  /**
   * Reached through ButterKnife.unbind in onDestroyView. The fragment then no longer holds its old
   * views, and late callbacks find them null, which is why those callbacks check getView() first.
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
