// Stand-in for Cloud Functions for Firebase's FirebaseFunctions (com.google.firebase:firebase-functions):
// callables are answered locally by HttpsCallableReference.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
