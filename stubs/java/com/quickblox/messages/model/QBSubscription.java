// Stand-in for com.quickblox.messages.model.QBSubscription (QuickBlox Android SDK 2.x): a device's push subscription.
// There is one channel (GCM) and one environment, so nothing reads them.
package com.quickblox.messages.model;

public class QBSubscription {

    private Integer id;
    private String deviceUdid;
    private String registrationID;

    public QBSubscription(QBNotificationChannel notificationChannel) {
    }

    /**
     * Given by the server; null before the subscription is created.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setEnvironment(QBEnvironment environment) {
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    /**
     * The GCM token the pushes go to.
     */
    public String getRegistrationID() {
        return registrationID;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }
}
