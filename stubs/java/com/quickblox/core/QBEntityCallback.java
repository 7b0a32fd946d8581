// Stand-in for com.quickblox.core.QBEntityCallback (QuickBlox Android SDK 2.x): the answer of an asynchronous call,
// delivered on the main thread.
package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

public interface QBEntityCallback<T> {

    void onSuccess(T result, Bundle params);

    void onError(QBResponseException errors);
}
