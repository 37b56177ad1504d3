package com.dalsatra.duluxcanada.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.duluxcanada.R;

/**
 * The fragment containing regulatory information. Populates the view and sets the action bar title.
 */
public class RegulatoryFragment extends Fragment {
    /**
     * The host activity.
     */
    private FragmentActivity activity;

    @Override
    public void onResume() {
        super.onResume();
        // Set the action bar title
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // The title is left unchanged when no action bar is returned.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_regulatory_information));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_regulatory, container, false);
    }
}
