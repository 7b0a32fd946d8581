// Stand-in for com.quickblox.chat.model.QBDialogType (QuickBlox Android SDK 2.x): only the one-to-one kind is used.
package com.quickblox.chat.model;

public enum QBDialogType {
    PRIVATE
}
