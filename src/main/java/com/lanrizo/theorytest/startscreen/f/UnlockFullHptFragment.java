/*
 * Offer page for the combined purchase. newInstance stores the formatted price as the
 * combined_price argument, onCreateView reads it back to show a limited-time price line, and the
 * buy button calls the host's UnlockListener.onUnlockRequested with the activity. The host
 * activity must implement UnlockListener, as onAttach casts it, and onDetach drops the reference.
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

public class UnlockFullHptFragment extends Fragment {

    private UnlockRewards.UnlockListener listener;

    /**
     * The price travels in the arguments bundle so it is still there when the system recreates the
     * fragment from its saved state.
     */
    public static UnlockFullHptFragment newInstance(String fullWithHptPrice) {
        Bundle args = new Bundle();
        args.putString("combined_price", fullWithHptPrice);

        final UnlockFullHptFragment fragment = new UnlockFullHptFragment();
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
        View view = inflater.inflate(R.layout.fragment_bottom_unlock_full_with_hpt, container, false);

        TextView bulletPointTextView = view.findViewById(R.id.fifth_bullet_point_textview);

        // Price.
        String formattedFullWithHptPrice = getArguments().getString("combined_price");
        // A null or empty price leaves the price view as the layout defines it; for a price such
        // as 4.99 the text reads "Just 4.99 for a limited time".
        if (!TextUtils.isEmpty(formattedFullWithHptPrice)) {
            TextView priceTextView = view.findViewById(R.id.price_textview);
            String limitedTimeText = "Just " + formattedFullWithHptPrice + " for a limited time";
            priceTextView.setVisibility(View.VISIBLE);
            priceTextView.setText(limitedTimeText);
        }

        view.findViewById(R.id.get_it_now_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnlockRequested(getActivity());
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
