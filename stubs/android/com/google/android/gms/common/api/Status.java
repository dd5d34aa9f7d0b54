// Stand-in for Google Play services' Status: the outcome that a place search reports on error.
package com.google.android.gms.common.api;

public class Status {

    private final String message;

    public Status(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Status{" + message + "}";
    }
}
