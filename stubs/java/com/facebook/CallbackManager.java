// Stand-in for com.facebook.CallbackManager of the Facebook Android SDK 4.x (a sign-in service
// that can't be reached here). The stand-in opens no Facebook activity (its dialogs answer
// straight away), so no activity result is ever Facebook's: onActivityResult handles none.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
