/*
 * Notification record read from JSON; notification_type holds one of the three TYPE constants:
 * message, badge or challenge.
 */
package com.ixvorix.pacer.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class Notification {
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_BADGE = 2;
    public static final int TYPE_CHALLENGE = 3;


    public String title;
    public String body;
    public String details;

    @JsonProperty(value = "notification_type")
    public int type;


}
