// Stand-in for Cloud Firestore's FirebaseFirestore (com.google.firebase:firebase-firestore): a working
// in-memory, process-wide document store. Values are stored as Firestore keeps them (whole numbers as Long,
// floats as Double); snapshot listeners get the current state when added, then every change on the main
// thread, flagged as pending local writes (this process is the only client, so every write is its own), except
// the server's own changes that the Cloud Functions stand-in makes through deleteOnServer and incrementOnServer.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path ("users/u/apps/a") to its fields. */
    final Map<String, Map<String, Object>> documents = new TreeMap<>();
    final List<Registration> registrations = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    static String checkPath(String path, boolean collection) {
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (empty segment): " + path);
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " path: " + path);
        }
        return path;
    }

    /** Empties the store (listeners stay registered and see nothing more until new writes). */
    public synchronized Task<Void> clearPersistence() {
        documents.clear();
        return Tasks.forResult(null);
    }

    synchronized void write(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> old = documents.get(path);
        Map<String, Object> fields = copy(data);
        if (merge && old != null) {
            Map<String, Object> merged = copy(old);
            mergeInto(merged, fields);
            fields = merged;
        }
        documents.put(path, fields);
        refreshAll(true);
    }

    synchronized void delete(String path) {
        documents.remove(path);
        refreshAll(true);
    }

    /** The server deletes the documents directly in a collection whose number field is below a bound. */
    public synchronized void deleteOnServer(String collectionPath, String field, long below) {
        Iterator<Map.Entry<String, Map<String, Object>>> entries = documents.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Map<String, Object>> entry = entries.next();
            Object value = entry.getValue().get(field);
            if (entry.getKey().substring(0, entry.getKey().lastIndexOf('/')).equals(collectionPath)
                    && value instanceof Number && ((Number) value).longValue() < below) {
                entries.remove();
            }
        }
        refreshAll(false);
    }

    /** The server adds to a document's number field (merge: the other fields stay). */
    public synchronized void incrementOnServer(String documentPath, String field, long by) {
        Map<String, Object> fields = documents.containsKey(documentPath)
                ? copy(documents.get(documentPath)) : new HashMap<String, Object>();
        Object value = fields.get(field);
        fields.put(field, (value instanceof Number ? ((Number) value).longValue() : 0L) + by);
        documents.put(documentPath, fields);
        refreshAll(false);
    }

    private void refreshAll(boolean hasPendingWrites) {
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.refresh(hasPendingWrites);
        }
    }

    synchronized ListenerRegistration register(Registration registration) {
        registrations.add(registration);
        registration.refresh(false);
        return registration;
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            return copy((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(normalize(item));
            }
            return list;
        }
        return value;
    }

    static Map<String, Object> copy(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), normalize(entry.getValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            if (existing instanceof Map && entry.getValue() instanceof Map) {
                mergeInto((Map<String, Object>) existing, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A snapshot listener: remembers what it last delivered and is told of every change. */
    abstract static class Registration implements ListenerRegistration {

        final FirebaseFirestore firestore;
        volatile boolean removed;

        Registration(FirebaseFirestore firestore) {
            this.firestore = firestore;
        }

        /** Called with the store locked; compares with the last delivered state and posts an event. */
        abstract void refresh(boolean hasPendingWrites);

        @Override
        public void remove() {
            removed = true;
            synchronized (firestore) {
                firestore.registrations.remove(this);
            }
        }
    }
}
