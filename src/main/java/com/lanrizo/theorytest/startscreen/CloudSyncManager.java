/*
 * Keeps a signed-in user's progress in step between the local theory and video databases, the
 * "app_settings" shared preferences and Firestore, under users/{uid}/apps/ttUK and the top-level
 * "purchases" collection. startListeners registers snapshot listeners that pull remote settings,
 * flags, test logs and purchases into local storage. The upload methods push local rows that are
 * marked as needing upload. They clear that mark once a write succeeds or is refused with
 * PERMISSION_DENIED. Every applied pull and every cleared push stamps last_sync_update_time.
 * Listener registrations live in fields so they can be detached; startListeners detaches the old
 * ones first, so callbacks are never registered twice.
 */
package com.lanrizo.theorytest.startscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.AttemptRecord;
import com.lanrizo.theorytest.db.FlagRecord;
import com.lanrizo.theorytest.db.PurchaseRecord;
import com.lanrizo.theorytest.db.TestLogRecord;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.startscreen.f.UnlockRewards;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to Firestore through the injected instance, but reads the signed-in user from FirebaseAuth
 * afresh in each entry point, so a sign-out between calls is noticed.
 */
public class CloudSyncManager {
    private FirebaseFirestore firestore;
    private TheoryDatabase database;
    private VideoDatabase hptDatabase;
    private Context context;
    /**
     * Shared with the rest of the app through the "app_settings" file; it holds reset timestamps,
     * reward flags, the sharing link and the upload-needed flag for settings.
     */
    private SharedPreferences preferences;

    /**
     * Each registration is non-null only while its listener is attached, and removeListeners sets
     * it back to null.
     */
    private ListenerRegistration settingsListener;
    private ListenerRegistration flagsListener;
    private ListenerRegistration testLogsListener;
    private ListenerRegistration purchasesListener;

    /**
     * The stored are_primary_categories_chosen value decides how TheoryDatabase is opened, and it
     * defaults to true when absent. When no sharing link is stored yet, the constructor requests
     * one. createReferralLink returns at once when nobody is signed in, so the request is simply
     * repeated the next time this class is built.
     */
    public CloudSyncManager(@NonNull Context context, @NonNull FirebaseFirestore firestore) {
        this.context = context;
        this.firestore = firestore;
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean arePrimaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);
        database = new TheoryDatabase(context, arePrimaryCategoriesChosen);
        hptDatabase = new VideoDatabase(context);

