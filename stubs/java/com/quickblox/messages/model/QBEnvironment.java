// Stand-in for com.quickblox.messages.model.QBEnvironment (QuickBlox Android SDK 2.x).
package com.quickblox.messages.model;

public enum QBEnvironment {
    PRODUCTION
}
