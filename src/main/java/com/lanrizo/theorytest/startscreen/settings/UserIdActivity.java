/*
 * Shows the signed-in Firebase user's uid in an EditText, or a fixed placeholder message
 * when nobody is signed in. AccountStatusActivity opens it on a long press of the account heading.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrizo.theorytest.pcv.full.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class UserIdActivity extends AppCompatActivity {

    private EditText userIdEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_id);

        userIdEditText = findViewById(R.id.user_id_edittext);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        // The value is read once in onCreate and is not refreshed while the screen stays open.
        if (user != null) {
            String userId = user.getUid();
            userIdEditText.setText(userId);
        } else {
            userIdEditText.setText("currentUser is null");
        }
    }
}
