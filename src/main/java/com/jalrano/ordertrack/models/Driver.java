/*
 * Plain holder for one driver's identity, last reported position, activity and arrival flag, set
 * once by the constructor and read directly by same-package code such as the tests.
 */
package com.jalrano.ordertrack.models;

/**
 * The driver of a shared location, with his last known position.
 */
public class Driver {
    protected long id;
    protected String uuid;
    protected String name;
    protected double lat;
    protected double lng;
    protected int activity;
    protected boolean arrived;

    public Driver(long id, String uuid, String name, double lat, double lng, int activity, boolean arrived) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.activity = activity;
        this.arrived = arrived;
    }
}
