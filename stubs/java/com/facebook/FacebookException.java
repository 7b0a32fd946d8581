// Stand-in for com.facebook.FacebookException of the Facebook Android SDK 4.x (a sign-in service
// that can't be reached here): the type only (the stand-in's requests don't fail with it).
package com.facebook;

public class FacebookException extends RuntimeException {
}
