package com.ixvorix.pacer.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A profile as the server sends it. Each field carries its JSON name, and each getter or setter
 * shares its field's name, so Jackson writes only these names. Height is in cm, weight in kg,
 * total distance in metres and average pace in seconds per km.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    /**
     * The signed-in user, set after every login or profile update.
     */
    private static User authenticatedUser;

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("email")
    private String email;
    @JsonProperty("phone")
    private String phone;
    @JsonProperty("gender")
    private String gender;
    @JsonProperty("country")
    private String country;
    @JsonProperty("birthdate")
    private String birthDate;
    @JsonProperty("avatar")
    private String avatar;
    @JsonProperty("height")
    private float height;
    @JsonProperty("weight")
    private float weight;
    @JsonProperty("total_runs")
    private int totalRuns;
    @JsonProperty("total_calories")
    private float totalCalories;
    @JsonProperty("total_distance")
    private double totalDistance;
    @JsonProperty("average_pace")
    private double averagePace;

    public static User getAuthenticatedUser() {
        return authenticatedUser;
    }

    public static void setAuthenticatedUser(User user) {
        authenticatedUser = user;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    /**
     * yyyy-MM-dd
     */
    public String getBirthDate() {
        return birthDate;
    }

    /**
     * A path on the avatar host, such as "/avatars/3.png", or null.
     */
    public String getAvatar() {
        return avatar;
    }

    public float getHeight() {
        return height;
    }

    public float getWeight() {
        return weight;
    }

    public int getTotalRuns() {
        return totalRuns;
    }

    public void setTotalRuns(int totalRuns) {
        this.totalRuns = totalRuns;
    }

    public float getTotalCalories() {
        return totalCalories;
    }

    public void setTotalCalories(float totalCalories) {
        this.totalCalories = totalCalories;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public double getAveragePace() {
        return averagePace;
    }

    public void setAveragePace(double averagePace) {
        this.averagePace = averagePace;
    }
}
