package com.jalrano.ordertrack.models;

/**
 * The rating of a shared location's delivery, identified by its token.
 */
public class Rating {
    /**
     * The token is the only field and is readable only within the package or by subclasses.
     */
    protected String token;

    public Rating(String token) {
        this.token = token;
    }
}
