/*
 * Shows the Firebase account's state and offers the account actions that fit it: sign in, resend
 * verification email, sync now and sign out. onCreate only inflates the layout and looks up the
 * views. onResume reads the current user and its verification flag every time the screen is shown,
 * then shows or hides each row and attaches its click listener, so returning from sign-in or
 * sign-out redraws the page. Sign-out takes one of two paths: it runs directly when the user's
 * email is not verified, or it goes through createSignOutDialog, whose confirm button calls signOut.
 * signOut pushes local data and, on success, wipes local progress and recreates the activity.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.firebase.ui.auth.AuthUI;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.CloudSyncManager;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

public class AccountStatusActivity extends AppCompatActivity {

    /**
     * Rows and their dividers are shown or hidden in pairs in onResume; every view field is looked
     * up once in onCreate and is null until then.
     */
    private TextView accountTextView;
    private ImageView statusCircleImage;
    private RelativeLayout signInLayout;
    private View signInLayoutDivider;
    private RelativeLayout userLayout;
    private View userLayoutDivider;
    private TextView userTextView;
    private RelativeLayout emailLayout;
    private View emailLayoutDivider;
    private TextView emailTextView;
    private TextView syncInfoTextView;
    private RelativeLayout resendVerificationEmailLayout;
    private RelativeLayout syncNowLayout;
    private View signOutDivider;
    private RelativeLayout signOutLayout;

    /**
     * This is the private "app_settings" store. AppUtils reads the cell colour and the
     * Firestore-upgrade state from it here, and signOut removes the sync-related keys from it.
     */
    private SharedPreferences preferences;

    /**
     * Kept as a field so onResume can set the title on every return to the screen.
     */
    private Toolbar toolbar;

    /**
     * The manager whose listeners "sync now" started; onStop removes them.
     */
    private CloudSyncManager syncNowManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_status);

        // The toolbar is optional in the layout; when it is present it becomes the action bar and
        // its navigation icon acts as the back button.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // The other settings screens open the same "app_settings" file, so values written there
        // are seen here.
        preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        accountTextView = findViewById(R.id.account_textview);
        statusCircleImage = findViewById(R.id.status_circle_imageview);
        signInLayout = findViewById(R.id.sign_in_layout);
        signInLayoutDivider = findViewById(R.id.sign_in_layout_divider);
        userLayout = findViewById(R.id.user_layout);
        userLayoutDivider = findViewById(R.id.user_layout_divider);
        userTextView = findViewById(R.id.user_textview);
        emailLayout = findViewById(R.id.email_layout);
        emailLayoutDivider = findViewById(R.id.email_layout_divider);
        emailTextView = findViewById(R.id.email_textview);
        syncInfoTextView = findViewById(R.id.sync_info_textview);
        resendVerificationEmailLayout = findViewById(R.id.resend_verification_email_layout);
        syncNowLayout = findViewById(R.id.sync_now_layout);
        signOutDivider = findViewById(R.id.sign_out_divider);
        signOutLayout = findViewById(R.id.sign_out_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The user is fetched on every resume, so the rows reflect a sign-in or sign-out done
        // elsewhere; emailVerified stays false when no user is signed in.
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = firebaseAuth.getCurrentUser();
        boolean emailVerified = false;
        if (user != null) {
            emailVerified = user.isEmailVerified();
        }

        toolbar.setTitle("Account");

        // A long press on the account heading opens UserIdActivity; returning true consumes the
        // press so no click follows it.
        accountTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(AccountStatusActivity.this, UserIdActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // AppUtils picks a colour resource from the preferences, which is resolved against this
        // context and applied to the status circle's drawable through DrawableCompat.
        int colorId = AppUtils.getCellColorRes(preferences);
        Drawable drawable = statusCircleImage.getDrawable();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, colorId));

        // When signed out, the sign-in row is the only action row shown, and its click hands this
        // activity to MainActivity.startFirebaseSignIn.
        if (user != null) {
            signInLayout.setVisibility(View.GONE);
            signInLayoutDivider.setVisibility(View.GONE);
        } else {
            signInLayout.setVisibility(View.VISIBLE);
            signInLayoutDivider.setVisibility(View.VISIBLE);
            signInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.startFirebaseSignIn(AccountStatusActivity.this);
                }
            });
        }

        // The user and email rows appear only for a signed-in user and show that user's display name
        // and email; both rows are hidden together when signed out.
        if (user != null) {
            userLayout.setVisibility(View.VISIBLE);
            userLayoutDivider.setVisibility(View.VISIBLE);
            userTextView.setText(user.getDisplayName());
        } else {
            userLayout.setVisibility(View.GONE);
            userLayoutDivider.setVisibility(View.GONE);
        }

        if (user != null) {
            emailLayout.setVisibility(View.VISIBLE);
            emailLayoutDivider.setVisibility(View.VISIBLE);
            emailTextView.setText(user.getEmail());
        } else {
            emailLayout.setVisibility(View.GONE);
            emailLayoutDivider.setVisibility(View.GONE);
        }

        // A signed-in user sees one of three sync messages. "Partial" is shown whenever AppUtils
        // reports a Firestore upgrade is needed, whatever the verification state. Otherwise the
        // message is "working" if verified, or a prompt to verify if not. For example, an
        // unverified user with no pending upgrade sees the verify prompt.
        if (user != null) {
            syncInfoTextView.setVisibility(View.VISIBLE);
            if (!AppUtils.isFirestoreUpgradeNeeded(preferences)) {
                if (emailVerified) {
                    syncInfoTextView.setText(R.string.sync_is_working_correctly);
                } else {
                    syncInfoTextView.setText(R.string.you_need_to_verify_your_email);
                }
            } else {
                syncInfoTextView.setText(R.string.sync_is_working_partially);
            }
        } else {
            syncInfoTextView.setVisibility(View.GONE);
        }

        // The resend row appears only for a signed-in, unverified user. Its click starts an
        // asynchronous task on the user; the listener logs the outcome to file and shows a toast
        // only on success.
        if (user != null) {
            if (emailVerified) {
                resendVerificationEmailLayout.setVisibility(View.GONE);
            } else {
                resendVerificationEmailLayout.setVisibility(View.VISIBLE);
                resendVerificationEmailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // user is a final local captured when this onResume ran, which is what
                        // lets the anonymous listeners refer to it.
                        user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    AppUtils.logToFile(AccountStatusActivity.this, "Verification email resent");
                                    Toast.makeText(AccountStatusActivity.this, "Verification email resent", Toast.LENGTH_SHORT).show();
                                } else {
                                    AppUtils.logToFile(AccountStatusActivity.this, "Resend verification email: error");
                                }
                            }
                        });
                    }
                });
            }
        } else {
            resendVerificationEmailLayout.setVisibility(View.GONE);
        }

        // Sync now is offered only to verified users. Each click builds a new CloudSyncManager on
        // the Firestore instance and calls startListeners and then uploadLocalData.
        if (user != null) {
            if (emailVerified) {
                syncNowLayout.setVisibility(View.VISIBLE);
                syncNowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                        if (syncNowManager != null) {
                            syncNowManager.removeListeners();
                        }
                        syncNowManager = new CloudSyncManager(AccountStatusActivity.this, firestore);
                        syncNowManager.startListeners();
                        syncNowManager.uploadLocalData();
                    }
                });
            } else {
                syncNowLayout.setVisibility(View.GONE);
            }
        } else {
            syncNowLayout.setVisibility(View.GONE);
        }

        // The sign-out row is wired for any signed-in user, and its branch re-reads isEmailVerified()
        // at click time instead of using the emailVerified value from resume.
        if (user != null) {
            signOutDivider.setVisibility(View.VISIBLE);
            signOutLayout.setVisibility(View.VISIBLE);
            signOutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the email is not verified, sign-out runs without confirmation and skips
                    // signOut's push and local wipe. On success it logs, calls AppUtils.signOutUser and
                    // recreates the activity so onResume draws the signed-out rows. Otherwise the
                    // confirmation dialog is shown and signOut does the work.
                    if (!user.isEmailVerified()) {
                        AuthUI.getInstance().signOut(AccountStatusActivity.this).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    AppUtils.logToFile(AccountStatusActivity.this, "Sign out: success");
                                    AppUtils.signOutUser(AccountStatusActivity.this);
                                    recreate();
                                } else {
                                    AppUtils.logToFile(AccountStatusActivity.this, "Sign out: error");
                                }
                            }
                        });
                    } else {
                        createSignOutDialog(AccountStatusActivity.this).show();
                    }
                }
            });
        } else {
            signOutDivider.setVisibility(View.GONE);
            signOutLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        if (syncNowManager != null) {
            syncNowManager.removeListeners();
        }
        super.onStop();
    }

    /**
     * uploadLocalData is called before the AuthUI call is started, and the local wipe happens only
     * in that call's success callback. On failure only an error is logged, and local data and
     * preferences stay as they were.
     */
    private void signOut() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        final CloudSyncManager cloudSyncManager = new CloudSyncManager(AccountStatusActivity.this, firestore);
        cloudSyncManager.uploadLocalData();

        AuthUI.getInstance().signOut(AccountStatusActivity.this).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    AppUtils.logToFile(AccountStatusActivity.this, "Sign out: success");
                    AppUtils.signOutUser(AccountStatusActivity.this);

                    // The reset timestamps, stored Firestore version and sharing URL are removed
                    // in the editor here, but nothing is committed until apply below, after the
                    // database has been cleared.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor
                        .remove("statistics_last_reset_time")
                        .remove("flags_last_reset_time");
                    editor.remove("max_firestore_version");
                    editor.remove("sharing_url");

                    // The database is opened with the stored primary-categories flag, which
                    // defaults to true when it has never been set.
                    boolean primaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);

                    TheoryDatabase db = new TheoryDatabase(AccountStatusActivity.this, primaryCategoriesChosen);
                    // Clears flags, question logs and test logs and calls resetAttempts(true),
                    // removing the progress the confirmation dialog warns about.
                    db.clearFlags();
                    db.resetAttempts(true);
                    db.clearQuestionLogs();
                    db.clearTestLogs();

                    editor.apply();
                    // recreate reruns onCreate and onResume, so the screen switches to the
                    // signed-out rows.
                    recreate();
                } else {
                    AppUtils.logToFile(AccountStatusActivity.this, "Sign out: error");
                }
            }
        });
    }

    /**
     * Only request code 3004 is handled here. On RESULT_OK a verification email is sent, and the
     * support identity is refreshed for every result, including a cancel; all other codes go to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3004) {
            if (resultCode == RESULT_OK) {
                AppUtils.sendVerificationEmail(this);
            }
            AppUtils.refreshSupportIdentity(this);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the confirmation dialog without showing it, so the caller must call show. The
     * positive button runs signOut and then dismisses; the negative button only dismisses.
     */
    public AlertDialog createSignOutDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Sign out");
        builder.setMessage("All of your progress will be removed from this app, and you will need to sign in again to restore it.");
        builder.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOut();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // Both button text colours are set from AppUtils' accent colour inside the show listener,
        // which runs once the dialog is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });
        return dialog;
    }
}
