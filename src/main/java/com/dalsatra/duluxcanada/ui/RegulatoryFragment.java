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
    public void W() {
        super.W();
        // Set the action bar title
        ActionBar actionBar = ((AppCompatActivity) activity).p();
        // The title is left unchanged when no action bar is returned.
        if (actionBar != null) {
            actionBar.a(a(R.string.title_regulatory_information));
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
            activity = f();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_regulatory, container, false);
    }
}
