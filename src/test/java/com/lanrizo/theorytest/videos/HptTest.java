/*
 * Exercises the hazard perception part of the app from MainActivity under Robolectric: the locked
 * offer and its purchase, the paid video grid, and the download of the combined video zip through
 * DownloadManager and DownloadService. It also covers a scored test run, the review player and the
 * introduction. Paid tests go through openPaidList, which marks unlock_combined as paid, starts
 * the activity, waits for the video database to load fully and opens the screen. Tests that need
 * clips then write a built zip to the combined zip path with zipDownloaded instead of downloading
 * it. Playback relies on ShadowMediaPlayer being told each clip's duration by its provider Uri,
 * and the main looper's clock is advanced by hand to play clips through. downloadFromTheOffer
 * changes the static size and checksum of videoSources[0], so unpaid() puts back the values
 * captured when the class loaded.
 */
package com.lanrizo.theorytest.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.HptBillingSwitch;
import com.lanrizo.hptlibrary.actualtest.PlayVideoReviewActivity;
import com.lanrizo.hptlibrary.actualtest.VideosTestActivity;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;
import com.lanrizo.hptlibrary.menu.PlayIntroductionActivity;
import com.lanrizo.theorytest.download.DownloadProgressFragment;
import com.lanrizo.theorytest.download.DownloadService;
import com.google.android.material.navigation.NavigationView;
import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.PracticeTest;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;

