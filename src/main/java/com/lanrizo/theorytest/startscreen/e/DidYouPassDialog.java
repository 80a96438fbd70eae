/*
 * Asks whether the user passed their test, in a dialog whose layout holds two panels. Tapping yes
 * swaps the first panel for the second, fills in its title and body, and only then wires the rate,
 * remind-later and no-thanks buttons; not yet just closes the dialog. Rating opens the app store
 * through UnlockRewards.openFullUnlock. Rating and declining both store a flag in the app_settings
 * preferences, while remind-later leaves preferences untouched.
 */
package com.lanrizo.theorytest.startscreen.e;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.f.UnlockRewards;

public class DidYouPassDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_did_you_pass_your_test, container, false);

        // Character.toChars turns the code point into a surrogate pair of two chars, since it lies
        // above the range one Java char can hold.
        String title = "Did you pass your test? " + new String(Character.toChars(0x1F680));
        ((TextView) view.findViewById(R.id.question_bank_title_textview))
                .setText(title);

        // The second panel's listeners are attached inside this handler, so they do not exist
        // until yes is tapped; a repeat tap just replaces them with identical ones.
        view.findViewById(R.id.yes_i_passed_textview)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.first_dialog_relativelayout)
                        .setVisibility(View.GONE);
                view.findViewById(R.id.second_dialog_relativelayout)
                        .setVisibility(View.VISIBLE);

                String secondDialogTitle = "Well done! " + new String(Character.toChars(0x1F44D));
                ((TextView) view.findViewById(R.id.second_dialog_title_textview))
                        .setText(secondDialogTitle);

                String secondDialogBody = "It's time to share your success story with other learners! " +
                        new String(Character.toChars(0x1F609)) +
                        " To do so, please leave us a review describing your journey.\n\n" +
                        "We'd also like to know how we can improve our app for future learners and we appreciate if you can voice your " +
                        "opinion on the matter." + new String(Character.toChars(0x1F44D));
                ((TextView) view.findViewById(R.id.second_dialog_body_textview))
                        .setText(secondDialogBody);

                // The handler's parameter shadows the outer view, so only getActivity and the
                // fragment's own methods are used inside.
                view.findViewById(R.id.rate_now_textview).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                        UnlockRewards.openFullUnlock(getActivity(), prefs);

                        // apply writes asynchronously, unlike the commit calls in UnlockRewards;
                        // the flag is set after the store has been opened.
                        prefs.edit().putBoolean("dont_show_one_week_no_use_notification", true).apply();

                        dismiss();
                    }
                });

                // Closing here writes nothing, unlike rate and no thanks, so the stored flag stays
                // as it was.
                view.findViewById(R.id.remind_later_textview).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

                view.findViewById(R.id.no_thanks_textview).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                        prefs.edit().putBoolean("dont_show_one_week_no_use_notification", true).apply();

                        dismiss();
                    }
                });
            }
        });

        view.findViewById(R.id.not_yet_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }
}
