/*
 * Onboarding page at index 1, letting the user pick a test date or put it off. Choosing opens the
 * shared settings date picker against the "app_settings" preferences, and "later" asks the host
 * activity to advance the pager. The host callback is held only between onAttach and onDetach.
 */
package com.lanrizo.theorytest.startscreen.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.settings.OverallSettingsFragment;

public class TestDateFragment extends Fragment {

    /**
     * The host activity is cast to the onboarding callback interface, so a host that does not
     * implement it fails with ClassCastException.
     */
    private WelcomeFragment.OnboardingCallbacks listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // A context that is not an Activity leaves listener null.
            listener = (WelcomeFragment.OnboardingCallbacks) context;
        }

    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_test_date, container, false);

        TextView chooseDateTextView = view.findViewById(R.id.choose_date_textview);
        chooseDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the same "app_settings" file as the rest of the app, so the picker stores
                // the date where the settings screen reads it.
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "app_settings", Context.MODE_PRIVATE);
                // Picking a date does not move the pager here. The user still leaves this page
                // through the "later" button or by swiping.
                OverallSettingsFragment.showTestDatePicker(getActivity(), prefs, null);
            }
        });

        TextView doItLaterTextView = view.findViewById(R.id.set_date_later_textview);
        doItLaterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In OnboardingActivity this advances one page, to the sync page.
                listener.goToNextPage();
            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from retaining a destroyed activity.
        listener = null;
    }
}
