/*
 * Challenge record read from JSON; status holds one of the four constants, from available to
 * expired.
 */
package com.ixvorix.pacer.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class Challenge{
    public static final int CHALLENGE_AVAILABLE = 0;
    public static final int CHALLENGE_ACCEPTED = 1;
    public static final int CHALLENGE_COMPLETED = 2;
    public static final int CHALLENGE_EXPIRED = 3;
    public int id;
    public String title;
    public String description;

    /**
     * The JSON picture URL lands in imageUrl.
     */
    @JsonProperty(value="picture")
    public String imageUrl;

    @JsonProperty(value="status")
    public int status;

}
