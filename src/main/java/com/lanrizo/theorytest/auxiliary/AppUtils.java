/*
 * Static helpers shared by the app's screens. They cover a timestamped local log file mirrored to
 * Crashlytics, theme and night-mode settings in the "app_settings" preferences, a per-theme cache
 * of referral links in a private JSON file, store and social intents, accent-tinted AlertDialog
 * factories, referrer-chain broadcasts, hashing and random ids, notification channels and
 * reminders, and the support-desk identity that follows the FirebaseAuth user. The class holds no
 * state of its own: everything persists through SharedPreferences, internal files or system
 * services, so most methods can be called in any order. Two orderings do matter. On Android O and
 * later, notification channels must exist before a notification bound to one is posted. Dialog
 * buttons can only be tinted once the dialog is shown.
 */
package com.lanrizo.theorytest.auxiliary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.CloudSyncManager;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.StartScreenHost;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.model.helpcenter.SimpleArticle;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.ViewArticleActivity;

import io.fabric.sdk.android.services.network.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Sends the line to Crashlytics first, so the remote breadcrumb is recorded even when the
     * local write fails. IOExceptions from the file are swallowed, and the caller never learns
     * whether the local copy was written.
     */
    @SuppressWarnings("SameParameterValue")
    public static void logToFile(Context context, String logString) {
        Crashlytics.log(logString);

        try {
            // MODE_APPEND keeps all earlier entries, so the file grows with every call. appendLogs
            // reads the same "logs_file.txt" name back.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("logs_file.txt", Context.MODE_APPEND));
            // The English locale keeps digits and separators ASCII whatever the device language.
            // Each entry is a millisecond timestamp, then ": ", the message and a newline.
            String dateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
            try {
                outputStreamWriter.write(dateTimeString + ": " + logString + "\n");
            } finally {
                outputStreamWriter.close();
            }
        }

        catch (IOException e) {

        }
    }

    /**
     * Builds a path under the app-specific Downloads directory. getExternalFilesDir returns null
     * when shared storage is unavailable, and toString() on null throws NullPointerException, so
     * this needs mounted storage.
     */
    public static String getCombinedZipPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/combined.zip";
    }

    /**
     * Uses the same directory as getCombinedZipPath with a different file name, and has the same
     * external-storage precondition.
     */
    public static String getExtraVideosZipPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/cgiExtraVideos.zip";
    }

    /**
     * Copies the log file into the caller's builder line by line, adding a newline after each
     * line. A missing file raises FileNotFoundException, which is an IOException and is swallowed,
     * so the builder stays as it was.
     */
    public static void appendLogs(Context context, StringBuilder builder) {

        InputStream inputStream;

        try {
            inputStream =  context.openFileInput("logs_file.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;

                while ((receiveString = bufferedReader.readLine()) != null) {
                    builder.append(receiveString).append('\n');
                }

                inputStream.close();
            }
        }
        catch (IOException e) {
            // do nothing
        }

        // The placeholder depends on the builder's total length, not on what was read. A caller
        // whose builder already holds text gets no "No logs", even when the file was empty or
        // absent.
        if (builder.length() <= 0){
            builder.append("No logs");
        }
    }

    /**
     * Maps the stored theme number to a style resource. Any value outside 1 to 4, such as 0 or 5
     * saved through saveSelectedTheme, falls through to BaseAppTheme, which is the same style as
     * 3.
     */
    public static int getThemeResId(Context context) {
        switch (getSelectedTheme(context)) {
            case 1: return R.style.WhiteAppTheme;
            case 2: return R.style.YellowAppTheme;
            case 3: return R.style.BaseAppTheme;
            case 4: return R.style.PinkAppTheme;
            default: return R.style.BaseAppTheme;
        }
    }

    /**
     * Returns 3 when nothing has been saved, so a fresh install reads as the default theme and
     * getThemeResId yields BaseAppTheme.
     */
    public static int getSelectedTheme(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        return preferences.getInt("selected_theme", 3);
    }

    /**
     * Stores any int without a range check; getThemeResId tolerates out-of-range values. commit()
     * writes synchronously, so a getSelectedTheme call right afterwards, for example while the
     * activity is recreated, already sees the new value.
     */
    public static void saveSelectedTheme(Context context, int selectedTheme) {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("selected_theme", selectedTheme);
        editor.commit();
    }

    /**
     * Uses a synchronous commit like saveSelectedTheme, so isNightModeOn reflects the change as
     * soon as this returns.
     */
    public static void setNightMode(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("night_mode_is_on", state);
        editor.commit();
    }

    /**
     * Reads false when the flag has never been written.
     */
    public static boolean isNightModeOn(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        return preferences.getBoolean("night_mode_is_on", false);
    }

    /**
     * Depends on getSelectedTheme defaulting to 3. A user who never picked a theme counts as
     * default, and so does one who explicitly saved 3.
     */
    public static boolean isDefaultTheme(Context context) {
        return getSelectedTheme(context) == 3;
    }

    /**
     * From API 24 the one-argument fromHtml is deprecated. FROM_HTML_MODE_LEGACY keeps the old
     * block spacing, so the output matches on both sides of the version check.
     */
    public static Spanned toSpanned(String source) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that becomes false.
     * Flags 0 asks for no extra details, since only existence matters.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);

            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses substring checks, not exact names. A package counts as another version only if neither
     * "withhpt" nor "full" occurs anywhere in it. For example, "a.b.withhpt.lite" is a with-HPT
     * package and is not "other".
     */
    public static boolean isOtherVersionPackage(String packageName) {
        return !AppUtils.isWithHptPackage(packageName) && !AppUtils.isFullVersionPackage(packageName);
    }

    public static boolean isWithHptPackage(String packageName) {
        return packageName.contains("withhpt");
    }

    public static boolean isFullVersionPackage(String packageName) {
        return packageName.contains("full");
    }

    /**
     * Spinner style with indeterminate set means no progress value is ever needed. Both cancel
     * flags are false, so neither the back key nor a tap outside closes it; whoever shows it must
     * call dismiss().
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        return  progressDialog;
    }

    /**
     * The positive button hands control to startScreenHost.startSignIn() and then dismisses. The
     * negative button only dismisses.
     */
    public static AlertDialog createSignInDialog(final Context context, final StartScreenHost startScreenHost) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle("Sign in");

        builder.setMessage(R.string.you_need_to_sign_in_to_get_link);

        builder.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                startScreenHost.startSignIn();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so the accent tint is applied
        // in onShow rather than right after create(). Every dialog factory below follows the same
        // pattern.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                int accentColor = AppUtils.getAccentColor(context);
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(accentColor);
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(accentColor);
            }
        });

        return dialog;
    }

    /**
     * The message shows the link followed by an explanatory sentence, but both actions use the
     * bare url. The shared or copied text therefore never contains that sentence.
     */
    public static AlertDialog createInvitationLinkDialog(final Activity activity, final String url) {

        final String message = url + "\n\n" + activity.getString(R.string.share_invitation_link_with_your_friends);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog dialog;

        builder.setTitle("Invitation link");
        builder.setMessage(message);
        builder.setPositiveButton("Share Link", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // Sharing goes through the system chooser with a text/plain type, so any app that
                // accepts plain text can receive the link.
                final ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
                intentBuilder.setType("text/plain");
                intentBuilder.setChooserTitle("Share URL");
                intentBuilder.setText(url);
                intentBuilder.startChooser();
                dialog.dismiss();
            }
        });

        builder.setNeutralButton("Copy Link", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                // Puts the raw url on the clipboard under the label "Invitation link" and confirms
                // with a short toast.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Invitation link", url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Link copied", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // This dialog has only positive and neutral buttons, so the tint covers exactly
                // those two.
                int accentColor = AppUtils.getAccentColor(activity);
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(accentColor);
                dialog.getButton(dialog.BUTTON_NEUTRAL).setTextColor(accentColor);
            }
        });

        return dialog;
    }

    /**
     * Picks one of three dialogs and shows it. Signed-out users get the sign-in prompt. Signed-in
     * users with a non-empty cached "sharing_url" get the link dialog. Signed-in users without one
     * start CloudSyncManager.createReferralLink and see the loading dialog instead.
     */
    public static void showInvitationOrSignIn(final Activity activity, final StartScreenHost startScreenHost, SharedPreferences preferences) {

        AlertDialog dialog;

        if (AppUtils.isSignedIn()) {
            String sharingUrl = preferences.getString("sharing_url", null);

            // TextUtils.isEmpty treats a missing key (null) and a stored empty string alike, so
            // either case starts link creation again on every call.
            if (TextUtils.isEmpty(sharingUrl)) {
                CloudSyncManager.createReferralLink(activity, preferences);
                dialog = createInvitationLoadingDialog(activity);
            }
            else {
                dialog = createInvitationLinkDialog(activity, sharingUrl);
            }
        }
        else {
            dialog = createSignInDialog(activity, startScreenHost);
        }

        dialog.show();
    }

    /**
     * Returns the cached link for the given theme with the largest timestamp, or null when none
     * matches, which includes an absent cache file. The comparison is strict, so ties keep the
     * earlier entry: timestamps 5, 9, 9 yield the first link stamped 9.
     */
    public static ReferralLink getLatestReferralLink(Context context, int theme) {

        List<ReferralLink> links = loadReferralLinks(context);
        // filter
        List<ReferralLink> filteredLinks = new ArrayList<>();

        for (ReferralLink link : links) {
            if (link.getTheme() == theme) {
                filteredLinks.add(link);
            }
        }

        ReferralLink latestLink = null;

        if (filteredLinks.size() > 0) {
            latestLink = filteredLinks.get(0);
            long timestamp = latestLink.getTimestamp();

            for (int i = 1; i < filteredLinks.size(); i++) {
                ReferralLink otherLink = filteredLinks.get(i);

                if (otherLink.getTimestamp() > timestamp) {
                    latestLink = otherLink;
                    timestamp = otherLink.getTimestamp();
                }
            }
        }

        return latestLink;
    }

    /**
     * The threshold is the current clock plus 300,000 ms (5 × 60 × 1000), and the result is
     * whether the link's timestamp lies below it. A link stamped 1,000 ms before now gives true.
     */
    public static boolean isLinkRecent(ReferralLink link) {
        long timeMillis = System.currentTimeMillis();
        final long millisInFiveMinutes = 5 * 60 * 1000;
        return link.getTimestamp() < timeMillis + millisInFiveMinutes;
    }

    /**
     * Keeps at most one link per theme. Every stored link with the new link's theme is removed,
     * the new one is appended, and the whole list is rewritten as JSON. For example, stored themes
     * [1, 3, 1] plus a new theme-1 link become [3, new]. Write failures are swallowed.
     */
    public static void saveReferralLink(Context context, ReferralLink link) {

        try {

            List<ReferralLink> links = loadReferralLinks(context);
            List<ReferralLink> filteredLinks = new ArrayList<>();

            for (ReferralLink otherLink : links) {
                if (link.getTheme() == otherLink.getTheme()) {
                    filteredLinks.add(otherLink);
                }
            }

            // filteredLinks holds the very objects taken from links, so removeAll drops them
            // whatever ReferralLink's equality rules are.
            links.removeAll(filteredLinks);
            links.add(link);

            String string = new Gson().toJson(links);

            // MODE_PRIVATE without append truncates the file, so this JSON replaces the previous
            // list entirely.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("lnks2.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(string);
            outputStreamWriter.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads "lnks2.txt", the file saveReferralLink writes, and parses it with Gson. A missing or
     * unreadable file leaves the empty list in place, so callers get an empty list rather than an
     * exception. Only IOException is caught, so a Gson parse exception on malformed content
     * propagates to the caller.
     */
    public static List<ReferralLink> loadReferralLinks(Context context) {

        List<ReferralLink> ret = new ArrayList<>();

        InputStream inputStream;

        try {
            inputStream =  context.openFileInput("lnks2.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString).append('\n');
                }

                inputStream.close();

                String string = stringBuilder.toString();

                Gson gson = new Gson();
                // The anonymous TypeToken subclass captures the full generic type
                // ArrayList<ReferralLink>. Gson needs that type to build ReferralLink elements
                // rather than generic maps.
                ret = gson.fromJson(string, new TypeToken<ArrayList<ReferralLink>>(){}.getType());
            }
        }
        catch (IOException e) {
            // do nothing
        }

        return ret;
    }

    /**
     * Appends the given string after "?" as is, without encoding. NEW_TASK lets a non-Activity
     * context such as a service or receiver start the view.
     */
    public static void openFacebookLink(Context context, String linkString) {
        String uriString = "https://www.facebook.com/n/?" + linkString;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uriString));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openOrInstallApp(final Context context, String packageName, String referrerParameters) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent == null) {
            if (MainActivity.isAmazonDevice(context)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p="+packageName));
            }
            else {
                Uri market;

                if (TextUtils.isEmpty(referrerParameters)) {
                    market = Uri.parse("market://details?id=" + packageName);
                }
                else {
                    market = Uri.parse("market://details?id=" + packageName + "&referrer=" + referrerParameters);
                }
                intent = new Intent(Intent.ACTION_VIEW, market);
            }
        }

        // NEW_TASK allows a non-Activity context. Querying for matching activities first avoids
        // ActivityNotFoundException when no launcher or store handles the intent; a toast is shown
        // instead.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size()>0) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Action is not supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks among the ACTION_SEND text handlers for one whose package starts with
     * "com.twitter.android". If found, it targets that activity explicitly so no chooser appears.
     * Otherwise it opens the web compose page with the message URL-encoded into the text
     * parameter.
     */
    public static void shareOnTwitter(final Context context, String completeShareMessage) {
        boolean installed = false;

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, completeShareMessage);
        intent.setType("text/plain");
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                installed = true;
                // break keeps the first matching activity in the order queryIntentActivities
                // returned them.
                break;
            }
        }
        if (installed) {
            context.startActivity(intent);
        } else {
            final Intent startIntent = new Intent();
            startIntent.putExtra(Intent.EXTRA_TEXT, completeShareMessage);
            startIntent.setAction(android.content.Intent.ACTION_VIEW);
            startIntent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + HttpRequest.encode(completeShareMessage)));
            context.startActivity(startIntent);
        }
    }

    /**
     * Tries the Instagram app first by restricting the view intent to its package. If no activity
     * accepts it, startActivity throws, and the profile is opened again without the package
     * restriction so any handler of the URL may take it. A second failure ends in a long toast.
     */
    public static void openInstagram(final Context context) {
        Uri uri = Uri.parse("http://instagram.com/_u/exampleaccount");
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
        instagramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instagramIntent.setPackage("com.instagram.android");
        try {
            context.startActivity(instagramIntent);
        } catch (Exception e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/exampleaccount")));
            }
            catch (Exception e1) {
                Toast.makeText(context, "Action is not possible", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens this app's own store page through getPackageName(), so each build variant links to
     * itself. The activity query shows a toast instead of crashing when no market handler exists.
     */
    public static void openGooglePlay(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size()>0) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Google Play not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows the same guarded pattern as openGooglePlay, but opens a store search query instead
     * of a details page.
     */
    public static void openPublisherPage(Context context) {
        Uri uri = Uri.parse("market://search?q=pub:Example Publisher");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size()>0) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Google Play not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses a web URL carrying this package name. Any activity that handles that URL satisfies the
     * activity check, not only a store client.
     */
    public static void openAmazonStore(Context context) {
        Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size()>0) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Amazon Client not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For the premium flag, the database counts as complete when countCategories equals
     * countUnlockedCategories. When isSecondaryCategoriesPresent() is true, the same equality must
     * also hold for the free-version flag. The named booleans only label the arguments passed to
     * those counters.
     */
    public static boolean isDatabaseComplete(TheoryDatabase theoryDatabase) {

        boolean premium = true;
        boolean freeversion = false;

        boolean isPremiumComplete = TheoryDatabase.countCategories(theoryDatabase.database, premium) == TheoryDatabase.countUnlockedCategories(theoryDatabase.database, premium);

        if (theoryDatabase.isSecondaryCategoriesPresent()) {
            boolean isFreeversionComplete = TheoryDatabase.countCategories(theoryDatabase.database, freeversion) == TheoryDatabase.countUnlockedCategories(theoryDatabase.database, freeversion);

            return isPremiumComplete && isFreeversionComplete;
        }
        else {
            return isPremiumComplete;
        }
    }

    /**
     * The caller passes a string resource id for the message. The dialog has only a Cancel button,
     * which gets the accent tint.
     */
    public static AlertDialog createHelpDialog(final Context context, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle("Help");
        builder.setMessage(messageResId);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Builds the help text from a format resource filled with 100, the minutes value, 85 and 85.
     * An upgrade paragraph and a "Full version" button are added only when isCategoryFullyLoaded
     * reports that not every category is in use.
     */
    public static AlertDialog createMockTestInfoDialog(final Context context) {
        StringBuilder messageBuilder = new StringBuilder();
        // 6900 seconds convert to 115 minutes. toMinutes truncates, so any seconds value not
        // divisible by 60 would lose its remainder.
        long minutes = TimeUnit.SECONDS.toMinutes(6900L);
        messageBuilder.append(String.format(context.getString(R.string.default_mock_test_help_string), 100, minutes, 85, 85));

        // Opens a TheoryDatabase with the stored "are_primary_categories_chosen" flag, true when
        // never set, so the check below uses the category set the user has chosen.
        boolean arePrimaryCategoriesChosen = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("are_primary_categories_chosen", true);
        TheoryDatabase theoryDatabase = new TheoryDatabase(context, arePrimaryCategoriesChosen);

        if (!isCategoryFullyLoaded(theoryDatabase)) {
            messageBuilder.append('\n');
            messageBuilder.append('\n');
            messageBuilder.append(context.getString(R.string.mock_test_help_invest_in_full_version));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle("Mock Test info");
        builder.setMessage(messageBuilder.toString());
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Runs the completeness query a second time on the same TheoryDatabase instead of reusing
        // the earlier result.
        if (!isCategoryFullyLoaded(theoryDatabase)) {
            builder.setPositiveButton("Full version", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    // Only a MainActivity context can start the purchase flow. From any other
                    // context the tap starts nothing.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).onUnlockFullVersionClicked();
                        dialog.dismiss();
                    }
                }
            });
        }

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Both lookups are null-checked because either view may be absent from the
                // dialog's layout. Centering happens in onShow because the views exist only after
                // show.
                TextView titleView = (TextView) dialog.findViewById(R.id.alertTitle);
                if (titleView != null) {
                    titleView.setGravity(Gravity.CENTER);
                }

                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setGravity(Gravity.CENTER);
                }

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));

                // The positive button exists only when the upgrade branch above added it;
                // getButton returns null otherwise, hence the check.
                Button positiveButton = dialog.getButton(dialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(AppUtils.getAccentColor(context));
                }
            }
        });

        return dialog;
    }

    /**
     * A message-only dialog whose Cancel button just closes it. The factories that follow share
     * this shape: a message from resources, one or two buttons, and an accent tint applied in
     * onShow.
     */
    public static AlertDialog createSignInToAmazonAccountDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.sign_in_to_apt_amazon_account);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Reports failed video downloads; OK is the only button and the only one tinted.
     */
    public static AlertDialog createVideoDownloadFailedDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.videos_downloading_failed);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Announces a database update with a single OK button.
     */
    public static AlertDialog createDatabaseUpdatedDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.database_updated);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * A general error notice. Its only button is the negative one, so onShow tints
     * BUTTON_NEGATIVE.
     */
    public static AlertDialog createInternalErrorDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.internal_error);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * An Amazon Appstore error notice with a lone Cancel button.
     */
    public static AlertDialog createAmazonAppstoreErrorDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.amazon_appstore_error);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Shown while an Amazon billing response is awaited. Cancel closes the dialog and does nothing
     * else.
     */
    public static AlertDialog createAmazonBillingWaitingDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.amazon_billing_waiting_for_response);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Tells the user Amazon billing is unsupported; Cancel only.
     */
    public static AlertDialog createAmazonBillingNotSupportedDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.amazon_billing_not_supported);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Tells the user billing v3 is unsupported; Cancel only.
     */
    public static AlertDialog createBillingV3NotSupportedDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.billing_v3_not_supported);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * A Google Play error notice with a single Cancel button.
     */
    public static AlertDialog createGooglePlayErrorDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.google_play_error);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Asks the user to install the Google Play app, but offers no button that opens a store, only
     * Cancel.
     */
    public static AlertDialog createInstallGooglePlayDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.install_google_play_app);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * A Facebook error notice; Cancel only.
     */
    public static AlertDialog createFacebookErrorDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.facebook_error);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Tells the user that Facebook link sharing is unsupported; Cancel only.
     */
    public static AlertDialog createFacebookLinkSharingDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.facebook_link_sharing_not_supported);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Confirms that the full video set is downloading; OK only.
     */
    public static AlertDialog createAllVideosDownloadingDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.all_videos_are_being_downloaded);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Works like createAllVideosDownloadingDialog but shows the extra-videos message.
     */
    public static AlertDialog createExtraVideosDownloadingDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.extra_cgi_videos_are_being_downloaded);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * The caller's listener runs on "Start download". There is no negative button, and the
     * cancelable setting is left as it is, so back and outside taps can still close the dialog.
     */
    public static AlertDialog createAllVideosNotFoundDialog(final Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.all_videos_not_found_so_download_it);
        builder.setPositiveButton("Start download", onClickListener);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * The extra-videos counterpart of createAllVideosNotFoundDialog. The caller's download
     * listener sits on the positive button.
     */
    public static AlertDialog createExtraVideosNotFoundDialog(final Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.extra_cgi_videos_not_found_so_download_it);
        builder.setPositiveButton("Start download", onClickListener);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * mbLeft is inserted with String.format, so the resource needs a matching integer placeholder
     * such as %d. The neutral "Refund guide" button opens a help-center article by its fixed id.
     */
    public static AlertDialog createNotEnoughSpaceDialog(final Context context, int mbLeft) {
        String message = String.format(context.getString(R.string.not_enough_space_message), mbLeft);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle(R.string.not_enough_space_title);
        builder.setMessage(message);
        builder.setNeutralButton("Refund guide", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // Launches ViewArticleActivity with a SimpleArticle built from the fixed id and
                // null as the second argument. No dismiss call is made in this listener.
                ViewArticleActivity.startActivity(context, new SimpleArticle(115005147553L, null));
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_NEUTRAL).setTextColor(AppUtils.getAccentColor(context));
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * showInvitationOrSignIn shows this while a link is being created. Nothing shown here updates
     * it later; the invitation flow has to be opened again to see the link.
     */
    public static AlertDialog createInvitationLoadingDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle("Loading");
        builder.setMessage(R.string.your_invitation_link_is_still_loading);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Both title and message come from resources, with a single OK button.
     */
    public static AlertDialog createNoSdCardDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle(R.string.no_sd_card_found_title);
        builder.setMessage(R.string.no_sd_card_found_message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Shows the caller's message text as given, under the fixed "Login failed" title.
     */
    public static AlertDialog createLoginFailedDialog(final Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle("Login failed");
        builder.setMessage(message);
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Both buttons delegate to the caller's listeners. With a null listener a button still appears
     * and simply closes the dialog.
     */
    public static AlertDialog createHighwayCodeDialog(final Context context, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnClickListener onNegativeClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setMessage(R.string.open_highway_code_message);
        builder.setPositiveButton("Install", onPositiveClick);
        builder.setNegativeButton("Cancel", onNegativeClick);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Positive "Close app" and neutral "Got it" both run caller listeners. Actually closing the
     * app is left entirely to onCloseAppClick.
     */
    public static AlertDialog createNewPrivacySettingsDialog(final Context context, DialogInterface.OnClickListener onCloseAppClick, DialogInterface.OnClickListener onGotItClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle(R.string.privacy_center_new_privacy_settings_dialog_title);
        builder.setMessage(R.string.privacy_center_new_privacy_settings_dialog_message);
        builder.setPositiveButton("Close app", onCloseAppClick);
        builder.setNeutralButton("Got it", onGotItClick);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
                dialog.getButton(dialog.BUTTON_NEUTRAL).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Positive opens the fuller app and negative continues in this one, both through caller
     * listeners; both buttons are tinted.
     */
    public static AlertDialog createFullerVersionInstalledDialog(final Context context, DialogInterface.OnClickListener onOpenFullAppClick, DialogInterface.OnClickListener onContinueClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;

        builder.setTitle(R.string.fuller_version_is_installed_title);
        builder.setMessage(R.string.fuller_version_is_installed_message);
        builder.setPositiveButton("Open full app", onOpenFullAppClick);
        builder.setNegativeButton("Continue to free app", onContinueClick);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(context));
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Broadcasts the given chain with value 0.0 only when the chain is non-empty and this app's
     * package name contains "withhpt" or "full". The method returns true on both paths.
     */
    public static boolean trackReferralOnce(Context context, String referrerString) {

        if (!TextUtils.isEmpty(referrerString)  && !isOtherVersionPackage(context.getPackageName())) {
            broadcastReferral(context, referrerString, 0.0);	// chain of referrers separated by '@@@'
            return true;
        }

        return  true;
    }

    public static void broadcastReferral(Context context, String referrerChainString, double value) {

        if (TextUtils.isEmpty(referrerChainString)) {
            return;
        }

        // Filter out unwanted referrers
        List<String> properReferrers = new ArrayList<>();
        // split drops trailing empty strings, and empty entries elsewhere fail the prefix check.
        // So "com.lanrizo.a@@@@@@" yields a single referrer.
        String[] referrersArray = referrerChainString.split("@@@");

        for (String referrer : referrersArray) {

            if (referrer.startsWith("com.lanrizo")) {
                properReferrers.add(referrer);
            }
        }

        // Rebuild the string
        StringBuilder builder = new StringBuilder();
        String delimiterString = "@@@";

        for (int i = 0; i < properReferrers.size(); i++) {
            String referrer = properReferrers.get(i);

            // The delimiter follows every element except the last, so the rebuilt chain never ends
            // in "@@@".
            if (i != properReferrers.size()-1) {
                builder.append(referrer).append(delimiterString);
            }
            else {
                builder.append(referrer);
            }
        }

        for (String referrer : properReferrers) {
            Intent intent = new Intent();
            intent.setAction("com.lanrizo.broadcast.SEND_EVENT_ACTION_ONE");
            // setPackage limits delivery to that one package, so each referrer app receives its
            // own copy. A package that is not installed receives nothing, and no error is raised.
            intent.setPackage(referrer);
            intent.putExtra("referral_event_value", value);
            intent.putExtra("referral_event_referrer", builder.toString());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Logs a Firebase "referral" event with the currency fixed to GBP, the numeric value and the
     * referrer string. It also logs an Answers custom event of the same name that carries none of
     * these attributes.
     */
    public static void logReferralEvent(Context context, double value, String referrer) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("currency", "GBP");
        bundle.putDouble("value", value);
        bundle.putString("referrer", referrer);
        firebaseAnalytics.logEvent("referral", bundle);
        Answers.getInstance().logCustom(new CustomEvent("referral"));
    }

    // Stored referrer chain (only com.lanrizo entries), followed by this app's package name
    public static String buildReferrerChain(Context context) {
        // Example: a stored "com.lanrizo.a@@@other" in package "p" gives "com.lanrizo.a@@@p". An
        // empty or missing "referrer_string" gives just "p". Each kept entry is followed by "@@@",
        // so exactly one delimiter always precedes this app's package name.
        StringBuilder builder = new StringBuilder();
        String referrerString = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("referrer_string", "");

        if (!TextUtils.isEmpty(referrerString)) {
            String[] referrersArray = referrerString.split("@@@");

            for (String referrer : referrersArray) {
                if (referrer.startsWith("com.lanrizo")) {
                    builder.append(referrer);
                    builder.append("@@@");
                }
            }
        }

        return builder.append(context.getPackageName()).toString();
    }

    /**
     * True when countAllCategories equals countCategoriesInUse, i.e. every category counts as in
     * use.
     */
    public static boolean isCategoryFullyLoaded(TheoryDatabase theoryDatabase) {
        return theoryDatabase.countAllCategories() == theoryDatabase.countCategoriesInUse();
    }

    /**
     * Applies the same equality test to the video counts.
     */
    public static boolean isVideoDatabaseFullyLoaded(VideoDatabase videoDatabase) {
        return videoDatabase.countVideos() == videoDatabase.countUnlockedVideos();
    }

    /**
     * Turns a numeric reason into a description and writes both to the local log, which also goes
     * to Crashlytics through logToFile. An analytics event is sent only while
     * "analytics_enabled_current_value" is true; it defaults to true.
     */
    public static void logDownloadFailure(Context context, SharedPreferences preferences, int reason) {
        String reasonText;

        if (reason == DownloadManager.ERROR_UNKNOWN) {
            reasonText = "Error unknown";
        }
        else if (reason == DownloadManager.ERROR_FILE_ERROR) {
            reasonText = "File error";
        }
        else if (reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE) {
            reasonText = "An HTTP code was received that download manager can't handle";
        }
        else if (reason == DownloadManager.ERROR_HTTP_DATA_ERROR) {
            reasonText = "An error receiving or processing data occurred at the HTTP level";
        }
        else if (reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS) {
            reasonText = "There were too many redirects";
        }
        else if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            reasonText = "There was insufficient storage space";
        }
        else if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
            reasonText = "No external storage device was found";
        }
        else if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
            reasonText = "Some possibly transient error occurred but we can't resume the download";
        }
        else if (reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS) {
            reasonText = "The requested destination file already exists (the download manager will not overwrite an existing file)";
        }
        else if (reason == 1010) {
            reasonText = "The download has failed because of {NetworkPolicyManager} controls on the requesting application";
        }
        else {
            // Codes outside the listed set, including 1003, get null. String concatenation then
            // prints "null" in the log line, and the bundle carries a null string.
            reasonText = null;
        }

        logToFile(context, "download failed: reason int=" + reason + "; reason string=" + reasonText);

        if (preferences.getBoolean("analytics_enabled_current_value", true)) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putInt("reason_code", reason);
            bundle.putString("reason_text", reasonText);
            firebaseAnalytics.logEvent("download_failed", bundle);
        }
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and renders them as 64 lowercase hex characters. A
     * checked exception, such as an unsupported charset or a missing algorithm, is rethrown
     * unchecked. A null value throws NullPointerException inside the try, and that is wrapped in a
     * RuntimeException too.
     */
    public static String sha256Hex(String value)  {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns the signed byte into the range 0 to 255. For example,
                // byte -1 becomes 255 and "ff"; without the mask, toHexString would give
                // "ffffffff".
                String hex = Integer.toHexString(0xff & hash[i]);
                // toHexString omits leading zeros, so byte 10 gives "a", which is padded to "0a".
                // Every byte therefore contributes exactly two characters.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Streams the file through MD5 in 8 KB chunks and returns 32 lowercase hex characters, or null
     * when the file cannot be opened. A missing MD5 provider or a read error becomes a
     * RuntimeException.
     */
    public static String computeMd5(File file) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        }

        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No MD5 algorithm", e);
        }

        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
        }

        catch (FileNotFoundException e) {
            return null;
        }

        byte[] bytes = new byte[8192];
        int bytesCount;

        try {
            // The loop ends when read returns -1 at the end of the stream. read returns 0 only for
            // a zero-length buffer, which this 8192-byte buffer never is.
            while ((bytesCount = inputStream.read(bytes)) > 0) {
                digest.update(bytes, 0, bytesCount);
            }

            byte[] md5sum = digest.digest();
            // Signum 1 reads the digest as a positive magnitude. A first byte of 0x80 or more
            // therefore doesn't produce a negative value with a "-" sign.
            BigInteger bigInt = new BigInteger(1, md5sum);

            // toString(16) drops leading zero digits; a digest starting with byte 0x0f gives only
            // 31 characters. "%32s" left-pads with spaces, and replacing them with '0' restores
            // the full 32.
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
            try {
                // Runs on success and on failure alike. inputStream can't be null here, because
                // the open-failure branch has already returned.
                inputStream.close();
            }
            catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Returns n characters, each drawn uniformly from the 62 letters and digits with SecureRandom.
     * For example, n = 8 gives about 47.6 bits of randomness (8 × log2 62). n = 0 gives an empty
     * string, and a negative n throws from the StringBuilder constructor.
     */
    public static String generateRandomId(@SuppressWarnings("SameParameterValue") int n) {
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(n);

        for (int i = 0; i < n; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));

        return sb.toString();
    }

    /**
     * Picks a status color. Red means no Firebase user is signed in. The selected-cell color means
     * signed in but isFirestoreUpgradeNeeded. Green means signed in with no upgrade needed.
     */
    @SuppressWarnings("deprecation")
    public static int getCellColorRes(SharedPreferences preferences) {
        if (AppUtils.isSignedIn()) {
            if (isFirestoreUpgradeNeeded(preferences))  return R.color.cellSelectedColor;

            return R.color.compatibleGreenColor;
        }

        return R.color.compatibleRedColor;
    }

    /**
     * Reads FirebaseAuth's current user without a network call, so the result reflects the last
     * known sign-in state.
     */
    public static boolean isSignedIn() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        return auth.getCurrentUser() != null;
    }

    /**
     * The stored maximum defaults to 1, so with nothing stored no upgrade is reported; any value
     * of 2 or more reports one.
     */
    public static boolean isFirestoreUpgradeNeeded(SharedPreferences preferences) {
        int maxVersion = preferences.getInt("max_firestore_version", 1);
        return maxVersion > 1;
    }

    /**
     * Returns seconds since the instant held in date2001, the same base that toFirebaseSeconds and
     * fromFirebaseSeconds use. The seconds literal fits in an int, and the L on 1000 makes the
     * product a long, avoiding int overflow. Integer division drops the sub-second part.
     */
    public static long currentTimestampSeconds() {
        Date date2001 = new Date(978307200 * 1000L);
        long diffMilliseconds = System.currentTimeMillis() - date2001.getTime();
        long diffSeconds = diffMilliseconds / 1000;
        return diffSeconds;
    }

    /**
     * Converts Unix milliseconds to whole seconds after date2001. Example: 978307201500 is 1500 ms
     * after the base, giving 1. Inputs just before the base truncate toward zero: 978307199500 is
     * −500 ms and gives 0.
     */
    public static long toFirebaseSeconds(long unixTimestampMilliseconds) {
        Date date2001 = new Date(978307200 * 1000L);
        long diffMilliseconds = unixTimestampMilliseconds - date2001.getTime();
        long diffSeconds = diffMilliseconds / 1000;
        return diffSeconds;
    }

    /**
     * The inverse of toFirebaseSeconds except for the dropped milliseconds: 1 becomes
     * 978307201000, not the original 978307201500.
     */
    public static long fromFirebaseSeconds(long firebaseTimestampSeconds) {
        Date date2001 = new Date(978307200 * 1000L);
        long diffMilliseconds = firebaseTimestampSeconds * 1000 + date2001.getTime();
        return diffMilliseconds;
    }

    /**
     * Resolves the colorAccent attribute through obtainStyledAttributes on the context and returns
     * it as a color int, or 0 when the attribute isn't set. The TypedArray is recycled because
     * such arrays are pooled and must be handed back after use.
     */
    public static int getAccentColor(Context context) {
        int[] attribute = new int[]{R.attr.colorAccent};

        TypedValue typedValue = new TypedValue();

        TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        int resultColor = array.getColor(0, 0);
        array.recycle();

        return resultColor;

    }

    /**
     * The general form of getAccentColor, taking any color attribute id, with the same 0 fallback
     * and recycle.
     */
    public static int getAttributeColor(Context context, int attributeResId) {
        int[] attribute = new int[]{attributeResId};

        TypedValue typedValue = new TypedValue();

        TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        int resultColor = array.getColor(0, 0);
        array.recycle();

        return resultColor;
    }

    /**
     * Opens an email composer addressed to the support inbox, with the subject from resources. The
     * body is the user's text followed by the device maker and model, the SDK level and release,
     * and the app's versionName when the package lookup succeeds.
     */
    public static void sendSupportEmail(final Context context, String userMessage) {

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_a_problem_title));

        String message = userMessage;

        message += "\n\n\n";
        message += "Important information for technical support:\n";
        message += "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
        message += "Android version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            message += "\nApp version: " + version;
        }
        catch (PackageManager.NameNotFoundException e) {

        }

        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The check runs on the bare SENDTO intent, so a device without any mail handler gets a
        // toast instead of an empty chooser or an exception.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(Intent.createChooser(intent, "Send email"));
        }
        else {
            Toast.makeText(context, "No email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Composes an HTML mail of store links. The iOS links are always included, the Mac links only
     * when macOSAppId is non-empty, and then the Google Play and Amazon URLs exactly as given.
     */
    public static void sendAppLinksEmail(final Context context, String appName, String iOSAppId, String macOSAppId, String googlePlayUrl, String amazonUrl) {

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);

        StringBuilder messageBuilder = new StringBuilder();

        messageBuilder
                .append("<h2>")
                .append(appName).append("</h2>\n");

        // refTag supplies the ct parameter in every Apple link built below.
        String refTag = "android";

        messageBuilder
                .append("<b>For your iPhone/iPad</b><br/>")
                .append("View <a href=\"itms-apps://itunes.apple.com/gb/app/id")
                .append(iOSAppId)
                .append("?mt=8&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=")
                .append(refTag)
                .append("\">on the App Store</a><br/>")
                .append("View <a href=\"https://itunes.apple.com/gb/app/id")
                .append(iOSAppId)
                .append("?mt=8&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=")
                .append(refTag)
                .append("\">in web browser</a><br/><br/>");

        if (!TextUtils.isEmpty(macOSAppId)) {
            messageBuilder
                    .append("<b>For your Mac</b><br/>")
                    .append("View <a href=\"macappstore://itunes.apple.com/gb/app/id")
                    .append(macOSAppId)
                    .append("?mt=12&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=")
                    .append(refTag)
                    .append("\">on the Mac App Store</a><br/>")
                    .append("View <a href=\"https://itunes.apple.com/gb/app/id")
                    .append(macOSAppId)
                    .append("?mt=12&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=")
                    .append(refTag)
                    .append("\">in web browser</a><br/><br/>");
        }

        messageBuilder
                .append("<b>For your Android</b><br/>")
                .append("View <a href=\"").append(googlePlayUrl).append("\">on Google Play</a><br/>")
                .append("View <a href=\"").append(amazonUrl).append("\">on Amazon</a><br/>");

        String message = messageBuilder.toString();

        // Passes the HTML through toSpanned, so EXTRA_TEXT carries styled text with clickable
        // links rather than raw tags.
        intent.putExtra(Intent.EXTRA_TEXT, toSpanned(message));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(Intent.createChooser(intent, "Send email"));
        }
        else {
            Toast.makeText(context, "No email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On Android O and later the channels are created first, because the failure notification is
     * bound to the high-importance channel. The fixed id 111 makes a repeated failure replace the
     * earlier notification instead of stacking a new one.
     */
    public static void notifyDownloadFailed(Context context) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannels(context);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        int failureId = 111;
        notificationManager.notify(failureId, createDownloadFailedNotification(context));
    }

    /**
     * Five days is 432,000,000 ms (5 × 24 × 60 × 60 × 1000), with the L keeping the arithmetic in
     * long. RTC fires at that wall-clock time without waking the device. Because the PendingIntent
     * always has the same request code and target, scheduling again replaces the pending alarm
     * instead of adding a second one.
     */
    public static void scheduleFiveDayReminder(Context context) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannels(context);
        }

        PendingIntent pendingIntent = createReminderPendingIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5 * 24 * 60 * 60 * 1000L, pendingIntent);
    }

    /**
     * Builds the reminder notification now and packs it, with id 11, into a broadcast for
     * NotificationPublisher. FLAG_UPDATE_CURRENT with request code 12 refreshes the extras of an
     * existing matching PendingIntent, so the most recently built notification is the one
     * delivered.
     */
    public static PendingIntent createReminderPendingIntent(Context context) {

        int notificationId = 11;
        Notification notification = createOneWeekNotification(context);
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.notificationIdExtra, notificationId);
        notificationIntent.putExtra(NotificationPublisher.notificationExtra, notification);
        int requestCode = 12;
        return PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Targets the low-importance channel but doesn't create it. On Android O and later,
     * createNotificationChannels must already have run for the notification to appear.
     */
    public static Notification createSyncNotification(Context context) {

        final int notificationColor = Color.parseColor("#607D8B");
        final int syncIcon = getSyncIcon();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.lanrizo.theorytest.pcv.full.LOW_IMPORTANCE_CHANNEL_ID");
        builder.setSmallIcon(syncIcon);
        builder.setContentTitle("THEORY TEST");
        CharSequence text = "Synchronization in progress";
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setColor(notificationColor);

        Notification notification = builder.build();

        return notification;
    }

    /**
     * PRIORITY_MAX and DEFAULT_SOUND govern how it alerts before Android O. From O onward, the
     * high-importance channel's settings decide instead.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification createDownloadFailedNotification(Context context) {

        final int notificationColor = Color.parseColor("#607D8B");
        final int icon = R.drawable.ic_coach;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.lanrizo.theorytest.pcv.full.HIGH_IMPORTANCE_CHANNEL_ID");
        builder.setSmallIcon(icon);
        builder.setContentTitle("Download failed");
        CharSequence text = "You can retry by going to Settings and clicking on Restore purchases";
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setColor(notificationColor);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        Notification notification = builder.build();

        return notification;
    }

    /**
     * Registers default, low and high importance channels whose ids match those the builders here
     * use. Calling it again with the same ids doesn't create duplicates. It may run only on
     * Android O or later, which callers in this class check first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

        final String defaultChannelName = "Default channel";
        final NotificationChannel defaultChannel = new NotificationChannel("com.lanrizo.theorytest.pcv.full.DEFAULT_CHANNEL_ID", defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);

        final String lowChannelName = "Low importance channel";
        final NotificationChannel lowChannel = new NotificationChannel("com.lanrizo.theorytest.pcv.full.LOW_IMPORTANCE_CHANNEL_ID", lowChannelName, NotificationManager.IMPORTANCE_LOW);

        final String highChannelName = "High importance channel";
        final NotificationChannel highChannel = new NotificationChannel("com.lanrizo.theorytest.pcv.full.HIGH_IMPORTANCE_CHANNEL_ID", highChannelName, NotificationManager.IMPORTANCE_HIGH);

        notificationManager.createNotificationChannel(defaultChannel);
        notificationManager.createNotificationChannel(lowChannel);
        notificationManager.createNotificationChannel(highChannel);
    }

    /**
     * Tapping opens MainActivity with the boolean extra "one_week_no_use_notification" set, and
     * auto-cancel removes the notification after the tap. Request code 0 with FLAG_UPDATE_CURRENT
     * means every call shares one PendingIntent whose extras are refreshed.
     */
    public static Notification createOneWeekNotification(Context context) {

        String rocketEmoji = new String(Character.toChars(0x1F680));
        final int notificationColor = Color.parseColor("#607D8B");

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.lanrizo.theorytest.pcv.full.DEFAULT_CHANNEL_ID");
        builder.setSmallIcon(R.drawable.ic_coach);
        builder.setContentTitle("THEORY TEST");
        CharSequence text = "You've been out for a while!  Did you past your test? " + rocketEmoji;
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setColor(notificationColor);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("one_week_no_use_notification", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();

        return notification;
    }

    private static int getSyncIcon() {

        return R.drawable.ic_pcv_for_drawer;
    }

    /**
     * Shows FeedbackDialogFragment under the tag "feedback_dialog_fragment". show() commits a
     * fragment transaction, so calling this after the activity has saved its state raises
     * IllegalStateException.
     */
    public static void showFeedbackDialog(AppCompatActivity activity) {

        FragmentManager fm = activity.getSupportFragmentManager();
        FeedbackDialogFragment feedbackDialog = new FeedbackDialogFragment();
        feedbackDialog.show(fm, "feedback_dialog_fragment");

    }

    /**
     * Re-applies the support identity for whichever user FirebaseAuth currently holds, or an
     * anonymous one when nobody is signed in.
     */
    public static void refreshSupportIdentity(Context context) {

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        setSupportIdentity(context, currentUser);
    }

    /**
     * Sends a verification email only to a signed-in user whose address is not yet verified. The
     * result arrives asynchronously and is logged, with a short toast on success.
     */
    public static void sendVerificationEmail(final Context context) {

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null && !user.isEmailVerified()) {
            user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        AppUtils.logToFile(context, "Verification email sent");
                        Toast.makeText(context, "Verification email sent", Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.logToFile(context, "Sending verification email: error");
                    }
                }
            });
        }
    }

    /**
     * Re-derives the support identity from the user FirebaseAuth currently reports, then writes a
     * log line.
     */
    public static void signOutUser(Context context) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        setSupportIdentity(context, user);
        AppUtils.logToFile(context, "User signed out");
    }

    /**
     * Sets an anonymous identity synchronously first, so support never keeps a previous user's
     * identity while a token request is pending. For a signed-in user it then asks for an ID
     * token; getIdToken(false) reuses the cached token unless it has expired. On success the
     * identity becomes a JwtIdentity built from that token; on failure the error is logged and the
     * identity stays anonymous.
     */
    public static void setSupportIdentity(final Context context, FirebaseUser user) {

        Identity identity = new AnonymousIdentity.Builder().build();
        ZendeskConfig.INSTANCE.setIdentity(identity);

        if (user != null) {

            user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String idToken = task.getResult().getToken();
                        Identity identity = new JwtIdentity(idToken);
                        ZendeskConfig.INSTANCE.setIdentity(identity);
                    }
                    else {
                        AppUtils.logToFile(context, "Error obtaining token");
                    }
                }
            });
        }
    }

    /**
     * Compares the lower-cased Build.MANUFACTURER with "huawei", so any capitalisation of the
     * maker name matches.
     */
    public static boolean isHuaweiDevice() {

        return TextUtils.equals(Build.MANUFACTURER.toLowerCase(), "huawei");
    }
}
