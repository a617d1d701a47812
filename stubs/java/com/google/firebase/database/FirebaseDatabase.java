package com.google.firebase.database;

import java.util.Collections;

/**
 * Stand-in for the Firebase Realtime Database client, whose server can't be had here: a small
 * working replacement that reads the whole database from the JSON file named by the system
 * property {@value #FILE_PROPERTY}.
 */
public class FirebaseDatabase {

    public static final String FILE_PROPERTY = "firebase.database.file";

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }
}
