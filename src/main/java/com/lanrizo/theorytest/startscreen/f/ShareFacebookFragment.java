/*
 * Offer page that grants the Facebook-share reward only after the host activity reports a
 * completed share. The host must implement UnlockRewards.ShareRequester, because onAttach casts
 * it, and onDetach drops that reference. The click hands the host a callback, and when it fires
 * the reward is granted once through the app_settings preferences.
 */
package com.lanrizo.theorytest.startscreen.f;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.pcv.full.R;

public class ShareFacebookFragment extends Fragment {

    private UnlockRewards.ShareRequester listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // A host that does not implement ShareRequester fails here with a ClassCastException;
            // a non-Activity context leaves the listener null.
            listener = (UnlockRewards.ShareRequester) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_share_on_facebook, container, false);
        view.findViewById(R.id.unlock_one_topic_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.requestShare(new UnlockRewards.ShareResultCallback() {
                    @Override
                    public void onShared(Bundle extras) {
                        // The extras passed to onShared are ignored; only the callback's arrival
                        // counts as success.
                        SharedPreferences prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                        UnlockRewards.rewardFacebookShare(getActivity(), prefs, true);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
