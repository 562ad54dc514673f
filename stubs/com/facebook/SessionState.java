/*
 * Stand-in for the Facebook SDK 3 SessionState: the two states a stand-in session can reach.
 */
package com.facebook;

public enum SessionState {
    OPENED, CLOSED_LOGIN_FAILED
}