/** Hazard perception from the app's start (drawer -> hazard perception). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HptTest {

    /**
     * Kept so that theThirdPassBringsTheRatingPrompt can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Read once when the class loads, before any test changes videoSources[0], so unpaid() can
     * restore both values.
     */
    private static final long SHIPPED_SIZE = MainActivity.videoSources[0].sizeBytes;
    private static final String SHIPPED_CHECKSUM = MainActivity.videoSources[0].note;

    @After
    public void unpaid() {
        HptBillingSwitch.setPaidSku(null);
        // videoSources is static and outlives a test. Without this, the next test would expect the
        // size and checksum of a zip that an earlier test built.
        MainActivity.videoSources[0].sizeBytes = SHIPPED_SIZE;
        MainActivity.videoSources[0].note = SHIPPED_CHECKSUM;
    }

    /** The combined zip as the test serves it: one tiny stand-in clip per entry, stored uncompressed. */
    private static byte[] videosZip() throws Exception {
        // STORED entries are accepted by ZipOutputStream only when size and CRC-32 are set before
        // putNextEntry. The try block closes the zip, which writes its central directory, before
        // the bytes are taken; otherwise the array would hold an incomplete archive.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entry names are the clip names plus .mp4, the same names that clipUri asks the
            // provider for.
            for (String name : new String[] {"intr", "cgi1", "clip1"}) {
                byte[] clip = clip(name);
                ZipEntry entry = new ZipEntry(name + ".mp4");
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(clip.length);
                CRC32 crc = new CRC32();
                crc.update(clip);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(clip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] clip(String name) {
        // The content is the clip's name in UTF-8, so a test can compare what the provider serves
        // against clip("cgi1").
        return ("stand-in clip " + name).getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        // BigInteger(1, digest) reads the 16 bytes as a positive number, and %032x pads it to 32
        // hex digits, so a digest that starts with zero bytes keeps its leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static String log() throws Exception {
        return privateFile("logs_file.txt");
    }

    private static String privateFile(String name) throws Exception {
        try (Scanner scanner = new Scanner(app().openFileInput(name), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file. An empty file gives "" instead of an exception.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** The app as it starts on a phone with the Play store's billing service (the stand-in). */
    private void start() {
        HptBillingSwitch.installPlayStore();
        // Marks the drawer as learned before the activity is created.
        prefs().edit().putString("navigation_drawer_learned", "true").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs the work posted during setup. Longer waits are left to callers such as
        // openPaidList.
        ShadowLooper.idleMainLooper();
    }

    private void openHpt() {
        NavigationView navigationView = main.findViewById(R.id.navigation_view);
        navigationView.getMenu().performIdentifierAction(R.id.hpt_item, 0);
        ShadowLooper.idleMainLooper();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lets the app's threads and tasks run until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1200 rounds of 25 ms, about 30 seconds, each running posted main-looper work
        // first. The closing assert fails the test if the condition never became true.
        for (int i = 0; i < 1200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /** The latest dialog of the app's own (not the "Processing videos" progress dialog that may come and go). */
    private static Dialog latestDialog() throws Exception {
        // Waits for an AlertDialog that is showing, so a progress dialog that happens to be latest
        // is passed over.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Like latestDialog, but it also requires a dialog other than previous, so a test can wait for
     * the dialog that follows a click.
     */
    private static Dialog nextDialog(Dialog previous) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // The idle runs the work the button's handler posted.
        ShadowLooper.idleMainLooper();
    }

    /** Paid for by test code: the purchases are restored at the start, the videos unlocked, the list shown. */
    private void openPaidList() throws Exception {
        // The SKU is marked paid before start(), so the purchases restored at start-up unlock the
        // videos. The wait on the video database covers the background load that follows.
        HptBillingSwitch.setPaidSku("unlock_combined");
        start();
        waitFor(() -> AppUtils.isVideoDatabaseFullyLoaded(new VideoDatabase(main)));
        openHpt();
        AppStartTest.screenshot(main, "hpt-grid.png");
    }

    private RecyclerView grid() {
        return main.findViewById(ViewIds.videos_recyclerview);
    }

    private View tile(int position) {
        // Only rows already laid out have a view holder; callers use position 1.
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Selects cgi1 (first tile under the first header) and presses Start. */
    private void startCgi1() {
        // The first click selects the tile, and Start then acts on that selection.
        tile(1).performClick();
        main.findViewById(ViewIds.start_textview).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The state a finished download leaves: the zip in place and its DownloadManager row successful. */
    private void zipDownloaded() throws Exception {
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The URL only produces an id whose status can be set to successful. The stored preference
        // then makes the app treat that id as its own download.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse(MainActivity.videoSources[0].assetUrl)));
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        prefs().edit().putLong("all_videos_downloading_id", id).commit();
        // The zip goes where AppUtils.getCombinedZipPath points, the same file the content
        // provider serves clips from.
        try (FileOutputStream out = new FileOutputStream(AppUtils.getCombinedZipPath(app()))) {
            out.write(videosZip());
        }
    }

    private static Uri clipUri(String name) {
        // Must equal the Uri the app gives the player, because ShadowMediaPlayer looks up media
        // info by data source.
        return Uri.parse("content://" + app().getPackageName() + ".apezprovider/" + name + ".mp4");
    }

    private static void clipLasts(String name, int millis) {
        // MediaInfo(millis, 0) gives the clip's duration and no preparation delay; without it the
        // shadow player has no info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), clipUri(name)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** From the list, cgi1 played through the test screen with one tap at tapMillis; the results shown. */
    private VideosTestActivity runCgi1Test(int tapMillis) throws Exception {
        // Marking the introduction as seen keeps away the recommendation dialog that
        // paidCombinedPurchaseUnlocksTheVideoList meets, so Start goes on to the test.
        prefs().edit().putString("user_saw_introduction", "true").commit();
        startCgi1();
        // The test activity can start after other work has run, so the test waits for the intent
        // before taking it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideosTestActivity.class.getName(), intent.getComponent().getClassName());
        // The duration is registered before the activity is built, so its player finds it during
        // setup.
        clipLasts("cgi1", 30000);
        VideosTestActivity test = Robolectric.buildActivity(VideosTestActivity.class, intent).setup().get();
        // Advances the main looper's clock to the tap, then plays out the rest up to 30500 ms, 500
        // ms past the 30000 ms clip. With tapMillis 20500, the second step advances 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tapMillis));
        test.findViewById(ViewIds.front_auxiliary_view).performClick();
        AppStartTest.screenshot(test, "hpt-test.png");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30500 - tapMillis));
        // A final idle runs any work posted once the clip has ended.
        shadowOf(Looper.getMainLooper()).idle();
        return test;
    }

    @Test
    public void lockedVideosShowTheOfferAndAnUnpaidPurchaseUnlocksNothing() throws Exception {
        start();
        openHpt();
        assertTrue(shown() instanceof HptFragment);
        AppStartTest.screenshot(main, "hpt-offer.png");

        // The dialog present before the purchase. If it is still the latest afterwards, no dialog
        // was added.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.show_theory_test_with_hpt_app_linearlayout).performClick();
        ShadowLooper.idleMainLooper();

        // the store's purchase screen answers "cancelled" (RESPONSE_CODE 1): the app ends the flow quietly, the
        // shipped 2 of 7 videos stay the only unlocked ones
        Intent buy = shadowOf(main).getNextStartedActivity();
        // Building BuyActivity yields the store's result, which is fed back to main under the
        // request code of its last intent-sender request.
        Activity storeScreen = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
        shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode,
                shadowOf(storeScreen).getResultCode(), shadowOf(storeScreen).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertSame(before, ShadowDialog.getLatestDialog());
        VideoDatabase videos = new VideoDatabase(main);
        assertEquals(2, videos.countUnlockedVideos());
        assertTrue(shown() instanceof HptFragment);

        // "visit HPT app": the store's page of the HPT app
        ComponentName store = new ComponentName("com.android.vending", "Store");
        // An activity that handles ACTION_VIEW for the market scheme is registered, so the visit
        // link has an activity to resolve to.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, market);
        main.findViewById(R.id.visit_hpt_app_linearlayout).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.lanrizo.hazardperceptiontest"));
    }

    @Test
    public void paidCombinedPurchaseUnlocksTheVideoList() throws Exception {
        openPaidList();
        assertTrue(shown() instanceof HptFragmentFactory);
        // two headers and the seven videos, cgi1 first
        assertEquals(9, grid().getAdapter().getItemCount());
        assertEquals("1", ((TextView) tile(1).findViewById(ViewIds.video_number_textview)).getText().toString());

        tile(1).performClick();
        // Once a tile is selected, it shows its translucent overlay.
        assertEquals(View.VISIBLE, tile(1).findViewById(ViewIds.transparent_view_with_alpha).getVisibility());

        // Start before the introduction was seen: it is recommended; "Start Test" goes on, and
        // with no zip yet the download is offered
        main.findViewById(ViewIds.start_textview).performClick();
        // nextDialog is needed because the download offer takes the introduction dialog's place as
        // the latest dialog.
        ShadowLooper.idleMainLooper();
        Dialog introduction = latestDialog();
        clickButton(introduction, DialogInterface.BUTTON_NEGATIVE);
        Dialog offer = nextDialog(introduction);
        assertEquals("Start download", ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aRunningDownloadOfUnknownSizeShowsNoProgressYet() throws Exception {
        openPaidList();
        // Stores 5 as the running download, the same id the broadcast below carries as
        // download_id.
        prefs().edit().putLong("all_videos_downloading_id", 5).commit();
        // DownloadService's broadcast for a running download before the server gave its size
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("update_download_status_action")
                .putExtra("download_id", 5L).putExtra("download_status", DownloadManager.STATUS_RUNNING)
                .putExtra("bytes_downloaded_so_far", 4096).putExtra("total_size_bytes", 0));
        // sendBroadcastSync delivers at once, and the relayout rebinds the tiles so the ring shows
        // the update.
        PracticeTest.relayout(main);
        ProgressBar ring = tile(1).findViewById(ViewIds.ring_progressbar);
        assertEquals(View.VISIBLE, ring.getVisibility());
        // With total_size_bytes 0 and 4096 bytes received, the ring is visible but its progress
        // stays at 0.
        assertEquals(0, ring.getProgress());
    }

    /**
     * Passes only if openAssetFileDescriptor throws FileNotFoundException. No activity is started
     * in this test.
     */
    @Test(expected = FileNotFoundException.class)
    public void aZipThatCannotBeReadIsReportedAsAMissingClip() throws Exception {
        // all_prepared marks the zip as ready, but the file at the zip path holds plain clip
        // bytes, not a zip archive, so cgi1.mp4 cannot be found in it.
        prefs().edit().putBoolean("all_prepared", true).commit();
        try (FileOutputStream out = new FileOutputStream(AppUtils.getCombinedZipPath(app()))) {
            out.write(clip("cgi1"));
        }
        app().getContentResolver().openAssetFileDescriptor(clipUri("cgi1"), "r");
    }

    /** From the list: cgi1, Start, "Start download"; returns the DownloadManager id the app stored. */
    private long downloadFromTheOffer(byte[] zip) throws Exception {
        // the test's zip is the one served: its size is what must fit, its checksum what is expected
        MainActivity.videoSources[0].sizeBytes = zip.length;
        // The zip's length and MD5 replace the values in videoSources[0]; unpaid() restores them
        // afterwards.
        MainActivity.videoSources[0].note = md5(zip);
        // Mounted external storage and the write permission are put in place before Start; the
        // download in this test runs under these conditions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putString("user_saw_introduction", "true").commit();
        // the system numbers downloads from 1 (DownloadService skips 0), Robolectric from 0: one earlier download
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/earlier")));

        startCgi1();
        // The positive button is "Start download". The wait ends once the app stores a download id
        // of 0 or more, since the default -1 means none.
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> prefs().getLong("all_videos_downloading_id", -1) >= 0);
        return prefs().getLong("all_videos_downloading_id", -1);
    }

    @Test
    public void downloadOfferDownloadsTheZipChecksItAndFlagsItReady() throws Exception {
        openPaidList();
        byte[] zip = videosZip();
        long id = downloadFromTheOffer(zip);

        // prepareZipFile -> the functions stand-in's link -> a DownloadManager request into Downloads
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The request's URI must be the secure URL of videoSources[0], and the same URL must
        // appear in the private file lnks2.txt.
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals(MainActivity.videoSources[0].secureUrl, shadowOf(request).getUri().toString());
        assertTrue(privateFile("lnks2.txt").contains(MainActivity.videoSources[0].secureUrl));
        File destination = new File(shadowOf(request).getDestination().getPath());
        // The destination must be the combined zip path, the file the provider reads clips from.
        assertEquals(new File(AppUtils.getCombinedZipPath(app())), destination);
        ShadowLooper.idleMainLooper();
        // The idle before this lets the progress dialog fragment, tagged
        // download_file_dialog_fragment, be added and shown.
        DownloadProgressFragment progress = (DownloadProgressFragment) main.getSupportFragmentManager()
                .findFragmentByTag("download_file_dialog_fragment");
        assertTrue(progress.getDialog().isShowing());

        // the request completes with the test's zip; DownloadService reports it to the dialog
        try (FileOutputStream out = new FileOutputStream(destination)) {
            // The test writes the finished file itself and then marks the request successful, the
            // state a completed download leaves.
            out.write(zip);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent service = null;
        // Drains every started service intent and keeps the last one, which must be the start of
        // DownloadService.
        for (Intent started; (started = shadowOf(main).getNextStartedService()) != null; ) {
            service = started;
        }
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // create() and then startCommand with flags 0 and start id 1 run the service on that
        // intent, and the dialog's label must come to read "Download finished".
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        waitFor(() -> "Download finished".equals(progress.mainLabelTextView.getText().toString()));

        // the system's completion broadcast: the checksum is compared
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> log().contains("is md5 the same for " + destination.getPath() + ": true"));

        // the dialog closed, Start again (cgi1 is still selected): the zip is flagged ready and the test opens
        progress.getDialog().findViewById(R.id.close_imageview).performClick();
        main.findViewById(ViewIds.start_textview).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(prefs().getBoolean("all_prepared", false));
        assertEquals(VideosTestActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadIsDroppedAndReported() throws Exception {
        openPaidList();
        long id = downloadFromTheOffer(videosZip());
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Marks the app's request as failed. The completion broadcast then clears
        // all_videos_downloading_id back to -1 and posts notification 111.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);

        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();

        assertEquals(-1, prefs().getLong("all_videos_downloading_id", -1));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(111) != null);
    }

    @Test
    public void aTestRunFromTheZipIsScoredAndStored() throws Exception {
        openPaidList();
        zipDownloaded();

        // a tap in the first fifth of cgi1's hazard (20.0-27.5 s) scores 5 of 5: passed
        VideosTestActivity test = runCgi1Test(20500);

        // The hazard lasts 7.5 s, so a fifth is 1.5 s; the tap at 20500 ms falls in 20.0 to 21.5
        // s, hence 5 points and a pass.
        assertEquals("You passed!", ((TextView) test.findViewById(ViewIds.title_textview)).getText().toString());
        AppStartTest.screenshot(test, "hpt-results.png");
        // The score is read back from the video row with _id 1, and passed_count goes from 0 to 1.
        assertEquals(5, new VideoDatabase(app()).queryVideos("_id IN (1)", null, null, null).get(0).getUserScore());
        assertEquals(1, prefs().getInt("passed_count", 0));
        // the player was given the provider's Uri, and the provider serves the clip out of the zip
        // (left open: closing a descriptor needs java.io opened to Robolectric on this JDK)
        AssetFileDescriptor afd = app().getContentResolver().openAssetFileDescriptor(clipUri("cgi1"), "r");
        // The descriptor's length sizes the buffer; one read must fill it, and the bytes must
        // equal the clip's content.
        byte[] served = new byte[(int) afd.getLength()];
        assertEquals(served.length, afd.createInputStream().read(served));
        assertEquals(new String(clip("cgi1"), StandardCharsets.UTF_8), new String(served, StandardCharsets.UTF_8));
    }

    /**
     * The qualifier gives a screen 150 dp wide and 640 dp tall. The grid still lists all 9 rows,
     * and a run still passes.
     */
    @Test
    @Config(qualifiers = "w150dp-h640dp")
    public void aScreenNarrowerThanOneTileListsAndScoresInOneColumn() throws Exception {
        openPaidList();
        assertEquals(9, grid().getAdapter().getItemCount());
        zipDownloaded();
        VideosTestActivity test = runCgi1Test(20500);
        assertEquals("You passed!", ((TextView) test.findViewById(ViewIds.title_textview)).getText().toString());
    }

    @Test
    public void theThirdPassBringsTheRatingPrompt() throws Exception {
        openPaidList();
        zipDownloaded();
        // Two passes are already stored, so this run's pass is the third. The prompt then appears
        // and passed_count goes back to 0.
        prefs().edit().putInt("passed_count", 2).commit();
        VideosTestActivity test = runCgi1Test(20500);
        Dialog before = ShadowDialog.getLatestDialog();

        // back from the test to the list
        test.finish();
        // Pausing and resuming the kept controller brings MainActivity back to the front, as after
        // the test screen closes.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        // nextDialog skips the dialog present before, so the one it finds is the prompt shown on
        // resume.
        Dialog rate = nextDialog(before);
        assertTrue(rate.isShowing());
        assertEquals(0, prefs().getInt("passed_count", -1));
    }

    @Test
    public void aResultOpensTheReviewOfThatClip() throws Exception {
        openPaidList();
        zipDownloaded();
        // A tap at 23000 ms is still inside the 20.0 to 27.5 s hazard window, so the run has a
        // scored result row to click.
        VideosTestActivity test = runCgi1Test(23000);

        RecyclerView results = test.findViewById(ViewIds.test_results_recyclerview);
        // Measuring with 0, an unspecified spec, lets the list lay out its rows, so position 1 has
        // a view holder.
        results.measure(0, 0);
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(test).getNextStartedActivity();
        assertEquals(PlayVideoReviewActivity.class.getName(), intent.getComponent().getClassName());
        // The review player gets one second of main-looper time to prepare the clip, whose 30000
        // ms duration runCgi1Test registered.
        PlayVideoReviewActivity review = Robolectric.buildActivity(PlayVideoReviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // a tap in the middle of the track seeks to the middle of the clip
        View track = review.findViewById(ViewIds.slider_back_view);
        // An ACTION_UP at half the track's width and y 1 is a tap in its middle. On the 30000 ms
        // clip that is 15000 ms, checked to within 1000 ms.
        long now = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, track.getWidth() / 2f, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        CustomVideoView player = review.findViewById(ViewIds.review_videoview);
        assertEquals(15000, player.getCurrentPosition(), 1000);
    }

    @Test
    public void introductionPlaysFromTheZipAndCloses() throws Exception {
        openPaidList();
        zipDownloaded();
        // The intr clip is registered at 10000 ms, so advancing the clock 10500 ms plays it past
        // its end.
        clipLasts("intr", 10000);

        main.findViewById(ViewIds.introduction_textview).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayIntroductionActivity.class.getName(), intent.getComponent().getClassName());
        // Opening the introduction stores user_saw_introduction as the string "true".
        assertEquals("true", prefs().getString("user_saw_introduction", null));

        Activity introduction = Robolectric.buildActivity(PlayIntroductionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        // Once the clip has ended, the introduction activity finishes without any input.
        assertTrue(introduction.isFinishing());
    }
}
