/*
 * Offer page whose button launches a Twitter share through UnlockRewards.shareOnTwitter with the
 * app_settings preferences. The reward follows straight after the share screen is opened, without
 * waiting for any result, and the helper grants it only the first time.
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

public class ShareTwitterFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_share_on_twitter, container, false);
        view.findViewById(R.id.unlock_one_topic_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                UnlockRewards.shareOnTwitter(getActivity(), prefs);
            }
        });

        return view;
    }
}
