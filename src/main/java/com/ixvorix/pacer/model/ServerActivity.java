/*
 * Holds one server activity-log entry read from JSON and exposes it through the LogActivityItem
 * accessors. The type comes from act_type when that text is a number, and otherwise from
 * target_type_id, matched against the run, badge and challenge codes. The timestamp is parsed from
 * created_at on each call.
 */
package com.ixvorix.pacer.model;

import org.codehaus.jackson.annotate.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ServerActivity implements LogActivityItem {
    public static int getTypeRun() {
        return TYPE_RUN;
    }

    public static int getTypeBadge() {
        return TYPE_BADGE;
    }

    public static int getTypeChallenge() {
        return TYPE_CHALLENGE;
    }

    public static final int TYPE_RUN = 0;
    public static final int TYPE_BADGE = 1;
    public static final int TYPE_CHALLENGE = 2;

    public int target_id;

    @JsonProperty(value="target_guid")
    public String targetId;

    @JsonProperty(value="target_type_id")
    public int type;

    @JsonProperty(value="act_type")
    public String activityType;

    @JsonProperty(value="details")
    public String description;

    @JsonProperty(value="created_at")
    public String createdAt;

    public String title;


    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * parseInt throws on null or non-numeric text, so act_type "1" gives 1, while "run" or a
     * missing value falls back to target_type_id.
     */
    public int getType() {
        int typeCode;
        try {
            typeCode = Integer.parseInt(activityType);
        }
        catch (Exception e) {
            typeCode = type;
        }

        return typeCode;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * created_at is UTC; 0 when it is missing or unparsable.
     */
    public long getTimeStamp() {
        try {
            // A new formatter on each call keeps calls from sharing parser state; the result is in
            // epoch milliseconds.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(createdAt).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public String getText() {
        return description;
    }

    /**
     * Returns the numeric target_id, not the guid held in targetId.
     */
    public int getId() {
        return target_id;
    }




}
