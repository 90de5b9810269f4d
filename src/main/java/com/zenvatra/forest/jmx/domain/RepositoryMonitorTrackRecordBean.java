/*
 * Holds one tracked query or update reported by a repository's monitor, exposed through the
 * RepositoryMonitorTrackRecord getters. It is filled either property by property through its
 * setters or from JMX CompositeData via fillCompositeData. setMsSinceCreated is the only place the
 * readable lifetime is derived, so humanLifetime stays in step with msSinceCreated.
 */
package com.zenvatra.forest.jmx.domain;

import com.zenvatra.trree.RepositoryMonitorTrackRecord;

import javax.management.openmbean.CompositeData;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class RepositoryMonitorTrackRecordBean implements RepositoryMonitorTrackRecord {
    private String trackId;
    private String trackAlias;
    private String username;
    private String node;
    private boolean isRequestedToStop;
    private String sparqlString;
    private State state;
    private Type type;
    private long numberOfOperations;
    private long msSinceCreated;
    private String humanLifetime;

    @Override
    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    @Override
    public String getTrackAlias() {
        return trackAlias;
    }

    public void setTrackAlias(String trackAlias) {
        this.trackAlias = trackAlias;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    public boolean isRequestedToStop() {
        return isRequestedToStop;
    }

    public void setRequestedToStop(boolean isRequestedToStop) {
        this.isRequestedToStop = isRequestedToStop;
    }

    @Override
    public String getSparqlString() {
        return sparqlString;
    }

    public void setSparqlString(String sparqlString) {
        this.sparqlString = sparqlString;
    }

    @Override
    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public long getNumberOfOperations() {
        return numberOfOperations;
    }

    public void setNumberOfOperations(long numberOfOperations) {
        this.numberOfOperations = numberOfOperations;
    }

    @Override
    public long getMsSinceCreated() {
        return msSinceCreated;
    }

    /**
     * There is no setter for humanLifetime; it is recomputed here each time the elapsed
     * milliseconds are set.
     */
    public void setMsSinceCreated(long msSinceCreated) {
        this.msSinceCreated = msSinceCreated;
        this.humanLifetime = toHumanFormatMs(msSinceCreated);
    }

    @Override
    public String getHumanLifetime() {
        return humanLifetime;
    }

    /**
     * Fills the record from the query monitor's composite data, whose items carry the property
     * names.
     */
    public void fillCompositeData(CompositeData data) {
        setTrackId((String) data.get("trackId"));
        setTrackAlias((String) data.get("trackAlias"));
        setUsername((String) data.get("username"));
        setNode((String) data.get("node"));
        // The setters unbox the Boolean and Long items, so a missing item throws a
        // NullPointerException.
        setRequestedToStop((Boolean) data.get("requestedToStop"));
        setSparqlString((String) data.get("sparqlString"));
        // State and Type arrive as enum constant names; an unknown name makes valueOf throw an
        // IllegalArgumentException.
        setState(State.valueOf((String) data.get("state")));
        setType(Type.valueOf((String) data.get("type")));
        setNumberOfOperations((Long) data.get("numberOfOperations"));
        setMsSinceCreated((Long) data.get("msSinceCreated"));
    }

    /**
     * Formats the duration as days, hours, minutes and seconds, then drops leading zero fields:
     * 65000 ms gives 0d 0h 1m 5s, then 0h 1m 5s, then 1m 5s.
     */
    private static String toHumanFormatMs(long milliseconds) {
        String human = DurationFormatUtils.formatDuration(
                milliseconds, "d'd' H'h' m'm' s's'");

        // Each zero field is one digit plus a letter and a space, hence the three characters
        // removed. The 0s check keeps at least the seconds, so 0 ms yields 0s. A nonzero leading
        // field stops the loop, so 1d 0h 5m 0s is kept whole.
        while (human.startsWith("0") && !human.startsWith("0s")) {
            human = human.substring(3);
        }

        return human;
    }
}
