// Stand-in for com.quickblox.core.exception.QBResponseException (QuickBlox Android SDK 2.x): the error the
// QuickBlox server answers with.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {

    public QBResponseException(String message) {
        super(message);
    }
}
