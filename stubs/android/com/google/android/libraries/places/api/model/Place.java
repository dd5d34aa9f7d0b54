// Stand-in for Google's Place: a place found by the address search, with its id and name.
package com.google.android.libraries.places.api.model;

public class Place {

    public enum Field { ID, NAME }

    private final String id;
    private final String name;

    public Place(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
