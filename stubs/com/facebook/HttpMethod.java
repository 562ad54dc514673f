/*
 * Stand-in for the Facebook SDK 3 HttpMethod.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST
}
