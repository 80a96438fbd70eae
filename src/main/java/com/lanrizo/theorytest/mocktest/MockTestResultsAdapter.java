/*
 * Binds a list of test log records to rows that show the date, the time spent and a percentage in
 * a ring. One ValueAnimator runs from 0 to 1 over 1500 ms, with acceleration and deceleration, and
 * is started in the constructor. Rows bound while it runs scale their percentage by its value, so
 * their rings fill together. Rows bound after it ends are set straight to their final percentage.
 */
package com.lanrizo.theorytest.mocktest;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TestLogRecord;
import com.lanrizo.theorytest.pcv.full.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MockTestResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<TestLogRecord> results;
    /**
     * Shared by all rows and started only once, so only rows bound during the first 1500 ms after
     * construction animate.
     */
    private ValueAnimator progressAnimator;

    public MockTestResultsAdapter(Context context, List<TestLogRecord> results) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.results = results;
        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setDuration(1500);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.start();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TestLogRecord result = results.get(position);
        MockTestResultViewHolder viewHolder = (MockTestResultViewHolder) holder;

        // The record's timestamp is converted to milliseconds for Calendar. The date is shown as
        // the English short month name, the day of the month and the year.
        long timestamp = AppUtils.fromFirebaseSeconds(result.getTimestamp());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timestamp);
        String dateStr = date.getDisplayName(
                Calendar.MONTH,
                Calendar.SHORT,
                Locale.ENGLISH)
                + " " + date.get(Calendar.DATE)
                + ", " + date.get(Calendar.YEAR);
        viewHolder.dateTextView.setText(dateStr);

        int secondsSpent = result.getTimeSpent();
        // Seconds are split into whole minutes and the remainder; for example, 125 seconds gives 2
        // and 5 for the format string.
        String timeSpentStr = String.format(
                context.getString(R.string.time_spent_minutes_and_seconds_string),
                secondsSpent / 60,
                secondsSpent % 60);
        viewHolder.timeSpentTextView.setText(timeSpentStr);

        // The cast truncates toward zero, so 87.9 percent shows as 87.
        final int progress = (int) result.getPercentage();

        // While the shared animator is still running, let the ring fill up along with it
        if (progressAnimator.isRunning()) {
            // Each bind during the animation adds one more listener to the shared animator. With
            // an animated value of 0.5 and a progress of 80, the ring shows 40 and the text reads
            // "40%".
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) ((float) animation.getAnimatedValue() * progress);
                    viewHolder.progressBar.setProgress(value);
                    viewHolder.progressTextView.setText(value + "%");
                }
            });
        } else {
            // Once the animator has finished, the final value is applied at once with no listener.
            viewHolder.progressBar.setProgress(progress);
            viewHolder.progressTextView.setText(progress + "%");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_mock_test_result, parent, false);
        return new MockTestResultViewHolder(view);
    }
}
