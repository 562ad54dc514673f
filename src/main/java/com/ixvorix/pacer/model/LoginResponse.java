/*
 * Login payload holding the user profile and the session token.
 */
package com.ixvorix.pacer.model;

public class LoginResponse{
    public User profile;

    public String token;

}
