package com.google.firebase.database;

/**
 * Part of the database stand-in (see FirebaseDatabase).
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
