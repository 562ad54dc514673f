/*
 * Stand-in for the Facebook SDK 3 model.GraphUser: a user read from its graph properties.
 */
package com.facebook.model;

public class GraphUser extends GraphObject {

    public String getId() {
        return (String) getProperty("id");
    }

    public String getFirstName() {
        return (String) getProperty("first_name");
    }

    public String getLastName() {
        return (String) getProperty("last_name");
    }

    public String getUsername() {
        return (String) getProperty("username");
    }

    public String getBirthday() {
        return (String) getProperty("birthday");
    }
}
