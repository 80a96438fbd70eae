// Stand-in for Cloud Firestore's Query (see FirebaseFirestore): the documents directly in one collection that
// match every whereEqualTo filter; get and snapshot listeners with ADDED/MODIFIED/REMOVED changes.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<String> filterFields = new ArrayList<>();
    private final List<Object> filterValues = new ArrayList<>();

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = new Query(firestore, collectionPath);
        query.filterFields.addAll(filterFields);
        query.filterValues.addAll(filterValues);
        query.filterFields.add(field);
        query.filterValues.add(FirebaseFirestore.normalize(value));
        return query;
    }

    /** Matching documents, path to fields, in path order; called with the store locked. */
    private Map<String, Map<String, Object>> matching() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.documents.entrySet()) {
            String path = entry.getKey();
            if (!path.substring(0, path.lastIndexOf('/')).equals(collectionPath)) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < filterFields.size() && matches; i++) {
                matches = entry.getValue().containsKey(filterFields.get(i))
                        && FirebaseFirestore.valuesEqual(entry.getValue().get(filterFields.get(i)), filterValues.get(i));
            }
            if (matches) {
                result.put(path, entry.getValue());
            }
        }
        return result;
    }

    private static DocumentSnapshot snapshot(String path, Map<String, Object> fields, SnapshotMetadata metadata) {
        return new DocumentSnapshot(FirebaseFirestore.lastSegment(path), FirebaseFirestore.copy(fields), metadata);
    }

    /**
     * Returns a Task that is already complete, unlike Cloud Firestore, whose get() Task completes
     * later, once the server or the local cache has answered.
     */
    public Task<QuerySnapshot> get() {
        synchronized (firestore) {
            SnapshotMetadata metadata = new SnapshotMetadata(false);
            List<DocumentSnapshot> documents = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : matching().entrySet()) {
                documents.add(snapshot(entry.getKey(), entry.getValue(), metadata));
            }
            return Tasks.forResult(new QuerySnapshot(documents, new ArrayList<DocumentChange>(), metadata));
        }
    }

    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return firestore.register(new FirebaseFirestore.Registration(firestore) {

            private boolean delivered;
            private Map<String, Map<String, Object>> last = new LinkedHashMap<>();

            @Override
            void refresh(boolean hasPendingWrites) {
                Map<String, Map<String, Object>> current = matching();
                SnapshotMetadata metadata = new SnapshotMetadata(hasPendingWrites);
                List<DocumentSnapshot> documents = new ArrayList<>();
                List<DocumentChange> changes = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> entry : current.entrySet()) {
                    DocumentSnapshot document = snapshot(entry.getKey(), entry.getValue(), metadata);
                    documents.add(document);
                    if (!last.containsKey(entry.getKey())) {
                        changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                    } else if (!last.get(entry.getKey()).equals(entry.getValue())) {
                        changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                    }
                }
                for (Map.Entry<String, Map<String, Object>> entry : last.entrySet()) {
                    if (!current.containsKey(entry.getKey())) {
                        changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                                snapshot(entry.getKey(), entry.getValue(), metadata)));
                    }
                }
                if (delivered && changes.isEmpty()) {
                    return;
                }
                delivered = true;
                last = new LinkedHashMap<>();
                for (Map.Entry<String, Map<String, Object>> entry : current.entrySet()) {
                    last.put(entry.getKey(), FirebaseFirestore.copy(entry.getValue()));
                }
                final QuerySnapshot snapshot = new QuerySnapshot(documents, changes, metadata);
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
