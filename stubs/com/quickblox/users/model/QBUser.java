// Stand-in for QuickBlox users' QBUser: the few user fields, named as in the server's JSON.
package com.quickblox.users.model;

import com.google.gson.annotations.SerializedName;

public class QBUser {

    @SerializedName("id")
    private Integer id;

    @SerializedName("login")
    private String login;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("email")
    private String email;

    public Integer getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
