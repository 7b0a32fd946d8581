// Stand-in for com.facebook.share.widget.ShareDialog of the Facebook Android SDK 4.x (a sign-in
// service that can't be reached here). Only called members. No Facebook screen opens: a shown
// content is kept in com.facebook.StandInAccount.shared (as the stand-in account's post) and the
// registered callback gets onSuccess on the main thread, after the caller's current work.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInAccount;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Fragment fragment) {
    }

    public static void show(Activity activity, ShareContent shareContent) {
        StandInAccount.shared.add(shareContent);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        StandInAccount.shared.add(content);
        final FacebookCallback<Sharer.Result> cb = callback;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess(new Sharer.Result());
                }
            });
        }
    }
}
