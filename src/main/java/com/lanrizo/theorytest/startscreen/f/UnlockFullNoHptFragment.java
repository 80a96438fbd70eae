/*
 * Offer page for the full purchase alone. newInstance stores the price under full_theory_price,
 * onCreateView turns a non-empty price into a limited-time line, and the buy button reports
 * onUnlockFullVersionClicked to the host. The host activity must implement
 * UnlockRewards.UnlockListener, since onAttach casts it; onDetach clears the reference so the page
 * keeps no hold on a destroyed activity.
 */
package com.lanrizo.theorytest.startscreen.f;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.pcv.full.R;

public class UnlockFullNoHptFragment extends Fragment {
    private UnlockRewards.UnlockListener listener;

    /**
     * Keeping the price in the arguments bundle lets it survive fragment recreation, where a
     * constructor argument would be lost.
     */
    public static UnlockFullNoHptFragment newInstance(String fullTheoryPrice) {
        Bundle args = new Bundle();
        args.putString("full_theory_price", fullTheoryPrice);

        final UnlockFullNoHptFragment fragment = new UnlockFullNoHptFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            listener = (UnlockRewards.UnlockListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_unlock_full_no_hpt, container, false);

        TextView bulletPointTextView = view.findViewById(R.id.third_bullet_point_textview);

        // Price.
        String price = getArguments().getString("full_theory_price");
        // TextUtils.isEmpty treats null and "" alike, so a missing price leaves the price view as
        // the layout sets it; a price of 4.99 gives "Just 4.99 for a limited time".
        if (!TextUtils.isEmpty(price)) {
            TextView priceTextView = view.findViewById(R.id.price_textview);
            String limitedTimeText = "Just " + price + " for a limited time";
            priceTextView.setVisibility(View.VISIBLE);
            priceTextView.setText(limitedTimeText);
        }

        view.findViewById(R.id.get_it_now_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This page calls onUnlockFullVersionClicked, while the combined offer calls onUnlockRequested, so
                // the host can tell the two purchases apart.
                listener.onUnlockFullVersionClicked();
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
