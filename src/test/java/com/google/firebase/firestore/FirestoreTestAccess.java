package com.google.firebase.firestore;

import java.util.ArrayList;

/** Lets the sync tests start from an empty in-memory store and count its snapshot listeners. */
public final class FirestoreTestAccess {

    private FirestoreTestAccess() {}

    /** Empties the store and removes the listeners earlier tests left registered. */
    public static void reset() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        synchronized (firestore) {
            for (FirebaseFirestore.Registration registration : new ArrayList<>(firestore.registrations)) {
                registration.remove();
            }
            firestore.documents.clear();
        }
    }

    public static int listenerCount() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        synchronized (firestore) {
            return firestore.registrations.size();
        }
    }
}
