/*
 * Holds the metrics of one tracked query, filled either through setters or from a JSON object
 * whose keys match the field names. The JSON constructor copies each key that is present and turns
 * numeric values into longs by parsing their text. It sets msLifetime through setMsLifetime, which
 * also derives the readable humanLifetime string. Any exception stops filling at that point, so
 * later fields keep their defaults.
 */
package com.zenvatra.forest.jmx.domain;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.json.simple.JSONObject;

public class TrackedQuery {

    
    private String queryString;
    private long trackId;
    private long nsTotalSpentInNext;
    private long nsAverageForOneNext;
    private String state;
    private long nNext;
    private long msLifetime;
    private boolean isRequestedToStop;
    private long msSinceCreated;
    private String humanLifetime;
    
    public TrackedQuery() {
        
    }
    
    /**
     * Missing keys leave fields at 0, false or null. A non-string queryString or state fails its
     * cast, which the catch below swallows, leaving every field after it unset.
     */
    public TrackedQuery(JSONObject object) {
        try {
            if(object.containsKey("queryString")) {
                this.queryString = (String) object.get("queryString");
            } 
            if(object.containsKey("trackId")) {
                this.trackId = parseLong(object.get("trackId"));
            }
            if(object.containsKey("nsTotalSpentInNext")) {
                this.nsTotalSpentInNext = parseLong(object.get("nsTotalSpentInNext"));
            }
            if(object.containsKey("nsAverageForOneNext")) {
                this.nsAverageForOneNext = parseLong(object.get("nsAverageForOneNext"));
            }
            if(object.containsKey("state")) {
                this.state = (String) object.get("state");
            }
            if(object.containsKey("nNext")) {
                this.nNext = parseLong(object.get("nNext"));
            }
            if(object.containsKey("msLifetime")) {
                // Goes through the setter so humanLifetime is computed as well; assigning the
                // field directly would leave it null.
                this.setMsLifetime(parseLong(object.get("msLifetime")));
            }
            if(object.containsKey("isRequestedToStop")) {
                this.isRequestedToStop = parseBoolean(object.get("isRequestedToStop"));
            }
            if(object.containsKey("msSinceCreated")) {
                this.msSinceCreated = parseLong(object.get("msSinceCreated"));
            }
        } catch (Exception e) {
            // unexpected behavior, do nothing here;
        }
    }
    
    /**
     * Needs state to be non-null, so the object must have been given a state first; any value
     * other than "Closed" (in any case) counts as running.
     */
    public boolean isRunning() {
        return !this.state.equalsIgnoreCase("Closed");
    }
    
    public String getQueryString() {
        return queryString;
    }
    public long getTrackId() {
        return trackId;
    }
    public long getNsTotalSpentInNext() {
        return nsTotalSpentInNext;
    }
    public long getNsAverageForOneNext() {
        return nsAverageForOneNext;
    }
    public String getState() {
        return state;
    }
    public long getnNext() {
        return nNext;
    }
    public long getMsLifetime() {
        return msLifetime;
    }
    public boolean getIsRequestedToStop() {
        return isRequestedToStop;
    }
    public long getMsSinceCreated() {
        return msSinceCreated;
    }

    public String getHumanLifetime() {
        return humanLifetime;
    }
    
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public void setNsTotalSpentInNext(long nsTotalSpentInNext) {
        this.nsTotalSpentInNext = nsTotalSpentInNext;
    }

    public void setNsAverageForOneNext(long nsAverageForOneNext) {
        this.nsAverageForOneNext = nsAverageForOneNext;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setnNext(long nNext) {
        this.nNext = nNext;
    }

    public void setMsLifetime(long msLifetime) {
        this.msLifetime = msLifetime;
        // Keeps the readable form in step with the millisecond value; a later setHumanLifetime
        // call can still replace it.
        this.humanLifetime  = toHumanFormatMs(msLifetime);
    }

    public void setIsRequestedToStop(boolean isRequestedToStop) {
        this.isRequestedToStop = isRequestedToStop;
    }

    public void setMsSinceCreated(long msSinceCreated) {
        this.msSinceCreated = msSinceCreated;
    }

    public void setHumanLifetime(String humanLifetime) {
        this.humanLifetime = humanLifetime;
    }

    // strips leading zero units ("0d ", "0h ", "0m "), keeping at least the seconds
    private static String toHumanFormatMs(long milisec) {
        String result = DurationFormatUtils.formatDuration(milisec, "d'd' H'h' m'm' s's'");
        // Each zero unit such as "0d " is three characters long. For example, 3725000 ms gives "0d
        // 1h 2m 5s", which becomes "1h 2m 5s". 5000 ms gives "5s", and 0 ms stops at "0s".
        while (result.startsWith("0") && !result.startsWith("0s")) {
            result = result.substring(3);
        }
        return result;
    }
    
    /**
     * Parses the value's text, so both a JSON number and a numeric string work. Null or text that
     * is not a whole number, such as "1.5", gives 0.
     */
    private long parseLong(Object o) {
        if(o != null) {
            try {
                return Long.parseLong(o.toString());
            } catch (Exception e) {
                // should not get here, return 0 
            }
        }
        return 0;
    }

    /**
     * Returns true only for the text "true" in any case; every other value, and null, gives false.
     */
    private boolean parseBoolean(Object o) {
        if(o != null) {
            try {
                return Boolean.parseBoolean(o.toString());
            } catch (Exception e) {
                // should not get here, return false 
            }
        }
        return false;
    }

}
