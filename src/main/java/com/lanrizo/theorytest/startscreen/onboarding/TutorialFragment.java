/*
 * Last onboarding page, at index 3, where the user either watches or skips the tutorial. Both
 * buttons end onboarding through the host's finishOnboarding. They differ only in the
 * needsTutorial flag passed on, which OnboardingActivity forwards into MainActivity's tutorial
 * intent.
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

public class TutorialFragment extends Fragment {

    private WelcomeFragment.OnboardingCallbacks listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // The host must implement WelcomeFragment.OnboardingCallbacks, or this cast throws. A
            // non-Activity context leaves listener null.
            listener = (WelcomeFragment.OnboardingCallbacks) context;
        }

    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_tutorial, container, false);

        TextView watchTutorialTextView = view.findViewById(R.id.watch_tutorial_textview);
        watchTutorialTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true asks the main screen to show the tutorial.
                listener.finishOnboarding(true);
            }
        });

        TextView skipWatchingTextView = view.findViewById(R.id.skip_tutorial_textview);
        skipWatchingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false opens the main screen without the tutorial.
                listener.finishOnboarding(false);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so the fragment keeps no reference to an activity it has left.
        listener = null;
    }
}
