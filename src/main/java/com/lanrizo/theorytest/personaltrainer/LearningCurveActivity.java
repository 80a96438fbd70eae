/*
 * Turns each question's logged answers into a running learning-curve score and hands it to
 * LearningCurveGraph. onCreate reads the personal target from preferences, loads the attempt lists
 * once into pastResults and calls updateGraph. Choosing a new target in ChoosePersonalGoalDialog
 * comes back through onGoalChosen, which saves it and reruns updateGraph on the same cached lists.
 * updateGraph builds a timeline of total strength across questions. fillPastProgressList resamples
 * that timeline into periods, and fitCurve stores a power-law fit in curveScale and curveSlope,
 * which updateGraph then solves for an estimated finish date.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.AttemptRecord;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LearningCurveActivity extends AppCompatActivity implements ChoosePersonalGoalDialog.OnGoalChosenListener{

    private TheoryDatabase repository;
    /**
     * Each inner list is read as one question's attempts in time order: its first record supplies
     * the question key, and its first and last records supply the earliest and latest timestamps,
     * so inner lists must be non-empty.
     */
    private List<List<AttemptRecord>> pastResults;

    /**
     * Power-law fit progress = curveScale * time^curveSlope, with time in ms since the first
     * attempt; fitCurve writes both, fillPastProgressList sets curveScale to NaN when it fits
     * nothing, and the values persist between updateGraph calls.
     */
    private Double curveScale = 0.0;
    private Double curveSlope = 0.0;
    private SharedPreferences prefs;
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    private int personalTarget;
    /**
     * Estimated finish time in epoch ms; reset to 0 when solving the fit throws.
     */
    private long finishMillis = 0;

    private Toolbar toolbar;
    private TextView infoText;
    private TextView goalText;
    private LearningCurveGraph graph;
    /**
     * Maps a target count from 1 to 10 to its label; any other value, such as an out-of-range
     * stored preference, throws, and onCreate reaches this through updateGoalText.
     */
    private String getGoalString(int value){
        switch (value){
            case 1:
                return "One time";
            case 2:
                return "Two times in a row";
            case 3:
                return "Three times in a row";
            case 4:
                return "Four times in a row";
            case 5:
                return "Five times in a row";
            case 6:
                return "Six times in a row";
            case 7:
                return "Seven times in a row";
            case 8:
                return "Eight times in a row";
            case 9:
                return "Nine times in a row";
            case 10:
                return "Ten times in a row";
        }
        throw new RuntimeException("personalGoalValue is invalid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if(analyticsEnabled)
            analytics = FirebaseAnalytics.getInstance(this);
        boolean isPrimaryCategoryChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        // Defaults to 2 when nothing is saved; onGoalChosen writes this key.
        personalTarget = prefs.getInt("personal_target", 2);
        // The theme is set before setContentView so the inflated layout uses it.
        if(AppUtils.isNightModeOn(this))
            setTheme(R.style.DarkTheme);
        else
            setTheme(AppUtils.getThemeResId(this));
        setContentView(R.layout.activity_learning_curve);

        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        infoText = findViewById(R.id.learning_curve_info_textview);
        goalText = findViewById(R.id.personal_goal_textview);
        goalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                // The dialog reports the choice back through onGoalChosen, which this activity
                // implements.
                ChoosePersonalGoalDialog d = ChoosePersonalGoalDialog.newInstance(personalTarget);
                d.show(fm, "choosePersonalGoalDialogFragment");
            }
        });

        updateGoalText(personalTarget);
        graph = findViewById(R.id.learning_curve_graph);
        // Attempts are read only here; later goal changes rescale this same data without querying
        // again.
        repository = new TheoryDatabase(LearningCurveActivity.this, isPrimaryCategoryChosen);
        pastResults = repository.getAnswerLogSessions();
        updateGraph(personalTarget);
    }

    private void updateGoalText(int personalTargetValue){

        String goalString = getGoalString(personalTargetValue);
        String infoString = "The graph above shows your progress towards achieving your personal goal of answering " +
                "each question correctly " + goalString.toLowerCase() + "\n\nPERSONAL GOAL\nTO ANSWER EACH QUESTION CORRECTLY" ;
        infoText.setText(infoString);
        goalText.setText(goalString);
    }
    @Override
    public void onGoalChosen(int value) {
        personalTarget = value;

        // apply() saves asynchronously; the field already holds the new value, so the redraw below
        // does not depend on the write finishing.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("personal_target", value);
        editor.apply();
        updateGoalText(personalTarget);
        updateGraph(value);
    }


    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle("Learning curve (beta)");
        if(analyticsEnabled)
            analytics.setCurrentScreen(LearningCurveActivity.this, "Learning Curve", LearningCurveActivity.class.getSimpleName());
        AppUtils.logToFile(LearningCurveActivity.this, "Learning Curve");
    }
    private void updateGraph(int maxStrength) {
        // With no attempt lists, the placeholders are shown and the graph is told to draw only its
        // empty frame; no data is passed to it.
        if(pastResults.size() <= 0){
            findViewById(R.id.no_results_yet_textview).setVisibility(View.VISIBLE);
            findViewById(R.id.no_results_view).setVisibility(View.VISIBLE);
            graph.setNoResultsCase(true);
            return;
        }

        // Denominator for the ratio below: full progress means every counted question is at
        // maxStrength.
        int questionCount = repository.countValidQuestions();
        List<Integer> questionIndexList = new ArrayList<>();
        // Starts at now so any attempt lowers it to the earliest first attempt, while firstMaxDate
        // rises from 0 to the latest last attempt.
        long firstMinDate = System.currentTimeMillis();
        double yMax = 0.0;
        //pastProgressMap maps the time since the first attempt in milliseconds to the total learning curve progress value
        TreeMap<Long, Double> pastProgressMap = new TreeMap<>();
        //pastDateProgressMap maps the date in milliseconds to another Map, which in turn maps the question key to strength (0 to the personal target)
        TreeMap<Long, TreeMap<String, Double>> pastDateProgressMap = new TreeMap<>();
        //maps question key to its last known strength
        HashMap<String, Double> progressMap = new HashMap<>();
        long firstMaxDate = 0l;
        double strength = 0.0d;
        double oldStrength = 0.0d;

        for(int j = 0; j < pastResults.size(); j++) {

            TreeMap<Long, Double> strengthTimeRecorded = new TreeMap<>();
            if (firstMinDate > pastResults.get(j).get(0).getTimestamp())
                firstMinDate = pastResults.get(j).get(0).getTimestamp();
            if(firstMaxDate < pastResults.get(j).get(pastResults.get(j).size() - 1).getTimestamp())
                firstMaxDate = pastResults.get(j).get(pastResults.get(j).size() - 1).getTimestamp();
            strength = 0.0d;
            oldStrength = 0.0d;
            // A correct answer adds 1, up to maxStrength, and a wrong one resets to 0; e.g. with
            // maxStrength 2, correct, correct, correct, wrong gives 1, 2, 2, 0. Once strength
            // reaches the cap, the inner branch is skipped and it stays there.
            for (int i = 0; i < pastResults.get(j).size(); i++) {
                AttemptRecord attempt = pastResults.get(j).get(i);
                if (attempt.getResult() > 0) {
                    if(strength < maxStrength) {
                        if (oldStrength < 0)
                            oldStrength = 0d;
                        strength = oldStrength + 1.0d;
                        if (strength > maxStrength)
                            strength = maxStrength;
                    }
                } else {
                    strength = 0.0d;
                }
                oldStrength = strength;
                // Keyed by timestamp, so two attempts with the same timestamp keep only the later
                // one's strength.
                strengthTimeRecorded.put(attempt.getTimestamp(), strength);
            }

            // Every question starts at 0 so the delta arithmetic below can always read a previous
            // strength.
            progressMap.put(pastResults.get(j).get(0).getQuestionKey(), 0.0);
            // Merges this question's timeline into the shared per-timestamp map, so questions
            // answered at the same instant share one entry.
            for(Map.Entry<Long, Double> item: strengthTimeRecorded.entrySet()) {
                Long key = item.getKey();
                Double value = item.getValue();
                TreeMap<String, Double> val = pastDateProgressMap.get(key);
                if(val != null){
                    val.put(pastResults.get(j).get(0).getQuestionKey(), value);
                }else {
                    val = new TreeMap<>();
                    val.put(pastResults.get(j).get(0).getQuestionKey(), value);
                    pastDateProgressMap.put(key, val);
                }

            }

        }
        if(pastDateProgressMap.size() <= 0)
            return;
        double progressValue = 0.0d;
        // Walks all timestamps in ascending order, keeping progressValue equal to the sum of every
        // question's latest strength.
        for(Map.Entry<Long, TreeMap<String, Double>> dateEntry: pastDateProgressMap.entrySet()){
            Long key = dateEntry.getKey();
            for(Map.Entry<String, Double> questionEntry: dateEntry.getValue().entrySet()) {
                String questionKey = questionEntry.getKey();
                Double value = questionEntry.getValue();

                //update progress of each attempt
                if(value > 0.0) {
                    // Both branches add the change from the old strength; a 0 value subtracts the
                    // whole old strength.
                    progressValue += value - progressMap.get(questionKey);
                    progressMap.put(questionKey, value);
                }else {
                    progressValue -= progressMap.get(questionKey);
                    progressMap.put(questionKey, value);
                }
            }
            //progress relative to the overall goal
            double progressRatio = progressValue / (questionCount * maxStrength);
            // Only positive ratios become points, keyed by ms since the earliest attempt; yMax
            // tracks the largest one for the graph's scale.
            if(progressRatio > 0) {
                pastProgressMap.put(key - firstMinDate, progressRatio);
                if(progressRatio > yMax)
                    yMax = (progressRatio);
            }
        }

        List<Map.Entry<Long, Double>> pastProgressList = new ArrayList<>(pastProgressMap.entrySet());
        if(pastProgressList.size() > 0) {

            pastProgressList = fillPastProgressList(pastProgressList);

            // Solves curveScale * t^curveSlope = 1 for t, using log10 t = -log10(curveScale) /
            // curveSlope; e.g. scale 0.001 and slope 0.5 give log10 t = 6, so the finish is 10^6
            // ms after the first attempt.
            if(!curveScale.isNaN() && !curveSlope.isNaN()) {
                try {
                    finishMillis = (long) (Math.pow(10, ((-Math.log10(curveScale)) / curveSlope)));
                    finishMillis += firstMinDate;
                    Date date = new Date(finishMillis);
                    Calendar c = Calendar.getInstance(Locale.ENGLISH);
                    c.setTimeInMillis(finishMillis);
                    int year = c.get(Calendar.YEAR);
                    // Dates more than two calendar years ahead are not shown, and the text view
                    // keeps its existing text.
                    if(year <= Calendar.getInstance().get(Calendar.YEAR) + 2) {
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
                        String dateString = formatter.format(date);
                        TextView finishDateValueTv = findViewById(R.id.finish_date_actual_date_textview);
                        finishDateValueTv.setText(dateString);
                    }
                }catch (Exception ex){
                    finishMillis = 0;
                }
            }

        }else {
            // With no positive ratio, the graph still gets one zero point at the span between the
            // earliest and latest attempts.
            pastProgressList.add(0, new AbstractMap.SimpleEntry<>(firstMaxDate - firstMinDate, 0.0d));
        }

        // A floor of 0.01, which is 1% after the scaling below, keeps the graph's axis maximum
        // above zero.
        if(yMax <= 0.0)
            yMax = 0.01;
        // The graph works in percent, so the maximum is scaled by 100 here, and the graph scales
        // each point itself.
        graph.setMaxProgress(yMax*100);
        graph.setPastProgressList(pastProgressList);
        long curDate = System.currentTimeMillis();
        // The graph divides point offsets by this span, which places the current time at its
        // rightmost tick.
        graph.setNowSinceMinimumDate(curDate - firstMinDate);
        graph.invalidate();
    }

    //least squares fit of log10(progress) against log10(time)
    private void fitCurve(List<Map.Entry<Double, Double>> pastProgressList){
        // Ordinary least squares: slope b = Σdx·dy / Σdx², and curveScale = 10^(meanY − b·meanX).
        // E.g. points (1, −2) and (3, −1) have means 2 and −1.5, numerator 1 and denominator 2, so
        // b = 0.5 and a = 10^−2.5.
        double meanX = 0;
        double meanY = 0;
        double b;
        double a;
        for(Map.Entry<Double, Double> entry: pastProgressList){
            meanX += entry.getKey();
            meanY += entry.getValue();
        }
        meanX /= pastProgressList.size();
        meanY /= pastProgressList.size();
        double numerator = 0;
        double denominator = 0;
        for(Map.Entry<Double, Double> entry: pastProgressList){
            numerator += (entry.getKey() - meanX) * (entry.getValue() - meanY);
            denominator += Math.pow(entry.getKey() - meanX, 2);
        }
        // A single point gives 0/0 here, so both fields become NaN and updateGraph skips the
        // finish date.
        b = numerator / denominator;
        a = Math.pow(10, meanY - (numerator / denominator) * meanX);
        curveScale = a;
        curveSlope = b;

    }

    //resamples the progress into fixed periods going back from the latest point, spreading the change
    //evenly over periods without records, and fits the curve to the resampled points
    private List<Map.Entry<Long, Double>> fillPastProgressList(List<Map.Entry<Long, Double>> pastProgressList){
        // The input is sorted by offset, so the last entry is the latest point; the span is split
        // into 24 periods, e.g. 48 hours gives 2-hour periods.
        Long lastAttemptTime =  pastProgressList.get(pastProgressList.size() - 1).getKey();
        long periodMillis = lastAttemptTime / 24;
        // An offset under 24 (one session, or sessions close together) gives no period to step by:
        // the points are drawn as they are, with no curve fitted.
        if(periodMillis == 0) {
            // NaN here makes updateGraph skip the finish-date step.
            curveScale = Double.NaN;
            return pastProgressList;
        }
        long halfPeriodMillis = periodMillis / 2;

        // The window (minIndexTime, maxIndexTime] starts at the latest period and steps back one
        // period per emitted point, while j walks the points from newest to oldest.
        Long maxIndexTime = lastAttemptTime;
        Long minIndexTime = lastAttemptTime - periodMillis;
        List<Map.Entry<Long, Double>> copy = new ArrayList<>(pastProgressList);
        int j = copy.size() - 1;
        List<Map.Entry<Long, Double>> newPastProgressList = new ArrayList<>();
        double value = 0;
        double addValue = 0;
        boolean valueUsed = false;
        // Stops once more than half of the current window falls before time 0, or when the oldest
        // point has been consumed.
        while ((minIndexTime + halfPeriodMillis) >= 0 && j >= 0 ){
            // A point newer than the window lies in a window already emitted, so only the newest
            // point in each window is used.
            if(copy.get(j).getKey() > maxIndexTime){
                valueUsed = false;
                if(j > 0)
                    j--;
                else
                    break;
            }else if (copy.get(j).getKey() <= minIndexTime){
                if(!valueUsed){
                    int stepCount = 1;
                    for (long stepTime = minIndexTime; copy.get(j).getKey() <= stepTime; stepTime -= periodMillis)
                        stepCount++;
                    addValue = (copy.get(j).getValue() - value) / stepCount;
                    // Set once per gap so every empty window in the same gap takes an equal step.
                    valueUsed = true;
                }
                value += addValue;
                newPastProgressList.add(0, new AbstractMap.SimpleEntry<>(maxIndexTime, value));
                maxIndexTime = minIndexTime;
                minIndexTime -= periodMillis;
            }else {
                // Point inside the window: its value is placed at the window's upper bound rather
                // than at its own time, and it becomes the base for the next interpolation.
                newPastProgressList.add(0, new AbstractMap.SimpleEntry<>(maxIndexTime, copy.get(j).getValue()));
                value = copy.get(j).getValue();
                if(j > 0) {
                    j--;
                    valueUsed = false;
                    maxIndexTime = minIndexTime;
                    minIndexTime -= periodMillis;
                } else {
                    break;
                }
            }
        }
        List<Map.Entry<Double, Double>> result = new ArrayList<>();
        int max = newPastProgressList.size() - 1;
        for(int i = 0; i <= max; i++){
            // Points are converted to log10 of time and progress for fitCurve, while the returned
            // list stays in linear units for the graph.
            double keyValue = Math.log10(newPastProgressList.get(i).getKey());
            double val = Math.log10(newPastProgressList.get(i).getValue());
            result.add(new AbstractMap.SimpleEntry<>(keyValue, val));
        }
        double lastProgress = newPastProgressList.get(max).getValue();
        fitCurve(result);

        return newPastProgressList;
    }
}
