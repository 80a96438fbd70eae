/*
 * Runs a question search, lists the results, and opens a review screen over the whole result set
 * at the tapped position. onCreateView opens the question database and sets up the list, so
 * showResults must only be called after it. onCreateView also reads the analytics setting once.
 * onResume reports the screen view to analytics only when that setting was on, and always writes
 * to the app's log file.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;

public class SearchResultsFragment extends Fragment {
    /**
     * Created in onCreateView with the stored primary-categories choice, so searches and topic
     * names follow that setting.
     */
    private TheoryDatabase questionRepository;
    private RecyclerView resultsRecyclerView;

    /**
     * Read once from preferences in onCreateView, defaulting to true. The analytics instance is
     * only fetched when this is true, and onResume checks the same flag before using it.
     */
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    public static SearchResultsFragment newInstance() {
        SearchResultsFragment fragment = new SearchResultsFragment();
        return fragment;
    }

    /**
     * Each call builds a fresh adapter over the new results and replaces the click listener, so
     * the listener always refers to the current list.
     */
    public void showResults(String searchTerm) {
        final List<Question> questions = questionRepository.searchQuestions(searchTerm);
        HashMap<Long, String> categoryTitles = questionRepository.getTopicNames();
        SearchResultsAdapter adapter = new SearchResultsAdapter(getActivity(),
                searchTerm, questions, categoryTitles);
        resultsRecyclerView.setAdapter(adapter);

        ItemClickSupport.get(resultsRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // The clauses describe the whole result list, not just the tapped item, and the
                // position tells the review screen where in that list to start.
                String whereClause = QuestionsActivity.buildWhereClause(questions);
                String orderByClause = QuestionsActivity.buildOrderByClause(questions);
                Intent intent = ReviseSearchResultsActivity.createIntent(getActivity(), whereClause, orderByClause, position);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = sharedPreferences.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_search_results, container, false);

        // Defaults to true when the preference has never been saved.
        boolean isPrimaryCategoryChosen = sharedPreferences.getBoolean("are_primary_categories_chosen", true);
        questionRepository = new TheoryDatabase(getActivity(), isPrimaryCategoryChosen);
        resultsRecyclerView = rootView.findViewById(R.id.search_results_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultsRecyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides menu items that do not apply here, and expands the search action view if it is
        // collapsed so it stays open on this screen.
        menu.findItem(R.id.info_item).setVisible(false);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (!searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.expandActionView();
        }
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (analyticsEnabled) {
            analytics.setCurrentScreen(getActivity(), "Search View", SearchResultsFragment.class.getSimpleName());
        }
        AppUtils.logToFile(getActivity(), "Search View");
    }
}