        if (TextUtils.isEmpty(preferences.getString("sharing_url", null))) {
            createReferralLink(context, preferences);
        }
    }

    /**
     * Records wall-clock milliseconds. apply() writes in the background, so a read straight
     * afterwards in the same process still sees the new value through the in-memory preferences.
     */
    private void saveLastSyncTime() {
        long currentTime = System.currentTimeMillis();
        preferences.edit()
                .putLong("last_sync_update_time", currentTime)
                .apply();
    }

    /**
     * Detaches and nulls each registration that exists, so a second call in a row does nothing.
     */
    public void removeListeners() {
        if (settingsListener != null) {
            settingsListener.remove();
            settingsListener = null;
        }
        if (flagsListener != null) {
            flagsListener.remove();
            flagsListener = null;
        }
        if (testLogsListener != null) {
            testLogsListener.remove();
            testLogsListener = null;
        }
        if (purchasesListener != null) {
            purchasesListener.remove();
            purchasesListener = null;
        }
    }

    /**
     * Always detaches first, so calling this again, for example after a user change, replaces the
     * listeners instead of stacking them. With no signed-in user it returns with nothing attached.
     */
    public void startListeners() {
        removeListeners();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;
        }

        final String userID = user.getUid();
        // Listens to the single settings document that uploadAppSettings writes.
        settingsListener = firestore.collection("users").document(userID).collection("apps").document("ttUK")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    AppUtils.logToFile(context, "(Settings) Listen failed: " + e);
                    Log.w("firestore_tag", "(Settings) Listen failed.", e);
                    return;
                }

                if (value != null && value.exists()) {
                    // Snapshots raised by this device's own unsent writes are skipped, so only
                    // server-confirmed state is applied locally.
                    if (value.getMetadata().hasPendingWrites()) {
                        return;
                    }

                    // Remote values are merged in first, and then local settings are pushed back.
                    // uploadAppSettings only writes while app_settings_need_upload is true, so
                    // this does not echo every change.
                    applyRemoteSettings(value);
                    uploadAppSettings(userID);
                    saveLastSyncTime();
                }
            }
        });

        // The "db" and "v" filters match the fields that uploadFlagInfo writes, so only flags
        // produced in that shape arrive here.
        flagsListener = firestore.collection("users").document(userID).collection("apps").document("ttUK")
                .collection("FlagInfo").whereEqualTo("db", "CD").whereEqualTo("v", 1).addSnapshotListener(
                        new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                                if (e != null) {
                                    AppUtils.logToFile(context, "(Flags) Listen failed: " + e);
                                    Log.w("firestore_tag", "(Flags) Listen failed.", e);
                                    return;
                                }

                                // Reading getMetadata on value has no null check; the code relies
                                // on value being present whenever e is null.
                                if (value.getMetadata().hasPendingWrites()) {
                                    return;
                                }

                                // First pass: collect the document IDs of added or modified flags
                                // so that a single database query fetches all matching local rows.
                                // Removed documents are ignored.
                                List<String> addedIDs = new ArrayList<>();

                                for (DocumentChange change : value.getDocumentChanges()) {
                                    switch (change.getType()) {
                                        case ADDED:
                                        case MODIFIED:
                                            addedIDs.add(change.getDocument().getId());
                                            break;
                                    }
                                }

                                // With no relevant changes this returns before saveLastSyncTime,
                                // so the sync time is not updated.
                                if (addedIDs.isEmpty()) {
                                    return;
                                }

                                // Builds an SQL condition from quoted, escaped IDs. For IDs a1 and
                                // b2 the builder holds accepted_id IN ('a1','b2', and the trailing
                                // comma is then swapped for the closing bracket.
                                StringBuilder builder = new StringBuilder();
                                builder.append("accepted_id");
                                builder.append(" IN (");
                                for (int i = 0; i < addedIDs.size(); i++) {
                                    String flagID = addedIDs.get(i);
                                    builder.append(DatabaseUtils.sqlEscapeString(flagID));
                                    builder.append(',');
                                }
                                builder.replace(builder.length() - 1, builder.length(), ")");
                                String queryCondition = builder.toString();

                                // Local flag records keyed by accepted ID, limited to the IDs
                                // collected above.
                                HashMap<String, FlagRecord> flags = database.getFlagRecords(queryCondition);

                                for (DocumentChange change : value.getDocumentChanges()) {
                                    switch (change.getType()) {
                                        case ADDED:
                                        case MODIFIED:
                                            String acceptedID = change.getDocument().getId();

                                            Map<String, Object> flagMap = change.getDocument().getData();
                                            long newDate = ((Number) flagMap.get("date")).longValue();

                                            // Only flags that already have a local record are
                                            // updated; a remote flag with no matching local row is
                                            // dropped.
                                            if (flags.containsKey(acceptedID)) {
                                                FlagRecord local = flags.get(acceptedID);

                                                long lastFlagUpdateDatabase = local.getDate();
                                                // Newer date wins. A remote date of 200 against a
                                                // local 150 overwrites the local flag and date;
                                                // equal dates leave the local row untouched.
                                                if (newDate > lastFlagUpdateDatabase) {
                                                    boolean newFlag = (Boolean) flagMap.get("flagged");
                                                    long localID = local.getId();
                                                    database.updateFlag(localID, newFlag, newDate, false);
                                                }
                                            }
                                            break;
                                    }
                                }

                                saveLastSyncTime();
                            }
                        });

        // Test logs use the test date as their document ID, the same ID that uploadTestLogs
        // writes.
        testLogsListener = firestore.collection("users").document(userID).collection("apps").document("ttUK")
                .collection("TestLogs").whereEqualTo("db", "CD").whereEqualTo("v", 1).addSnapshotListener(
                        new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                                if (e != null) {
                                    AppUtils.logToFile(context, "(Tests) Listen failed: " + e);
                                    Log.w("firestore_tag", "(Tests) Listen failed.", e);
                                    return;
                                }

                                if (value.getMetadata().hasPendingWrites()) {
                                    return;
                                }

                                // Dates of logs already stored locally, used to skip logs this
                                // device already has.
                                List<Long> existingLogDates = database.getTestLogDates();

                                boolean isRecheckAllLogs = false;
                                // Only newly added log documents are imported; modified and
                                // removed ones are ignored.
                                for (DocumentChange change : value.getDocumentChanges()) {
                                    switch (change.getType()) {
                                        case ADDED:
                                            String dateString = change.getDocument().getId();
                                            Number dateNumber = null;
                                            try {
                                                // Turns the document ID back into the test date. For
                                                // example, an ID of "1700000000000" parses to
                                                // 1700000000000.
                                                dateNumber = NumberFormat.getInstance().parse(dateString);
                                            } catch (ParseException e1) {
                                                e1.printStackTrace();
                                            }

                                            long date = dateNumber.longValue();

                                            // This continue belongs to the enclosing for loop, not
                                            // the switch, so an already-stored date skips straight
                                            // to the next change.
                                            if (existingLogDates.contains(date)) {
                                                continue;
                                            }

                                            Map<String, Object> logMap = change.getDocument().getData();
                                            // Duration is read through Number. result and
                                            // vehicleIndex are cast to Double and Long, the boxed
                                            // types Firestore returns for floating-point and
                                            // integer fields.
                                            long duration = ((Number) logMap.get("duration")).longValue();
                                            boolean isMock = (Boolean) logMap.get("isMock");
                                            double result = (Double) logMap.get("result");
                                            long vehicleIndex = (Long) logMap.get("vehicleIndex");

                                            long newInsertedLogID = database.insertTestLog(date, duration, isMock,
                                                    result, vehicleIndex, false);
                                            // A positive row ID means the log was inserted, and
                                            // only then are its answers added.
                                            if (newInsertedLogID > 0L) {
                                                // The questions map goes from accepted question ID
                                                // to attempt string, the same shape that
                                                // uploadTestLogs builds from AttemptRecord.
                                                Map<String, String> attemptsMap = (Map<String, String>) logMap.get("questions");
                                                if (!attemptsMap.isEmpty()) {
                                                    database.insertAnswerLogs(attemptsMap, date);
                                                    // The answer logs are rebuilt once after the loop
                                                    // instead of once per imported test.
                                                    isRecheckAllLogs = true;
                                                }
                                            }

                                            break;
                                    }
                                }

                                if (isRecheckAllLogs) {
                                    database.buildAnswerLogs();
                                }

                                saveLastSyncTime();
                            }
                        });

        // The purchases listener is only attached while either database still has locked content;
        // once both are complete, purchase documents are not watched.
        boolean isUserHasAllPackages = AppUtils.isDatabaseComplete(database) && AppUtils.isVideoDatabaseFullyLoaded
                (hptDatabase);
        if (!isUserHasAllPackages) {
            // Purchases live in a top-level collection and are matched to the user by their "user"
            // field.
            purchasesListener = firestore.collection("purchases").whereEqualTo("user", user.getUid())
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                    if (e != null) {
                        AppUtils.logToFile(context, "(Owned items) Listen failed: " + e);
                        Log.w("firestore_tag", "(Owned items) Listen failed.", e);
                        return;
                    }

                    if (value.getMetadata().hasPendingWrites()) {
                        return;
                    }

                    for (DocumentChange value1 : value.getDocumentChanges()) {
                        switch (value1.getType()) {
                            case ADDED:
                                Map<String, Object> purchaseMap = value1.getDocument().getData();

                                String name = (String) purchaseMap.get("name");
                                String uniqueID = (String) purchaseMap.get("uniqueID");
                                String user = (String) purchaseMap.get("user");

                                // A purchase name can unlock several things. "CD_allHPT" splits
                                // into "CD" and "allHPT", which unlocks both the categories and
                                // the videos.
                                String[] nameList = name.split("_");
                                for (String nameListItem : nameList) {
                                    boolean isDb = TextUtils.equals(nameListItem, "CD")
                                            || TextUtils.equals(nameListItem, "D");
                                    // Completeness is checked again for each token, so a second
                                    // database token does nothing once the first has unlocked
                                    // everything.
                                    if (!AppUtils.isDatabaseComplete(database) && isDb) {
                                        database.resetCategoryLocks(true);
                                    }

                                    if (TextUtils.equals(nameListItem, "allHPT") && !AppUtils.isVideoDatabaseFullyLoaded(hptDatabase)) {
                                        hptDatabase.unlockAllVideos();
                                    }
                                }

                                // Strips the "google_" prefix that uploadPurchases adds to
                                // uniqueID. For example, "google_abc" is stored locally as "abc".
                                String uniqueIdNoServiceName = uniqueID.replace("google_", "");
                                // Owned items are de-duplicated by name, so a second purchase
                                // document with the same name is not stored again.
                                boolean isAlreadySaved = database.ownedItemExists(name);
                                if (!isAlreadySaved) {
                                    database.insertOwnedItem(name, uniqueIdNoServiceName, user, false);
                                }

                                break;
                        }
                    }

                    saveLastSyncTime();
                }
            });
        }
    }

    /**
     * Pushes all four kinds of local data. uploadPurchases reads the user again and applies its
     * own stricter checks.
     */
    public void uploadLocalData() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;
        }

        String userID = user.getUid();
        uploadAppSettings(userID);
        uploadFlagInfo(userID);
        uploadTestLogs(userID);
        uploadPurchases();
    }

    public void uploadPurchases() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // Purchases are uploaded only for a user with a non-empty UID and a verified email
        // address; otherwise they stay pending.
        if (user == null || TextUtils.isEmpty(user.getUid()) || !user.isEmailVerified()) {
            return;
        }

        String userID = user.getUid();

        final List<PurchaseRecord> tempList = database.getOwnedItemsNeedingUpload();
        if (tempList.size() > 0) {
            for (final PurchaseRecord info : tempList) {
                String uniqueID = info.getUniqueId();
                Map<String, Object> map = new HashMap<>();
                map.put("name", info.getName());
                map.put("uniqueID", "google_" + uniqueID);
                map.put("user", userID);
                String serviceName;
                // A Firestore document ID cannot contain "/", so such IDs are rewritten and tagged
                // with a different marker. Name "CD" with ID "a/b" gives the key
                // "CD_googlemod_a_slash_b", and ID "abc" gives "CD_google_abc".
                if (uniqueID.contains("/")) {
                    serviceName = "_googlemod_";
                    uniqueID = uniqueID.replace("/", "_slash_");
                } else {
                    serviceName = "_google_";
                }
                String key = info.getName() + serviceName + uniqueID;

                // Without SetOptions the document is replaced as a whole rather than merged.
                Task<Void> uploadTask = firestore.collection("purchases").document(key)
                        .set(
                                map);
                uploadTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        database.setOwnedItemNeedsUpload(info.getId(), false);
                        saveLastSyncTime();
                    }
                });
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // PERMISSION_DENIED also clears the mark, so a write the rules refuse is
                        // not retried on every sync. Any other failure leaves the item pending for
                        // the next call.
                        if (e instanceof FirebaseFirestoreException) {
                            FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                            if (firestoreException.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                database.setOwnedItemNeedsUpload(info.getId(), false);
                                saveLastSyncTime();
                            }
                        }

                        AppUtils.logToFile(context, "syncFlagInfo() failed (" + info.getName() + "). " + e);
                        Log.w("firestore_tag", "syncFlagInfo() failed (" + info.getName() + ")", e);
                    }
                });
            }
        }
    }


    /**
     * Collects the pending tests, fetches all their answers in one query, and writes one document
     * per test, keyed by its date.
     */
    public void uploadTestLogs(@NonNull String userID) {
        final List<TestLogRecord> testsNeedingUpload = database.getTestsNeedingUpload();
        if (testsNeedingUpload.size() > 0) {
            // For pending dates 100 and 200 this builds "date IN (100,200)"; the trailing comma is
            // replaced by ")".
            StringBuilder builder = new StringBuilder();
            builder.append("date");
            builder.append(" IN (");
            for (int i = 0; i < testsNeedingUpload.size(); i++) {
                long date = testsNeedingUpload.get(i).getDate();
                builder.append(date);
                builder.append(',');
            }
            builder.replace(builder.length() - 1, builder.length(), ")");
            String selectionStatementAttempts = builder.toString();
            final HashMap<Long, List<AttemptRecord>> attemptsMap = database.getQuestionLogs(selectionStatementAttempts);

            for (final TestLogRecord testLog : testsNeedingUpload) {
                final long testID = testLog.getDate();

                // Null when a test has no stored attempts; the questions field is then uploaded as
                // an empty map.
                final List<AttemptRecord> attemptList = attemptsMap.get(testID);

                Map<String, Object> testLogMap = new HashMap<>();
                testLogMap.put("date", testID);
                testLogMap.put("duration", testLog.getDuration());
                testLogMap.put("isMock", testLog.isMock());
                testLogMap.put("result", testLog.getResult());
                testLogMap.put("vehicleIndex", testLog.getVehicleIndex());
                // "db" and "v" match the filters in the test-log listener, so other devices pick
                // up these documents.
                testLogMap.put("db", "CD");
                testLogMap.put("v", 1);
                Map<String, Object> attemptsFirestoreMap = new HashMap<>();

                String attemptEncrypted;
                if (attemptList != null) {
                    for (AttemptRecord attemptItem : attemptList) {
                        String acceptedID = attemptItem.getAcceptedId();
                        attemptEncrypted = attemptItem.getAttempt();
                        attemptsFirestoreMap.put(acceptedID, attemptEncrypted);
                    }
                }

                testLogMap.put("questions", attemptsFirestoreMap);

                // The document ID is the date as a string, which the listener parses back into a
                // date. A merge write keeps any fields that are not in this map.
                Task<Void> uploadTask = firestore.collection("users").document(userID).collection("apps").document
                        ("ttUK").collection("TestLogs").document(String.valueOf(testID)).set(testLogMap,
                        SetOptions.merge());
                uploadTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        database.setTestNeedsUpload(testLog.getId(), false);
                        saveLastSyncTime();
                    }
                });
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // As with purchases, a permission refusal clears the pending mark; other
                        // errors keep the test queued.
                        if (e instanceof FirebaseFirestoreException) {
                            FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                            if (firestoreException.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                database.setTestNeedsUpload(testLog.getId(), false);
                                saveLastSyncTime();
                            }
                        }

                        AppUtils.logToFile(context, "syncTestLogs() failed (" + testID + "). " + e);
                        Log.w("firestore_tag", "syncTestLogs() failed (" + testID + ")", e);
                    }
                });
            }
        }
    }


    /**
     * Each key is applied only when present. Counters, timestamps and the version only move
     * forward, and reward flags only grant, never revoke.
     */
    public void applyRemoteSettings(@NonNull DocumentSnapshot value) {
        Map<String, Object> dataMap = value.getData();

        if (dataMap.containsKey("referralCount")) {
            // A plain cast to long unboxes the stored Long, so this expects referralCount to be
            // stored as an integer.
            long referralCount = (long) dataMap.get("referralCount");
            long localReferralCount = preferences.getLong("referral_count", 0);
            if (referralCount > localReferralCount) {
                // commit() writes synchronously, so the new count is stored before rewardReferral
                // runs.
                preferences.edit()
                        .putLong("referral_count", referralCount)
                        .commit();

                UnlockRewards.rewardReferral(context, preferences);
            }
        }

        if (dataMap.containsKey("CD")) {
            Map<String, Object> dataMapDb = (Map<String, Object>) dataMap.get("CD");

            if (dataMapDb.containsKey("lastReset")) {
                long lastReset = ((Number) dataMapDb.get("lastReset")).longValue();
                long localLastReset = preferences.getLong("statistics_last_reset_time", 0);
                // A newer remote reset wipes attempts, logs older than the reset and video scores,
                // then rebuilds answer logs. Storing the reset time afterwards stops the same
                // reset from being replayed.
                if (lastReset > localLastReset) {
                    database.resetAttempts(true);
                    database.deleteTestLogsBefore(lastReset);
                    database.deleteAnswerLogsBefore(lastReset);
                    database.buildAnswerLogs();
                    hptDatabase.resetUserScores();

                    preferences.edit()
                            .putLong("statistics_last_reset_time", lastReset)
                            .apply();
                }
            }

            if (dataMapDb.containsKey("lastFlagReset")) {
                long lastFlagReset = ((Number) dataMapDb.get("lastFlagReset")).longValue();
                long localLastFlagReset = preferences.getLong("flags_last_reset_time", 0);
                // Flags are cleared only up to the remote reset time, and that time is then stored
                // locally.
                if (lastFlagReset > localLastFlagReset) {
                    database.resetFlagsBefore(preferences, lastFlagReset);
                    preferences.edit()
                            .putLong("flags_last_reset_time", lastFlagReset)
                            .apply();
                }
            }

            if (dataMapDb.containsKey("sharingURL")) {
                String recentValue = (String) dataMapDb.get("sharingURL");
                // An empty remote link never overwrites a local one.
                if (!TextUtils.isEmpty(recentValue)) {
                    preferences.edit()
                            .putString("sharing_url", recentValue)
                            .apply();
                }
            }
        }

        if (dataMap.containsKey("fbLike")) {
            boolean fbLike = (boolean) dataMap.get("fbLike");
            if (fbLike) {
                UnlockRewards.rewardFacebookLike(context, preferences, false);
            }
        }

        if (dataMap.containsKey("fbShare")) {
            boolean fbShare = (boolean) dataMap.get("fbShare");
            if (fbShare) {
                UnlockRewards.rewardFacebookShare(context, preferences, false);
            }
        }

        if (dataMap.containsKey("rated")) {
            boolean rated = (boolean) dataMap.get("rated");
            if (rated) {
                UnlockRewards.rewardRating(context, preferences, false);
            }
        }

        // The "newsletter" key is mirrored from sharing_on_twitter_done by uploadAppSettings, so
        // it drives the Twitter-share reward here.
        if (dataMap.containsKey("newsletter")) {
            boolean twitter = (boolean) dataMap.get("newsletter");
            if (twitter) {
                UnlockRewards.rewardTwitterShare(context, preferences, false);
            }
        }

        if (dataMap.containsKey("maxV")) {
            int remoteMaxVersion = ((Long) dataMap.get("maxV")).intValue();
            int localMaxVersion = preferences.getInt("max_firestore_version", 1);
            // The stored version is only raised. A remote 3 over a local 1 stores 3, while a
            // remote 1 over a local 3 is ignored.
            if (remoteMaxVersion > localMaxVersion) {
                preferences.edit()
                        .putInt("max_firestore_version", remoteMaxVersion)
                        .apply();
            }
        }
    }

    /**
     * Writes each pending flag to FlagInfo/{acceptedId}. The date travels with it so the flags
     * listener on other devices can apply newest-wins.
     */
    public void uploadFlagInfo(@NonNull String userID) {
        Map<String, FlagRecord> map = database.getFlaggedNeedingUpload();
        for (Map.Entry<String, FlagRecord> entry : map.entrySet()) {
            final FlagRecord flag = entry.getValue();
            Map<String, Object> flagMap = new HashMap<>();
            flagMap.put("flagged", flag.isFlagged());
            flagMap.put("date", flag.getDate());
            flagMap.put("db", "CD");
            flagMap.put("v", 1);
            Task<Void> uploadTask = firestore.collection("users").document(userID).collection("apps").document
                    ("ttUK").collection("FlagInfo").document(flag.getAcceptedId()).set(flagMap, SetOptions.merge());
            uploadTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    database.setFlagNeedsUpload(flag.getId(), false);
                    saveLastSyncTime();
                }
            });
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (e instanceof FirebaseFirestoreException) {
                        FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                        if (firestoreException.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                            database.setFlagNeedsUpload(flag.getId(), false);
                            saveLastSyncTime();
                        }
                    }

                    AppUtils.logToFile(context, "syncFlagInfo() failed (" + flag.getAcceptedId() + "). " + e);
                    Log.w("firestore_tag", "syncFlagInfo() failed (" + flag.getAcceptedId() + ")", e);
                }
            });
        }
    }

    public void uploadAppSettings(@NonNull String userID) {
        // Defaults to true, so settings are pushed on first run before the flag has ever been
        // written.
        boolean isUpload = preferences.getBoolean("app_settings_need_upload", true);
        if (isUpload) {
            // The keys here mirror those that applyRemoteSettings reads, so a round trip restores
            // the same preferences.
            Map<String, Object> appSettingsMap = new HashMap<>();

            long referralCount = preferences.getLong("referral_count", 0);
            appSettingsMap.put("referralCount", referralCount);

            long lastReset = preferences.getLong("statistics_last_reset_time", 0);
            long lastFlagReset = preferences.getLong("flags_last_reset_time", 0);
            String sharingURL = preferences.getString("sharing_url", null);

            Map<String, Object> dataMapDb = new HashMap<>();
            dataMapDb.put("lastReset", lastReset);
            dataMapDb.put("lastFlagReset", lastFlagReset);
            // An empty link is left out, and because the write merges, any link already stored
            // remotely stays.
            if (!TextUtils.isEmpty(sharingURL)) {
                dataMapDb.put("sharingURL", sharingURL);
            }

            appSettingsMap.put("CD", dataMapDb);

            boolean isFacebookLiked = preferences.getBoolean("like_us_on_facebook_done", false);
            appSettingsMap.put("fbLike", isFacebookLiked);

            boolean isFacebookShared = preferences.getBoolean("sharing_on_facebook_done", false);
            appSettingsMap.put("fbShare", isFacebookShared);

            boolean isRated = preferences.getBoolean("rate_done", false);
            appSettingsMap.put("rated", isRated);

            boolean isNewsletter = preferences.getBoolean("sharing_on_twitter_done", false);
            appSettingsMap.put("newsletter", isNewsletter);

            int localMaxVersion = preferences.getInt("max_firestore_version", 1);
            // Clamps the version to at least 1. A stored 0 is uploaded as 1.
            int maxVersion = localMaxVersion >= 1 ?
                    localMaxVersion : 1;
            appSettingsMap.put("maxV", maxVersion);

            Task<Void> uploadTask = firestore.collection("users").document
                    (userID).collection("apps").document("ttUK").set(appSettingsMap, SetOptions.merge());

            uploadTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The flag is cleared only on success, so any failure leaves it set and the
                    // next call uploads again.
                    preferences.edit()
                            .putBoolean("app_settings_need_upload", false)
                            .commit();

                    saveLastSyncTime();
                }
            });
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    AppUtils.logToFile(context, "syncAppSettings() failed. " + e);
                    Log.w("firestore_tag", "syncAppSettings() failed.", e);
                }
            });
        }
    }

    /**
     * Builds a dynamic link whose target carries the user's UID as referrer, shortens it, and
     * stores the result as sharing_url. Without a signed-in user nothing is requested.
     */
    public static void createReferralLink(@NonNull final Context context, final @NonNull SharedPreferences preferences) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;
        }

        String userID = user.getUid();
        String link = "https://www.sample-app.example/apps/lgv-theory-test-uk-iphone-mac-android/?referrer=" + userID;
        DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        builder.setLink(Uri.parse(link));
        builder.setDomainUriPrefix("https://link.sample-app.example/lgv_pcv");
        builder.setAndroidParameters(new DynamicLink.AndroidParameters.Builder("YOUR_ANDROID_PACKAGE_NAME").build());
        DynamicLink.IosParameters.Builder iosParams = new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID");
        iosParams.setAppStoreId("APP_STORE_ID_8");
        builder.setIosParameters(iosParams.build());
        DynamicLink.ItunesConnectAnalyticsParameters.Builder itunesParams =
                new DynamicLink.ItunesConnectAnalyticsParameters.Builder();
        itunesParams.setProviderToken("YOUR_PROVIDER_TOKEN");
        itunesParams.setCampaignToken("Referral");
        itunesParams.setAffiliateToken("YOUR_AFFILIATE_TOKEN");
        builder.setItunesConnectAnalyticsParameters(itunesParams.build());
        builder.buildShortDynamicLink(2).addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    ShortDynamicLink result = task.getResult();
                    Uri shortLink = result.getShortLink();

                    // Also marks settings for upload, so the next uploadAppSettings call pushes
                    // the new link to Firestore.
                    preferences.edit()
                            .putString("sharing_url", shortLink.toString())
                            .putBoolean("app_settings_need_upload", true)
                            .apply();
                } else {
                    // On failure the error is only logged; sharing_url stays empty, so the
                    // constructor asks again next time.
                    Exception ex = task.getException();
                    if (ex != null) {
                        AppUtils.logToFile(context, "buildShortDynamicLink(): " + ex);
                        Log.w("firestore_tag", "buildShortDynamicLink().", ex);
                    }
                }
            }
        });
    }
}
