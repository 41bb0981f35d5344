package com.obvirel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obvirel.R;

// Shows the product page of the charger as a link that opens it.
public class BuyFragment extends Fragment {

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public BuyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false: the fragment manager attaches the view to the container itself.
        return inflater.inflate(R.layout.fragment_buy, container, false);
    }
}
