package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the database stand-in (see FirebaseDatabase): a path into the JSON tree.
 */
public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, Integer.MAX_VALUE);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                childPath.add(part);
            }
        }
        return new DatabaseReference(childPath);
    }
}
