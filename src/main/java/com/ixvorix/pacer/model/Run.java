/*
 * Holds one run as an ordered list of location updates plus its totals, serialized with Jackson.
 * Updates are appended while tracking. endRun must then be called to set id, totals, averagePace,
 * timeAdded and keyPoints, since the duration, distance and pace formatters read those fields.
 * Distance and calories are summed again from the updates on every call.
 */
package com.ixvorix.pacer.model;

import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Keeps the derived formatted strings out of the serialized JSON, and skips them when reading JSON
 * back.
 */
@JsonIgnoreProperties({"formattedDistance", "formattedDuration", "formattedCalories", "formattedPace"})
public class Run implements Serializable {
	public List<LocationUpdate> trackingData = new ArrayList<LocationUpdate>();
	public String timeZone;
	public long startTime;
    public long timeAdded;
	// Seconds, as getFormattedDuration splits it into hours, minutes and seconds.
	public long totalDuration;
	public double totalDistance;
	// Minutes per distance unit, the inverse of the speed computed in endRun.
	public double averagePace;
    public float totalCalories;
	
	// The server's numeric id travels as JSON id, while the UUID string below travels as guid.
	@JsonProperty(value="id")
	public int sequentialId;

	@JsonProperty(value="guid")
	public String id;

    // The first and last updates plus one update per whole distance unit crossed, rebuilt by
    // endRun.
    public List<LocationUpdate> keyPoints = new ArrayList<LocationUpdate>();

    public long getStartTime() {
		return startTime;
	}

    public long getTimeAdded() {
        return timeAdded;
    }

    public void setTimeAdded(long timeAdded) {
        this.timeAdded = timeAdded;
    }

    public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public Double getAveragePace() {
		return averagePace;
	}
	
	public double getTotalDistance() {
		return totalDistance;
	}
	
	public long getTotalDuration() {
		return totalDuration;
	}
	
	public List<LocationUpdate> getTrackingData() {
		return trackingData;
	}

    public void setTrackingData(List<LocationUpdate> trackingData)
    {
        this.trackingData = trackingData;
    }

    public List<LocationUpdate> getKeyPoints() {
        return keyPoints;
    }

    public void setKeyPoints(List<LocationUpdate> keyPoints)
    {
        this.keyPoints = keyPoints;
    }

	public String getTimeZone() {
		return timeZone;
	}

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public Run()
    {
        timeZone = Utilities.GenerateTimeZone();
    }


    public String getId() {
		return id;
	}
	
	public void addLocationUpdate(LocationUpdate location)
	{
		trackingData.add(location);
		// The accumulated figure is summed over the whole list, so it already includes the update
		// just added.
		MyLog.i(Run.class.getCanonicalName(), String.format("Location Added:\n timeOffset:%d , distanceFromLast:%f, AccumulatedDistance:%f , Pace:%f", location.getTimeOffset() , location.getDistance() , getDistance() , location.getPace()));		
	}

    public double getDistance()
    {
        double distance = 0;
        if(trackingData != null ) {
            for (LocationUpdate locationUpdate : trackingData) {
                distance += locationUpdate.getDistance();
            }
        }
        return distance;
    }

    // Sums the updates' calories rather than reading the totalCalories field, so it also works
    // before endRun.
    public double getTotalCalories() {
        double totalCalories = 0;
        if(trackingData != null ) {
            for (LocationUpdate locationUpdate : trackingData) {
                totalCalories += locationUpdate.getCalories();
            }
        }
        return totalCalories;
    }

    public void endRun(long duration)
	{
        // Each call replaces the id with a fresh random UUID.
        id = UUID.randomUUID().toString();
        totalDistance = getDistance();
		totalDuration = duration;
        setTimeAdded(System.currentTimeMillis() / 1000);

		// Example: 5 distance units over 1500 s is 25 minutes and a speed of 0.2 per minute, so
		// averagePace becomes 5.0 minutes per unit.
		double averageSpeed = totalDistance / (totalDuration / 60d);	//time in minutes
	
		averagePace = 1d / averageSpeed;


        //Extract Key Points
        keyPoints = new ArrayList<LocationUpdate>();

        if(trackingData.size() > 1) {
            keyPoints.add(trackingData.get(0));
            keyPoints.add(trackingData.get(trackingData.size() - 1));
        }

        // Runs no longer than one unit get no per-unit marks.
        if(totalDistance > 1) {
            int currentKilo = 1;
            float accumulatedDistance = 0;
            for (LocationUpdate locationUpdate : trackingData)
            {
                //accumulate distance, mark each completed kilometre
                accumulatedDistance += locationUpdate.getDistance();
                // The target rises by one per update. Steps of 0.6 give totals of 0.6, then 1.2
                // (marked, next target 2), then 1.8. A marked update can repeat the first or last
                // point.
                if (accumulatedDistance > currentKilo) {
                    currentKilo++;
                    keyPoints.add(locationUpdate);
                }
            }
        }
    }
	
	
	public String getFormattedDuration()
	{
		// For example, 3725 seconds formats as 01:02:05.
		return String.format("%02d:%02d:%02d", totalDuration/3600, (totalDuration/60)%60, totalDuration%60);
	}
	
	public String getFormattedDistance()
	{
		// Two fixed decimals, so 3.456 shows as 3.46.
		NumberFormat formatter = new DecimalFormat("#0.00");     
		return formatter.format(totalDistance);
	}

    public String getFormattedCalories()
    {
        NumberFormat formatter = new DecimalFormat("#0");
        return formatter.format(getTotalCalories());
    }
	
	public String getFormattedPace()
	{
		// Splits decimal minutes into minutes and seconds, truncating, so 5.5 shows as 5:30.
		return String.format("%01d:%02d", (int)averagePace, (int)((averagePace-(int)averagePace)*60) );
	}


    // Returns the run as a JSON string, or null if Jackson throws an IOException.
    @Override
    public String toString() {
        ObjectMapper objMapper = new ObjectMapper();
        String str = null;

        try {
            str = objMapper.writeValueAsString(this);
        } catch (IOException e) {
            return null;
        }

        return str;
    }


    // Serialize a list of Run objects in Json
    public static String convertToJson(List<Run> runsList)
    {
        // An empty list gives {"Runs":[]}, and a run whose toString returned null is written as
        // the text null.
        StringBuilder jsonResult = new StringBuilder();
        jsonResult.append("{\"Runs\":[");

        for (Run run : runsList) {
            jsonResult.append(run.toString()).append(',');
        }
        // drop the trailing comma, if any element was written
        if (!runsList.isEmpty())
            jsonResult.deleteCharAt(jsonResult.length()-1);
        jsonResult.append(']').append('}');


        return jsonResult.toString();
    }



    // Serialize an array of Run objects in Json
    public static String convertToJson(Run[] runsList)
    {
        StringBuilder jsonResult = new StringBuilder();
        jsonResult.append("{\"Runs\":[");

        for (Run run : runsList) {
            jsonResult.append(run.toString()).append(',');
        }
        // drop the trailing comma, if any element was written
        if (runsList.length > 0)
            jsonResult.deleteCharAt(jsonResult.length()-1);
        jsonResult.append(']').append('}');


        return jsonResult.toString();
    }
}
