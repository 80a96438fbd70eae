/*
 * Start-screen fragment that lets the user email themselves store links for four related apps.
 * onCreateView reads the analytics preference, sets the explanation text and wires each app row to
 * AppUtils.sendAppLinksEmail with that app's store identifiers. The hosting activity, held as
 * StartScreenHost from onAttach, is asked to set the toolbar title on resume and to hide the
 * restore-purchase button when the menu is prepared.
 */
package com.lanrizo.theorytest.startscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class OtherPlatformsFragment extends Fragment {
    /**
     * Read in onCreateView; analytics is only obtained, and only used, when this is true.
     */
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    private StartScreenHost listener;

    /**
     * Takes no arguments, so there is no Bundle to restore.
     */
    public static OtherPlatformsFragment newInstance() {
        return new OtherPlatformsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This will fail with a ClassCastException if the parent activity doesn't implement the
        // fragment-parent contract. Handle this properly if you want to use the same fragment for multiple
        // activities.
        if (context instanceof Activity) {
            // Assigned only when the context is an Activity; otherwise listener stays null and the
            // later calls to it in this class would fail.
            listener = (StartScreenHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onPrepareOptionsMenu is called for this fragment.
        super.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults to true when the preference has never been written.
        analyticsEnabled = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_other_platforms, container, false);

        TextView otherPlatformsExplanationTextview = view.findViewById(R.id
                .other_platforms_explanation_textview);
        String text = "Open the emailed link on the relevant device and you'll be able to download the app!" +
                "\n\nOR\n\nSimply search for \"Examplesoft\" on the store of interest " + new String(Character
                        .toChars(0x1F609));
        otherPlatformsExplanationTextview.setText(text);

        // All four rows follow the same pattern: the click handler passes fixed store identifiers
        // and a display name to sendAppLinksEmail.
        LinearLayout theoryTestAppLinearLayout = view.findViewById(R.id.theory_test_app_linearlayout);
        theoryTestAppLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iosAppId = "APP_STORE_ID_1";
                String macOsAppId = "APP_STORE_ID_2";
                String appName = "Theory Test app";
                String googlePlayLink = "https://play.google.com/store/apps/details?id=PLAY_APP_ID_1";
                String amazonLink = "https://www.amazon.co.uk/gp/product/AMAZON_PRODUCT_ID_1";
                AppUtils.sendAppLinksEmail(getActivity(), appName, iosAppId, macOsAppId, googlePlayLink, amazonLink);
            }
        });

        LinearLayout theoryTestAndHptAppLinearLayout = view.findViewById(R.id
                .theory_test_and_hpt_app_linearlayout);
        theoryTestAndHptAppLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iosAppId = "APP_STORE_ID_3";
                String macOsAppId = "APP_STORE_ID_2";
                String appName = "Theory Test and HPT app";
                String googlePlayLink = "https://play.google.com/store/apps/details?id=PLAY_APP_ID_2";
                String amazonLink = "https://www.amazon.co.uk/gp/product/AMAZON_PRODUCT_ID_2";
                AppUtils.sendAppLinksEmail(getActivity(), appName, iosAppId, macOsAppId, googlePlayLink, amazonLink);
            }
        });

        LinearLayout highwayCodeAppLinearLayout = view.findViewById(R.id.highway_code_app_linearlayout);
        highwayCodeAppLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iosAppId = "APP_STORE_ID_4";
                String macOsAppId = "APP_STORE_ID_5";
                String appName = "Highway Code app";
                String googlePlayLink = "https://play.google.com/store/apps/details?id=PLAY_APP_ID_3";
                String amazonLink = "https://www.amazon.co.uk/gp/product/AMAZON_PRODUCT_ID_3";
                AppUtils.sendAppLinksEmail(getActivity(), appName, iosAppId, macOsAppId, googlePlayLink, amazonLink);
            }
        });

        LinearLayout hptAppLinearLayout = view.findViewById(R.id.hpt_app_linearlayout);
        hptAppLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iosAppId = "APP_STORE_ID_6";
                String macOsAppId = "APP_STORE_ID_7";
                String appName = "Hazard Perception app";
                String googlePlayLink = "https://play.google.com/store/apps/details?id=PLAY_APP_ID_4";
                String amazonLink = "https://www.amazon.co.uk/gp/product/AMAZON_PRODUCT_ID_4";
                AppUtils.sendAppLinksEmail(getActivity(), appName, iosAppId, macOsAppId, googlePlayLink, amazonLink);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped on detach so the fragment no longer refers to the activity it left.
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides host menu items this screen has no use for. findItem expects all four to exist in
        // the host's menu.
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);

        listener.setRestorePurchaseButtonVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, so coming back to this fragment restores its own title.
        listener.setUpToolbar("Other platforms", false);

        // Guarded by the same flag that decided whether analytics was created in onCreateView.
        if (analyticsEnabled) {
            analytics.setCurrentScreen(getActivity(), "Other platforms", OtherPlatformsFragment.class
                    .getSimpleName());
        }

        AppUtils.logToFile(getActivity(), "Other platforms");
    }
}
