/*
 * Shows the case-study start screen, a list of the ten case studies from which the user checks one
 * or more before moving on to the questions screen. In onStart, the database category counts pick
 * the unlock threshold, CaseStudyRepository builds the list, and a CaseStudiesAdapter tracks which
 * codes are checked. Clicks on flagged entries go to the host as locked topics. The Next button
 * maps checked codes back to CaseStudy objects and hands them to CaseStudiesQuestionsActivity, and
 * checked codes survive recreation through the saved-instance bundle.
 */
package com.lanrizo.theorytest.case_studies;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.PracticeStartFragment;
import com.lanrizo.theorytest.startscreen.StartScreenHost;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class CaseStudiesStartFragment extends Fragment {
    /**
     * Host references are set in onAttach and cleared in onDetach; menu preparation and onResume
     * dereference startScreenHost, so they rely on the fragment being attached.
     */
    private StartScreenHost startScreenHost;
    private PracticeStartFragment.NavigationHost practiceCallbacks;
    private TheoryDatabase database;
    private CaseStudiesAdapter adapter;
    /**
     * Stays null when analytics is disabled; every use is guarded by analyticsEnabled.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private boolean analyticsEnabled;
    private RecyclerView recyclerView;
    /**
     * Restored in onCreateView from saved state and read in populateCaseStudies, which runs later
     * in onStart.
     */
    private ArrayList<String> selectedCaseStudyCodes;
    private List<CaseStudy> caseStudies;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both StartScreenHost and
        // PracticeStartFragment.NavigationHost, otherwise these casts throw ClassCastException.
        if (context instanceof Activity){
            startScreenHost = (StartScreenHost) context;
            practiceCallbacks = (PracticeStartFragment.NavigationHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);    //let's action bar know that fragment has own Options menu
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences settings = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // A missing setting defaults to true, so the database opens in primary-categories mode
        // unless the setting says otherwise.
        boolean primaryCategoriesChosen = settings.getBoolean("are_primary_categories_chosen", true);
        database = new TheoryDatabase(getActivity(), primaryCategoriesChosen);
        analyticsEnabled = settings.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled){
            firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_start_case_studies, container, false);
        recyclerView = rootView.findViewById(R.id.case_studies_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        FrameLayout nextFrameLayout = rootView.findViewById(R.id.next_framelayout);
        nextFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> checkedItems = adapter.getCheckedIds();
                if (checkedItems == null || checkedItems.isEmpty()){
                    AlertDialog dialog = createNoSelectionDialog();
                    dialog.show();
                } else{
                    //loop through the selected codes and pick the matching case studies
                    ArrayList<CaseStudy> selectedCaseStudies = new ArrayList<>();
                    // The result follows the order of the checked codes, not catalogue order. Each
                    // code takes the first case study with that code, and a code that matches none
                    // is skipped. The inner for has no braces, so the if and its break form its
                    // whole body.
                    for (String code : checkedItems) {
                        for (CaseStudy caseStudy : caseStudies)
                        if (TextUtils.equals(code, caseStudy.getCode())){
                            selectedCaseStudies.add(caseStudy);
                            break;
                        }
                    }
                    Intent intent = CaseStudiesQuestionsActivity.createIntent(getActivity(), selectedCaseStudies);
                    startActivity(intent);
                }
            }
        });
        // Only set on recreation; the codes are applied to the adapter later, in
        // populateCaseStudies.
        if (savedInstanceState != null){
            selectedCaseStudyCodes = savedInstanceState.getStringArrayList("selected_case_studies");
        }

        return rootView;
    }

    public static CaseStudiesStartFragment newInstance() {
        // Takes no arguments; all state comes from preferences and the database once the view is
        // created.
        return new CaseStudiesStartFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        startScreenHost = null;
        practiceCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.case_studies_info_item:
                AlertDialog dialog = createInfoDialog();
                dialog.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private AlertDialog createNoSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_selected_case_studies_dialog_title);
        builder.setMessage(R.string.no_selected_case_studies_dialog_body);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppUtils.getAccentColor(getActivity()));
            }
        });
        return dialog;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the menu items other screens use and shows this screen's info item. The navigation
        // drawer is also disabled each time this screen prepares its menu.
        MenuItem item = menu.findItem(R.id.info_item);
        item.setVisible(false);
        item = menu.findItem(R.id.learning_curve_menu_item);
        item.setVisible(false);
        item = menu.findItem(R.id.action_search);
        item.setVisible(false);

        item = menu.findItem(R.id.case_studies_info_item);
        item.setVisible(true);

        startScreenHost.setRestorePurchaseButtonVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        startScreenHost.setUpToolbar("Case Studies", false);
        // firebaseAnalytics was only created when analyticsEnabled was true in onCreateView, hence
        // the same guard here.
        if (analyticsEnabled){
            firebaseAnalytics.setCurrentScreen(getActivity(), "Case Studies Start", CaseStudiesStartFragment.class.getSimpleName());
        }
        AppUtils.logToFile(getActivity(), "Case Studies Start");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is created in onStart, so a save before then writes no key and restoration
        // later finds null.
        if (adapter != null) {
            outState.putStringArrayList("selected_case_studies", adapter.getCheckedIds());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        populateCaseStudies();
    }
    /**
     * Runs on every onStart, so returning to this screen rebuilds the list, with scores freshly
     * read from preferences, and creates a new adapter.
     */
    private void populateCaseStudies() {
        //get count for each category type
        int primaryCategoriesCount = TheoryDatabase.countCategories(database.database, true);
        // Set to -1 when secondary categories are absent, so Math.max then always picks the primary
        // count. Example: a primary count of 4 and an all count of 7 gives 7, leaving cs1AB to
        // cs7AB unflagged.
        int allCategoriesCount = database.isSecondaryCategoriesPresent() ? TheoryDatabase.countCategories(database.database, false) : -1;
        int maxCategoriesCount = Math.max(primaryCategoriesCount, allCategoriesCount);

        caseStudies = CaseStudyRepository.loadCaseStudies(getActivity(), maxCategoriesCount);

        adapter = new CaseStudiesAdapter(getActivity(), caseStudies);
        // Only codes restored from saved state are reapplied; otherwise the new adapter starts
        // with nothing checked.
        if (selectedCaseStudyCodes != null && selectedCaseStudyCodes.size() > 0){
            adapter.setCheckedIds(selectedCaseStudyCodes);
        }

        recyclerView.setAdapter(adapter);

        ItemClickSupport.get(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Negative positions (RecyclerView.NO_POSITION is -1) have no backing item, so the
                // click is ignored.
                if (position < 0){
                    return;
                }

                CaseStudy selectedItem = (CaseStudy) adapter.getItem(position);
                // The selected flag here means locked: unflagged entries toggle their check, and
                // flagged ones are reported to the host instead of being checked.
                if (!selectedItem.isSelected()){
                    adapter.toggleChecked(v, position);
                } else {
                    practiceCallbacks.onLockedTopicClicked();
                }
            }
        });
    }

    private AlertDialog createInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.case_studies_info_title);
        builder.setMessage(R.string.case_studies_info_body);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setTextColor(AppUtils.getAccentColor(getActivity()));

                // Buttons only exist once the dialog is shown, so the accent color is applied in
                // the show listener rather than before show().
                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(AppUtils.getAccentColor(getActivity()));
            }
        });

        return dialog;
    }
}
