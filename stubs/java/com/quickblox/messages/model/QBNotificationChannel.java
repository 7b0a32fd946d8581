// Stand-in for com.quickblox.messages.model.QBNotificationChannel (QuickBlox Android SDK 2.x).
package com.quickblox.messages.model;

public enum QBNotificationChannel {
    GCM
}
