// Stand-in for Cloud Firestore's SnapshotMetadata: hasPendingWrites is true for the events that this
// process's own writes cause (see FirebaseFirestore).
package com.google.firebase.firestore;

public class SnapshotMetadata {

    private final boolean hasPendingWrites;

    SnapshotMetadata(boolean hasPendingWrites) {
        this.hasPendingWrites = hasPendingWrites;
    }

    public boolean hasPendingWrites() {
        return hasPendingWrites;
    }

    public boolean isFromCache() {
        return false;
    }
}
