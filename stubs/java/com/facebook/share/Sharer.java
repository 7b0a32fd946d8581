// Stand-in for com.facebook.share.Sharer of the Facebook Android SDK 4.x (a sign-in service that
// can't be reached here): only its Result, what a share answers.
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
