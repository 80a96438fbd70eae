/*
 * Shows an information screen with two tappable rows: one asks the host activity to unlock
 * content, the other opens or installs a separate app, passing a referrer chain built by AppUtils.
 * The title and details text change when the theory database is complete, and a price passed
 * through the arguments replaces the layout's price text. Analytics use is gated by a flag read
 * from the shared "app_settings" preferences file, which HptFragmentFactory and ZipContentSource
 * also read. On each resume, if the video database is fully loaded, the fragment reports a claimed
 * reward to the host activity.
 */
package com.lanrizo.theorytest.videos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.StartScreenHost;
import com.lanrizo.theorytest.startscreen.f.UnlockRewards;
import com.google.firebase.analytics.FirebaseAnalytics;

public class HptFragment extends Fragment {

    private StartScreenHost host = null;
    private UnlockRewards.UnlockListener unlockListener = null;
    private FirebaseAnalytics analytics;
    private boolean analyticsEnabled;

    /**
     * Stores the price string in the arguments bundle, which survives fragment recreation; a null
     * or empty price leaves the layout's own price text in place (see the TextUtils.isEmpty check
     * in onCreateView).
     */
    public static HptFragment newInstance(String combinedPrice) {
        Bundle args = new Bundle();
        args.putString("combined_price", combinedPrice);

        HptFragment fragment = new HptFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public HptFragment() {}

    /**
     * The casts throw ClassCastException if the activity lacks either interface. Both references
     * are valid only between onAttach and onDetach, and the click handlers and onResume use them
     * without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.host = (StartScreenHost) context;
            // The host activity must implement StartScreenHost and UnlockRewards.UnlockListener.
            this.unlockListener = (UnlockRewards.UnlockListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onPrepareOptionsMenu would not run, so the host's menu items would
        // stay visible on this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Analytics defaults to on when the preference was never written; analytics is only
        // created when the flag is true, and onResume checks the same flag before using it.
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        View view = inflater.inflate(R.layout.fragment_visit_hpt_app, container, false);
        // A missing preference counts as true, and the value is passed straight into the
        // TheoryDatabase constructor.
        boolean areCategoriesSet = prefs.getBoolean("are_primary_categories_chosen", true);
        TheoryDatabase db = new TheoryDatabase(getActivity(), areCategoriesSet);
        boolean theoryComplete = AppUtils.isDatabaseComplete(db);
        // Built once per view creation and declared final so that the anonymous click listener
        // below can capture it.
        final String referrerChain = AppUtils.buildReferrerChain(getActivity());

        // Only the complete case changes the text; otherwise the layout's default title and
        // details stay.
        if (theoryComplete) {
            ((TextView) view.findViewById(R.id.combined_title_textview)).setText(R.string.combined_title_when_theory_fully_unlocked);
            ((TextView) view.findViewById(R.id.combined_details_textview)).setText(R.string.combined_details_when_theory_fully_unlocked);
        }

        String price = getArguments().getString("combined_price");

        if (!TextUtils.isEmpty(price)) {
            ((TextView) view.findViewById(R.id.unlock_combined_price)).setText(price);
        }

        LinearLayout showTheoryTest = view.findViewById(R.id.show_theory_test_with_hpt_app_linearlayout);
        showTheoryTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the unlock flow to the host activity, which received this listener in
                // onAttach.
                unlockListener.onUnlockRequested(getActivity());
            }
        });

        final LinearLayout visitHptApp = view.findViewById(R.id.visit_hpt_app_linearlayout);
        visitHptApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String hptPackage = "com.lanrizo.hazardperceptiontest";
                AppUtils.openOrInstallApp(getActivity(), hptPackage, referrerChain);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
        unlockListener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // findItem returns null for an id that is not in the menu, so the host's menu must contain
        // all four items. The host's restore-purchase button is always hidden here, whereas
        // HptFragmentFactory shows it for some package names.
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);
        host.setRestorePurchaseButtonVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, because another fragment may have changed the shared toolbar in
        // the meantime.
        host.setUpToolbar("Hazard Perception", false);

        if (analyticsEnabled) {
            analytics.setCurrentScreen(getActivity(), "HPT Info", HptFragment.class.getSimpleName());
        }

        AppUtils.logToFile(getActivity(), "HPT Info");

        VideoDatabase db = new VideoDatabase(getActivity());
        // A new VideoDatabase is created on each resume, so the completeness check reflects the
        // current stored state.
        boolean hptComplete = AppUtils.isVideoDatabaseFullyLoaded(db);

        if (hptComplete) {
            // Reports the reward only when the videos are fully loaded; the listener receives
            // false as its argument.
            unlockListener.onRewardClaimed(false);
        }
    }
}
