/*
 * Builds the settings screen: onCreateView inflates a list of rows and wires each to an activity,
 * a confirmation dialog, a store page, a social link or the support screen. onResume refreshes the
 * toolbar, the status tint, the voice-over label and any pending privacy change. State is shared
 * through the "app_settings" SharedPreferences and through the host activity, which must implement
 * StartScreenHost and UnlockRewards.ShareRequester. The static helpers resetFlags, resetStatistics
 * and showTestDatePicker take their own Context and preferences, so they run outside this fragment
 * too. The two resets update local storage first and then, for a signed-in user, ask a Firebase
 * function to do the same.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.StartScreenHost;
import com.lanrizo.theorytest.startscreen.f.UnlockRewards;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OverallSettingsFragment extends Fragment {

    /**
     * Host activity, cast in onAttach and nulled in onDetach; used for the toolbar, the menu, the
     * restore row, the tutorial restart and the invite flow.
     */
    private StartScreenHost host;

    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onResume reads it.
     */
    private SharedPreferences prefs;
    /**
     * Read once from the "current" analytics value when the view is built, and gates every
     * analytics call below; firebaseAnalytics is created only when it is true.
     */
    private boolean analyticsEnabled;
    private FirebaseAnalytics firebaseAnalytics;

    private RelativeLayout voiceOverLayout;

    /**
     * Shows ON or OFF; refreshed on every resume.
     */
    private TextView voiceOverStatus;

    /**
     * Tinted on every resume with a color resource chosen from the preferences.
     */
    private ImageView statusCircle;

    public static OverallSettingsFragment newInstance() {
        return new OverallSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must implement both StartScreenHost and UnlockRewards.ShareRequester; if it
        // lacks either one, a cast throws ClassCastException on attach.
        if (context instanceof Activity) {
            this.host = (StartScreenHost)context;
            UnlockRewards.ShareRequester shareRequester = (UnlockRewards.ShareRequester)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onPrepareOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overall_settings, container, false);

        // Same file name and mode as the static helpers use, so all of them read and write one set
        // of values.
        this.prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        }

        RelativeLayout accountLayout = view.findViewById(R.id.account_layout);
        statusCircle = view.findViewById(R.id.status_circle_imageview);

        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent accountStatusIntent =
                        new Intent(getActivity(), AccountStatusActivity.class);
                startActivity(accountStatusIntent);
            }
        });

        RelativeLayout testDateLayout = view.findViewById(R.id.test_date_layout);
        final TextView testDateTextView = view.findViewById(R.id.test_date_textview);

        // A value of -1 means nothing has been saved; the label keeps its layout text unless all
        // three parts are valid.
        int testDateYear = prefs.getInt("test_date_year", -1);
        int testDateMonth = prefs.getInt("test_date_month", -1);
        int testDateDayOfMonth = prefs.getInt("test_date_day_of_month", -1);
        // Months are zero-based, so January (0) is a valid saved month
        if (testDateYear > 0 && testDateMonth >= 0 && testDateDayOfMonth > 0) {
            String testDate = formatTestDate(testDateYear, testDateMonth, testDateDayOfMonth);
            testDateTextView.setText(testDate);
        }

        testDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper saves the picked date and time itself and rewrites this label once
                // the time is set.
                showTestDatePicker(getActivity(), prefs, testDateTextView);
            }
        });

        voiceOverLayout = view.findViewById(R.id.voice_over_layout);
        voiceOverStatus = view.findViewById(R.id.voice_over_enabled_textview);

        voiceOverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent voiceOverIntent = new Intent(getActivity(), VoiceOverSettingsActivity.class);
                startActivity(voiceOverIntent);
            }
        });

        TextView resetStatsTextView =
                view.findViewById(R.id.reset_statistics_textview);
        resetStatsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = createResetStatisticsDialog();
                dialog.show();
            }
        });

        TextView clearFlagsTextView = view.findViewById(R.id.clear_all_flags_textview);
        clearFlagsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = createClearFlagsDialog();
                dialog.show();
            }
        });

        TextView restorePurchasesTextView = view.findViewById(R.id.restore_purchases_textview);
        // The restore row is kept only when AppUtils reports another version package; otherwise
        // the row and the clear_all_flags_divider view are both removed.
        if (AppUtils.isOtherVersionPackage(getActivity().getPackageName())) {
            restorePurchasesTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.showSettings();
                }
            });
        } else {
            restorePurchasesTextView.setVisibility(View.GONE);
            view.findViewById(R.id.clear_all_flags_divider).setVisibility(View.GONE);
        }

        LinearLayout rateLinearLayout =
                view.findViewById(R.id.rate_linearlayout);
        TextView rateTextView = rateLinearLayout.findViewById(R.id.rate_textview);
        // The label is chosen once here, while the click handler repeats the device check at click
        // time to pick which store to open.
        boolean isAmazonDevice = MainActivity.isAmazonDevice(getActivity());
        if (isAmazonDevice) {
            rateTextView.setText("Rate on Amazon");
        } else {
            rateTextView.setText("Rate on Google Play");
        }

        rateLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged only with analytics enabled; opening the store does not
                // depend on it.
                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Rating")
                            .putCustomAttribute("Platform", "Google Play")
                            .putCustomAttribute("Incentivized", "NO")
                            .putCustomAttribute("Integrated prompt", "NO"));
                }
                boolean isAmazonDevice = MainActivity.isAmazonDevice(getActivity());
                if (isAmazonDevice) {
                    AppUtils.openAmazonStore(getActivity());
                } else {
                    AppUtils.openGooglePlay(getActivity());
                }
            }
        });

        LinearLayout tutorialLinearLayout =
                view.findViewById(R.id.tutorial_linearlayout);
        tutorialLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.restartWithTutorial();
            }
        });

        LinearLayout helpCenterLinearLayout =
                view.findViewById(R.id.help_center_linearlayout);
        helpCenterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Collects support details as custom fields, each under its own fixed numeric id,
                // and hands the list to the global ZendeskConfig before the support screen opens.
                // A fresh list is built on every click.
                List<CustomField> customFields = new ArrayList<>();

                String packageName = getActivity().getPackageName();
                customFields.add(new CustomField(Long.valueOf(360000011493L), packageName));

                CustomField brandCustomField =
                        new CustomField(Long.valueOf(360000011473L),
                                Build.MANUFACTURER + " " + Build.MODEL);
                customFields.add(brandCustomField);

                CustomField androidVersionCustomField =
                        new CustomField(Long.valueOf(360000008814L),
                                "Android version: " + Build.VERSION.SDK_INT
                                        + " (" + Build.VERSION.RELEASE + ")");
                customFields.add(androidVersionCustomField);

                // If the package lookup fails, the version field is left out and the remaining
                // fields are still sent.
                String userPackageVersion = "";
                try {
                    PackageInfo packageInfo =
                            getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    userPackageVersion = packageInfo.versionName;
                    CustomField versionCustomField =
                            new CustomField(Long.valueOf(360000011513L), userPackageVersion);
                    customFields.add(versionCustomField);
                } catch (PackageManager.NameNotFoundException e) {
                }

                // The logs gathered by AppUtils.appendLogs go out as one text field.
                StringBuilder tracesFileText = new StringBuilder();
                AppUtils.appendLogs(getActivity(), tracesFileText);
                CustomField customField = new CustomField(Long.valueOf(360000011154L),
                        tracesFileText.toString());
                customFields.add(customField);

                ZendeskConfig.INSTANCE.setCustomFields(customFields);

                new SupportActivity.Builder().show(getActivity());
            }
        });

        LinearLayout privacyCenterLinearLayout =
                view.findViewById(R.id.privacy_center_linearlayout);
        privacyCenterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent privacyPolicyIntent =
                        new Intent(getActivity(), PrivacyPolicySettingsActivity.class);
                startActivity(privacyPolicyIntent);
            }
        });

        LinearLayout viewOurOtherAppsLinearLayout =
                view.findViewById(R.id.view_our_other_apps_linearlayout);
        viewOurOtherAppsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPublisherPage(getActivity());
            }
        });

        LinearLayout likeOnFacebookLinearLayout =
                view.findViewById(R.id.like_us_on_facebook_linearlayout);
        likeOnFacebookLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Social")
                            .putCustomAttribute("Platform", "Google Play")
                            .putCustomAttribute("Type", "FB page like")
                            .putCustomAttribute("Incentivized", "NO"));
                }
                UnlockRewards.likeOnFacebook(getActivity(), prefs);
            }
        });

        LinearLayout inviteFriendsLayout =
                view.findViewById(R.id.invite_friends_linearlayout);
        inviteFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.showInvitationOrSignIn(getActivity(), host, prefs);
            }
        });

        LinearLayout instagramLinearLayout =
                view.findViewById(R.id.instagram_linearlayout);
        instagramLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Social")
                            .putCustomAttribute("Platform", "Google Play")
                            .putCustomAttribute("Type", "Instagram")
                            .putCustomAttribute("Incentivized", "NO"));
                }
                AppUtils.openInstagram(getActivity());
            }
        });

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After this, host is null; onPrepareOptionsMenu, onResume and several click handlers
        // dereference it, so they rely on the fragment being attached.
        this.host = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each of these items must exist in the host's menu, because findItem returning null would
        // throw here. The restore-purchase button is hidden while settings are shown.
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);
        this.host.setRestorePurchaseButtonVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen restores the Settings title and
        // re-reads the status color from the preferences.
        host.setUpToolbar("Settings", false);
        int colorId = AppUtils.getCellColorRes(prefs);
        DrawableCompat.setTint(statusCircle.getDrawable(),
                ContextCompat.getColor(getActivity(), colorId));

        // firebaseAnalytics is null whenever analytics was off at view creation, so this guard
        // prevents a NullPointerException.
        if (analyticsEnabled) {
            firebaseAnalytics.setCurrentScreen(getActivity(),
                    "Settings View",
                    OverallSettingsFragment.class.getSimpleName());
        }
        AppUtils.logToFile(getActivity(),
                "Settings View");

        // Read on every resume, so a value saved while another screen was in front shows on
        // return.
        boolean voiceOverEnabled =
                prefs.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled) {
            voiceOverStatus.setText("ON");
        } else {
            voiceOverStatus.setText("OFF");
        }

        // Privacy choices are stored as a pending "new" value and an in-effect "current" value.
        // When either pair differs, the new values are copied to current before the dialog opens,
        // so the prompt appears only once. Example: with analytics new false and current true,
        // current becomes false and the dialog is shown, while this fragment's analyticsEnabled
        // keeps the value read when the view was created.
        boolean analyticsNewValue = prefs.getBoolean("analytics_enabled_new_value", true);
        boolean analyticsCurrentValue = prefs.getBoolean("analytics_enabled_current_value", true);
        boolean crashReportsNewValue = prefs.getBoolean("crash_reports_enabled_new_value", true);
        boolean crashReportsCurrentValue = prefs.getBoolean("crash_reports_enabled_current_value", true);
        if (analyticsNewValue != analyticsCurrentValue ||
                crashReportsNewValue != crashReportsCurrentValue) {
            prefs.edit()
                .putBoolean("analytics_enabled_current_value", analyticsNewValue)
                .putBoolean("crash_reports_enabled_current_value", crashReportsNewValue)
                .apply();
            AppUtils.createNewPrivacySettingsDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finishes the activity and then ends the whole process; the other button only
                    // dismisses, and the saved current values stay either way.
                    getActivity().finish();
                    Runtime.getRuntime().exit(0);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }
    }

    /**
     * Opens the theory database for the category set saved in the preferences (primary by default)
     * and clears all flags there. The reset time returned by the database is saved together with
     * the upload marker. For a signed-in user, the same time is then sent to the server function;
     * a failed request is only logged, and the local reset stays in place.
     */
    public static void resetFlags(final Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean arePrimaryCategoriesChosen =
                prefs.getBoolean("are_primary_categories_chosen", true);
        TheoryDatabase db = new TheoryDatabase(context, arePrimaryCategoriesChosen);
        long flagsLastResetTime = db.resetFlags(prefs);
        // commit writes synchronously, so the reset time and the upload marker are stored before
        // the server request starts.
        prefs.edit()
                .putLong("flags_last_reset_time", flagsLastResetTime)
                .putBoolean("app_settings_need_upload", true)
                .commit();
        if (AppUtils.isSignedIn()) {
            MainActivity.requestResetFlags(FirebaseFunctions.getInstance(), flagsLastResetTime)
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                AppUtils.logToFile(context,
                                        "firebaseFunctionResetFlags() was not successful");
                                Log.w("firestore_tag",
                                        "firebaseFunctionResetFlags() was not successful");
                            }
                        }
                    });
        }
    }

    /**
     * Builds the confirmation dialog for clearing flags; its positive button runs resetFlags on
     * the current activity before dismissing.
     */
    private AlertDialog createClearFlagsDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.clear_all_flags_dialog_string);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetFlags(getActivity());
                dialogInterface.dismiss();
            }
        });

        final AlertDialog dialog =  builder.create();
        // Button colors are set in onShow because AlertDialog.getButton returns null until the
        // dialog has been shown.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        AppUtils.getAccentColor(getActivity()));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        AppUtils.getAccentColor(getActivity()));
            }
        });

        return dialog;
    }

    /**
     * Same structure as createClearFlagsDialog, except that Reset runs resetStatistics.
     */
    private AlertDialog createResetStatisticsDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.reset_statistics_dialog_string);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetStatistics(getActivity());
                dialogInterface.dismiss();
            }
        });

        final AlertDialog dialog =  builder.create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        AppUtils.getAccentColor(getActivity()));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        AppUtils.getAccentColor(getActivity()));
            }
        });

        return dialog;
    }

    /**
     * Wipes attempts, test logs and question logs in the theory database and the user scores in
     * the video database, then stamps the reset with the current time in seconds. Unlike
     * resetFlags, the timestamp comes from the clock rather than from the database. It is saved
     * with commit and, when the user is signed in, sent to the server, where a failure is only
     * logged.
     */
    public static void resetStatistics(final Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean arePrimaryCategoriesChosen =
                prefs.getBoolean("are_primary_categories_chosen", true);
        TheoryDatabase db = new TheoryDatabase(context, arePrimaryCategoriesChosen);
        db.resetAttempts(true);
        db.clearTestLogs();
        db.clearQuestionLogs();

        VideoDatabase videoDatabase = new VideoDatabase(context);
        videoDatabase.resetUserScores();

        long statisticsLastResetTime = AppUtils.currentTimestampSeconds();
        prefs.edit()
                .putLong("statistics_last_reset_time", statisticsLastResetTime)
                .putBoolean("app_settings_need_upload", true)
                .commit();
        if (AppUtils.isSignedIn()) {
            MainActivity.requestResetStatistics(FirebaseFunctions.getInstance(), statisticsLastResetTime)
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                AppUtils.logToFile(context, "firebaseFunctionResetStatistics() was not successful");
                                Log.w("firestore_tag", "firebaseFunctionResetStatistics() was not successful");
                            }
                        }
                    });
        }
    }

    /**
     * month is a zero-based Calendar month, used directly as an index into the default locale's
     * short month names, and the day is not zero-padded. For example, day 7 with month 2 gives "7
     * Mar " followed by the year in an English locale.
     */
    private static String formatTestDate(int year, int month, int dayOfMonth) {
        String[] months = new DateFormatSymbols().getShortMonths();
        return dayOfMonth + " " + months[month] + " " + year;
    }

    /**
     * Opens a date picker and, once a date is set, a 24-hour time picker. All five date and time
     * values are written in one edit only after the time is set, so cancelling the time picker
     * saves nothing. textView may be null, in which case only the preferences change.
     */
    public static void showTestDatePicker(final Context context,
                                          final SharedPreferences prefs,
                                          final TextView textView) {
        int selectedYear = prefs.getInt("test_date_year", -1);
        int selectedMonth = prefs.getInt("test_date_month", -1);
        int selectedDayOfMonth = prefs.getInt("test_date_day_of_month", -1);
        Calendar calendar = Calendar.getInstance();
        // Each part falls back to today on its own: a saved year with month -1 opens on that year
        // in the current month. Month is compared with >= 0 because January is 0.
        final int year = (selectedYear > 0) ? selectedYear : calendar.get(Calendar.YEAR);
        int month = (selectedMonth >= 0) ? selectedMonth : calendar.get(Calendar.MONTH);
        int dayOfMonth = (selectedDayOfMonth > 0) ? selectedDayOfMonth : calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int month, final int dayOfMonth) {
                        // Saved test time, 09:00 by default
                        int hour = prefs.getInt("test_date_hour_of_day", 9);
                        int minute = prefs.getInt("test_date_minute", 0);

                        // Launch Time Picker Dialog
                        TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                                new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hourOfDay,
                                                          int minute) {
                                        // year, month and dayOfMonth here are the onDateSet
                                        // parameters, which shadow the outer defaults; apply
                                        // updates the preferences in memory at once and writes
                                        // them to disk asynchronously.
                                        prefs.edit()
                                                .putInt("test_date_year", year)
                                                .putInt("test_date_month", month)
                                                .putInt("test_date_day_of_month", dayOfMonth)
                                                .putInt("test_date_hour_of_day", hourOfDay)
                                                .putInt("test_date_minute", minute)
                                                .apply();
                                        String formattedTestDate =
                                                formatTestDate(year, month, dayOfMonth);
                                        if (textView != null) {
                                            textView.setText(formattedTestDate);
                                        }
                                    }
                                }, hour, minute, true);
                        timePickerDialog.show();

                    }
                },
                year, month, dayOfMonth);
        datePickerDialog.show();
    }

}
