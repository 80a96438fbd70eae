/*
 * Offer page whose button opens the Facebook page and grants the like reward via
 * UnlockRewards.likeOnFacebook, with the app_settings preferences. The reward is granted as soon
 * as the link is opened, not on any confirmed like, and only once, since the helper checks its
 * stored flag first.
 */
package com.lanrizo.theorytest.startscreen.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.pcv.full.R;

public class LikeFacebookFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_like_us_on_facebook, container, false);
        view.findViewById(R.id.unlock_one_topic_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                UnlockRewards.likeOnFacebook(getActivity(), prefs);
            }
        });

        return view;
    }
}
