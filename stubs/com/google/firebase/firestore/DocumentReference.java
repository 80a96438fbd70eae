// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore): set (replace or merge), delete,
// get and snapshot listeners on one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return FirebaseFirestore.lastSegment(path);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    public Task<Void> set(Map<String, Object> data) {
        return set(data, null);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        firestore.write(path, data, options != null && options.merge);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.delete(path);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore) {
            return Tasks.forResult(new DocumentSnapshot(getId(),
                    FirebaseFirestore.copy(firestore.documents.get(path)), new SnapshotMetadata(false)));
        }
    }

    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        return firestore.register(new FirebaseFirestore.Registration(firestore) {

            private boolean delivered;
            private Map<String, Object> last;

            @Override
            void refresh(boolean hasPendingWrites) {
                Map<String, Object> current = firestore.documents.get(path);
                if (delivered && (last == null ? current == null : last.equals(current))) {
                    return;
                }
                delivered = true;
                last = FirebaseFirestore.copy(current);
                final DocumentSnapshot snapshot = new DocumentSnapshot(getId(), FirebaseFirestore.copy(current),
                        new SnapshotMetadata(hasPendingWrites));
                firestore.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!removed) {
                            listener.onEvent(snapshot, null);
                        }
                    }
                });
            }
        });
    }
}
