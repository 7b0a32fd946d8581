// Stand-in for com.facebook.share.model.ShareContent of the Facebook Android SDK 4.x (a sign-in
// service that can't be reached here): the base of what a ShareDialog shows.
package com.facebook.share.model;

public abstract class ShareContent {
}
