/*
 * Badge record read from JSON, whose created_at time marks it as earned.
 */
package com.ixvorix.pacer.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Badge implements Serializable {

    @JsonProperty(value="created_at")
    public String achieveTime;
    public String title;
    public String details;
    public String description;

    @JsonProperty("image")
    public String name;

    //returns true if achieved
    public boolean isAchieved()
    {
        // A null or empty created_at means the badge is not yet achieved.
        return achieveTime == null || achieveTime.equalsIgnoreCase("") ? false : true;
    }
}
