package com.quickblox.location.model;

// The push environment sent with a location's push notice; toString() gives the server's value.
public enum QBEnvironment {
    DEVELOPMENT("development"),
    PRODUCTION("production");

    private final String value;

    QBEnvironment(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
