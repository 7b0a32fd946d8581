// Stand-in for com.quickblox.users.model.QBUser (QuickBlox Android SDK 2.x): a QuickBlox user.
package com.quickblox.users.model;

/**
 * Holds only id, login and password, unlike the SDK's QBUser, which also carries email and full
 * name.
 */
public class QBUser {

    private Integer id;
    private String login;
    private String password;

    public QBUser() {
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
