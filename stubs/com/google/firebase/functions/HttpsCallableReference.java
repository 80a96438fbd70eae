// Stand-in for Cloud Functions for Firebase's HttpsCallableReference: call(data) is answered here, from the
// call's data, for the callables the app uses; the result is a real play-services Task.
//   resourceURL2 {passphrase1, passphrase2, URL} -> {URL: the URL given, doom: the time it was issued (ms);
//                the app keeps the link 12 h from then}
//   addExtraDataToUser {newsletter_consent, app}, resetStatistics / resetFlags {app, time},
//   attributeReferral {referrer}: need a signed-in user; each answers with its data and the caller's uid.
// The server's work is done in the Firestore stand-in, on the app document that CloudSyncManager syncs:
// resetStatistics deletes the caller's TestLogs dated before `time`; attributeReferral adds one to the
// referrer's referralCount.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        try {
            source.setResult(new HttpsCallableResult(answer((Map<?, ?>) data)));
        } catch (FirebaseFunctionsException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private HashMap<String, Object> answer(Map<?, ?> data) throws FirebaseFunctionsException {
        HashMap<String, Object> result = new HashMap<>();
        if (name.equals("resourceURL2")) {
            require(data, "URL");
            result.put("URL", data.get("URL"));
            result.put("doom", System.currentTimeMillis());
            return result;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new FirebaseFunctionsException("UNAUTHENTICATED", FirebaseFunctionsException.Code.UNAUTHENTICATED, null);
        }
        switch (name) {
            case "addExtraDataToUser":
                require(data, "newsletter_consent");
                break;
            case "resetStatistics":
                require(data, "time");
                FirebaseFirestore.getInstance().deleteOnServer(appDocument(user.getUid()) + "/TestLogs", "date",
                        ((Number) data.get("time")).longValue());
                break;
            case "resetFlags":
                require(data, "time");
                break;
            case "attributeReferral":
                require(data, "referrer");
                FirebaseFirestore.getInstance().incrementOnServer(appDocument(data.get("referrer").toString()),
                        "referralCount", 1);
                break;
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, name);
        }
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        result.put("uid", user.getUid());
        return result;
    }

    private static String appDocument(String uid) {
        return "users/" + uid + "/apps/ttUK";
    }

    private static void require(Map<?, ?> data, String key) throws FirebaseFunctionsException {
        if (data == null || data.get(key) == null || data.get(key).toString().isEmpty()) {
            throw new FirebaseFunctionsException("INVALID_ARGUMENT", FirebaseFunctionsException.Code.INVALID_ARGUMENT,
                    "missing " + key);
        }
    }
}
