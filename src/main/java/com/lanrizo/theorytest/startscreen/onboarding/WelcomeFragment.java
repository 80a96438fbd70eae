/*
 * First onboarding page, whose single button advances the pager. It also declares
 * OnboardingCallbacks, the contract that OnboardingActivity implements and that all four
 * onboarding fragments cast their host to in onAttach.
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

public class WelcomeFragment extends Fragment {

    private OnboardingCallbacks listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // A host activity without this interface makes the cast throw ClassCastException.
            listener = (OnboardingCallbacks) context;
        }

    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_welcome, container, false);

        TextView nextTextView = view.findViewById(R.id.next_textview);
        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In OnboardingActivity this moves to page 1, the test-date page.
                listener.goToNextPage();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released on detach so the callback is never kept past the activity's attachment.
        listener = null;
    }

    /**
     * Page fragments use these to move the pager one page forward, to end onboarding with or
     * without the tutorial, and to start the main screen's sign-in.
     */
    public interface OnboardingCallbacks {
         void goToNextPage();
         void finishOnboarding(boolean needsTutorial);
         void openMainScreen();
    }
}
