/*
 * Login response with an added status string.
 */
package com.ixvorix.pacer.model;

public class SocialLoginResponse extends LoginResponse {
    public String status;
}
