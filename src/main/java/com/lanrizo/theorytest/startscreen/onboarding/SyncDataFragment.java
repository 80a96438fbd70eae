/*
 * Onboarding page at index 2, offering to turn on data sync. Its positive button asks the host
 * activity to open the main screen through openMainScreen, and its "later" button just advances
 * the pager. The host callback is held only between onAttach and onDetach.
 */
package com.lanrizo.theorytest.startscreen.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.pcv.full.R;

public class SyncDataFragment extends Fragment {

    /**
     * The host activity is cast to this interface. A host that does not implement it throws
     * ClassCastException in onAttach.
     */
    private WelcomeFragment.OnboardingCallbacks listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // Fragments attached to a non-Activity context keep a null listener.
            listener = (WelcomeFragment.OnboardingCallbacks) context;
        }

    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_onboarding_sync_your_data, container, false);

        // Despite its variable name, this view is the turn-sync-on button.
        TextView chooseDateTextView = view.findViewById(R.id.turn_sync_on_textview);
        chooseDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In OnboardingActivity this starts sign-in through
                // MainActivity.startFirebaseSignIn, and the pager stays on this page.
                listener.openMainScreen();
            }
        });

        TextView doItLaterTextView = view.findViewById(R.id.set_up_sync_later_textview);
        doItLaterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.goToNextPage();
            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference here stops a detached fragment from holding on to the old
        // activity.
        listener = null;
    }
}
