/*
 * Shows a dialog with the progress of one DownloadManager download, whose id comes from the
 * arguments set by newInstance. While resumed, it registers a local receiver for
 * "update_download_status_action" broadcasts, which DownloadService's poller sends every two
 * seconds. It ignores broadcasts for other ids and updates the bar, the labels and an estimated
 * time remaining from the matching ones. Speed is measured from a baseline taken on the first
 * matching update. The dialog is dismissed whenever the fragment stops.
 */
package com.lanrizo.theorytest.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrizo.theorytest.pcv.full.R;

public class DownloadProgressFragment extends DialogFragment {
    public TextView mainLabelTextView;
    public TextView infoTextView;
    public TextView timeRemainingTextView;
    public ProgressBar progressBar;

    /**
     * Holds -10 until onCreate reads the argument, so no broadcast can match before then, because
     * matching requires an id of at least 0.
     */
    private long downloadId = -10;
    /**
     * Baseline time for the speed estimate, set on the first matching broadcast rather than when
     * the download itself began.
     */
    private long downloadStartTime = -1;
    /**
     * Baseline byte count, set on the first paused or running update; bytes gained since then are
     * divided by time elapsed since downloadStartTime.
     */
    private int bytesAtStart = -1;
    /**
     * Counts matching broadcasts that carry a status; the time estimate waits until this exceeds
     * 3.
     */
    int updateCount = 0;

    private String timeRemainingText;
    /**
     * Kept across broadcasts, so a failed status, which does not set it, leaves the last value.
     */
    private int progressPercent;


    private DownloadStatusReceiver statusReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the Bundle from newInstance; a missing key makes getLong return 0.
        downloadId = getArguments().getLong("key_for_download_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_download_file, container, false);

        mainLabelTextView = (TextView) rootView.findViewById(R.id.download_main_label_textview);
        infoTextView = (TextView) rootView.findViewById(R.id.download_info_textview);
        timeRemainingTextView = (TextView) rootView.findViewById(R.id.time_remaining_textview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.download_progressbar);

        ImageView closeImageView = (ImageView) rootView.findViewById(R.id.close_imageview);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows closing even after the activity has saved its state.
                DownloadProgressFragment.this.dismissAllowingStateLoss();
            }
        });

        // Gives the dialog window a translucent black background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC000000")));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume creates a fresh receiver, so only
        // the latest one is unregistered here.
        if (statusReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        statusReceiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
                new IntentFilter("update_download_status_action"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // allow the dialog to be dismissed even though it was not visible when activity saved its instance state
        dismissAllowingStateLoss();
    }

    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // if the download id of the receiver has the same value as the current dialog's download id, show the progress
            long id = intent.getLongExtra("download_id", -1);
            // The id check rejects the -1 default, which is used when the extra is absent.
            if (id >= 0 && id == downloadId) {
                if (downloadStartTime < 0) {
                    // download just started
                    downloadStartTime = System.currentTimeMillis();
                }

                int status = intent.getIntExtra("download_status", -1);
                if (status >= 0) {
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_RUNNING:
                            int downloaded = intent.getIntExtra("bytes_downloaded_so_far", 0);
                            int total = intent.getIntExtra("total_size_bytes", -1);
                            // Widened to long so downloaded * 100 cannot overflow; a total not
                            // yet known (-1 when missing, or 0) gives 0 percent.
                            progressPercent = total > 0 ? (int) (downloaded * 100L / total) : 0;

                            // The first running or paused update only records the baseline.
                            // Because updateCount is incremented after each update, an estimate
                            // first appears on the fifth matching broadcast.
                            if (bytesAtStart < 0) {
                                // not enough time to compute time remaining
                                bytesAtStart = downloaded;
                            } else if (updateCount > 3) {
                                // compute download speed
                                long elapsed = System.currentTimeMillis() - downloadStartTime;
                                // For example, a baseline of 1,000,000 bytes and 5,000,000 bytes
                                // now after 8 s gives 500,000 bytes/s; with a total of 20,000,000
                                // bytes that is 15,000,000 / 500,000 = 30 s remaining.
                                float secSinceStart = elapsed / 1000f;
                                float bytesPerSec = (downloaded - bytesAtStart) / secSinceStart;
                                int secRemaining = (int) ((total - downloaded) / bytesPerSec);
                                timeRemainingText = formatTimeRemaining(secRemaining);
                                if (!TextUtils.isEmpty(timeRemainingText)) {
                                    timeRemainingTextView.setVisibility(View.VISIBLE);
                                    timeRemainingTextView.setText(timeRemainingText);
                                }
                            }
                            break;

                        case DownloadManager.STATUS_PENDING:
                            progressPercent = 0;
                            break;

                        // Success forces the bar to 100 and hides the estimate.
                        case DownloadManager.STATUS_SUCCESSFUL:
                            mainLabelTextView.setText("Download finished");
                            infoTextView.setText("Your products were successfuly downloaded!");
                            progressPercent = 100;
                            timeRemainingTextView.setVisibility(View.GONE);
                            break;

                        // Failure hides both the bar and the estimate, leaving only the labels.
                        case DownloadManager.STATUS_FAILED:
                            mainLabelTextView.setText("Download failed");
                            infoTextView.setText("You can retry by going to Settings and clicking on Restore purchases");
                            timeRemainingTextView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            break;

                        default:
                            break;
                    }

                    // Only positive values are pushed, so a pending update's 0 never moves the bar
                    // back.
                    if (progressPercent > 0)
                        progressBar.setProgress(progressPercent);

                    // Counted even for statuses that do not touch the progress, so non-running
                    // updates also bring the estimate closer.
                    updateCount++;
                }
            }
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and joins the non-zero parts with ", ".
     * For example, 3725 gives seconds 5 and minutes 62, hence 1 hr and 2 min: "Time remaining: 1
     * hr, 2 min, 5 sec". Exactly 0 gives "0 sec". A negative input makes every part non-positive,
     * so only the prefix is returned.
     */
    private String formatTimeRemaining(int secRemaining) {
        int seconds = secRemaining % 60;
        int minutes = secRemaining / 60;
        int hours = (minutes / 60) % 24;
        int days = (minutes / 60) / 24;
        minutes = minutes % 60;

        String prefix = "Time remaining: ";
        if (secRemaining == 0) {
            return prefix + 0 + " sec";
        }
        String timeText = prefix;
        boolean wrotePreviousLabel = false;
        if (days > 0) {
            timeText += days + " day";
            wrotePreviousLabel = true;
        }
        if (hours > 0) {
            if (wrotePreviousLabel) {
                timeText += ", ";
            }
            timeText += hours + " hr";
            wrotePreviousLabel = true;
        }
        if (minutes > 0) {
            if (wrotePreviousLabel) {
                timeText += ", ";
            }
            timeText += minutes + " min";
            wrotePreviousLabel = true;
        }
        if (seconds > 0) {
            if (wrotePreviousLabel) {
                timeText += ", ";
            }
            timeText += seconds + " sec";
        }
        return timeText;
    }

    /**
     * Putting the id in the arguments lets onCreate read it again after the fragment is
     * re-created.
     */
    public static DownloadProgressFragment newInstance(long downloadId) {
        Bundle arguments = new Bundle();
        arguments.putLong("key_for_download_id", downloadId);

        DownloadProgressFragment fragment = new DownloadProgressFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
