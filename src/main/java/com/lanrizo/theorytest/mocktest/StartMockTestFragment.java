/*
 * Builds the mock-test start screen: a chart and a list of past mock-test results, a button that
 * launches MockTestActivity, and a full-version banner. onCreateView reads the settings, opens
 * TheoryDatabase and wires the views. onResume reloads the logs each time the screen returns, then
 * redraws the graph, list and banner. The host activity must implement both StartScreenHost and
 * PracticeStartFragment.NavigationHost, which onAttach casts it to and onDetach clears.
 */
package com.lanrizo.theorytest.mocktest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TestLogRecord;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.PracticeStartFragment;
import com.lanrizo.theorytest.startscreen.StartScreenHost;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class StartMockTestFragment extends Fragment {

    /**
     * Created only when analytics is enabled; every use is guarded by analyticsEnabled because the
     * field stays null otherwise.
     */
    private FirebaseAnalytics analytics;
    private StartScreenHost listener;

    private RecyclerView resultsRecyclerView;

    private TheoryDatabase database;
    /**
     * First filled in onResume; updateGraph and updateNoResultsVisibility dereference it, so they
     * must run after that load.
     */
    private List<TestLogRecord> results;
    private CustomGraph resultsGraph;
    private TextView noResultsTextView;
    private View noResultsView;
    private boolean analyticsEnabled;
    private PracticeStartFragment.NavigationHost upgradeListener;
    private FrameLayout fullVersionFrameLayout;
    private TextView fullVersionTextView;

    public static StartMockTestFragment newInstance() {
        return new StartMockTestFragment();
    }

    /**
     * The chart data is the results in reverse order, since index i goes to data[size - 1 - i].
     * With three results, results[2] becomes data[0] and results[0] becomes data[2]. Percentages
     * are truncated to int.
     */
    private void updateGraph() {
        if (results.size() > 0) {
            int[] data = new int[results.size()];
            for (int i = results.size() - 1; i >= 0; i--) {
                data[results.size() - i - 1] = (int) results.get(i).getPercentage();
            }

            resultsGraph.setChartData(data);
            resultsGraph.setDimmed(false);
            noResultsView.setVisibility(View.GONE);
        } else {
            // With no results a fixed sample series is drawn so the chart area is not empty.
            int[] fakeData = {15, 25, 26, 48, 55, 49, 75, 78, 99};
            resultsGraph.setChartData(fakeData);

            // On the default theme with night mode off, the sample chart is only dimmed; on any
            // other theme or in night mode, the no-results overlay view is shown over it.
            if (AppUtils.isDefaultTheme(getActivity()) && !AppUtils.isNightModeOn(getActivity())) {
                resultsGraph.setDimmed(true);
            } else {
                noResultsView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateNoResultsVisibility() {
        if (results.size() > 0) {
            noResultsTextView.setVisibility(View.GONE);
        } else {
            noResultsTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Both casts throw ClassCastException if the activity lacks either interface; a
            // non-Activity context leaves both fields unset.
            listener = (StartScreenHost) context;
            upgradeListener = (PracticeStartFragment.NavigationHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings come from the private "app_settings" preferences. Both flags read here default
        // to true when unset, and the categories flag decides which data TheoryDatabase opens.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        boolean primaryCategoriesChosen = sharedPreferences.getBoolean("are_primary_categories_chosen", true);

        analyticsEnabled = sharedPreferences.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        database = new TheoryDatabase(getActivity(), primaryCategoriesChosen);

        View view = inflater.inflate(R.layout.fragment_start_mock_test, container, false);

        resultsGraph = (CustomGraph) view.findViewById(R.id.mock_test_results_graph);
        noResultsTextView = (TextView) view.findViewById(R.id.no_results_yet_textview);
        noResultsView = view.findViewById(R.id.no_results_view);

        resultsRecyclerView = (RecyclerView) view.findViewById(R.id.mock_test_results_recyclerview);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        TextView startMockTextView = (TextView) view.findViewById(R.id.start_textview);
        startMockTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MockTestActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });

        fullVersionFrameLayout = view.findViewById(R.id.full_version_framelayout);
        fullVersionTextView = view.findViewById(R.id.full_version_textview);
        fullVersionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to the host's navigation handler, the same one used for locked topics.
                upgradeListener.onLockedTopicClicked();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        upgradeListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.info_item) {
            AppUtils.createMockTestInfoDialog(getActivity()).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // These ids must exist in the host's menu, because findItem results are used without null
        // checks.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);

        // The restore-purchase button stays hidden while this screen's menu is shown.
        listener.setRestorePurchaseButtonVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setUpToolbar("Mock Test", false);

        // Reloaded on every resume, so a test finished in MockTestActivity appears when the user
        // comes back.
        results = database.getMockTestLogs();
        updateGraph();
        updateNoResultsVisibility();
        // An adapter is attached only when there are results. A new one is built on each resume,
        // which restarts its ring fill animation.
        if (results.size() > 0) {
            MockTestResultsAdapter adapter = new MockTestResultsAdapter(getActivity(), results);
            resultsRecyclerView.setAdapter(adapter);
        }

        // The upgrade banner stays visible until AppUtils.isCategoryFullyLoaded reports true for
        // this database.
        if (AppUtils.isCategoryFullyLoaded(database)) {
            fullVersionFrameLayout.setVisibility(View.GONE);
        } else {
            fullVersionFrameLayout.setVisibility(View.VISIBLE);
        }

        if (analyticsEnabled) {
            analytics.setCurrentScreen(getActivity(), "Mock Start", StartMockTestFragment.class.getSimpleName());
        }
        // The file log entry is written whatever the analytics setting.
        AppUtils.logToFile(getActivity(), "Mock Start");
    }

}
