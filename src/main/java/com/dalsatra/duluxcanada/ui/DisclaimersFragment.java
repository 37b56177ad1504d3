/*
 * Displays the static disclaimers layout and, each time it resumes, sets the host's action bar
 * title to the disclaimers title.
 */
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

public class DisclaimersFragment extends Fragment {
	private FragmentActivity activity;

	@Override
	public void onResume() {
		super.onResume();

		// Assumes the host is an AppCompatActivity; the title is skipped when no support action
		// bar exists.
		ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();

		if (ab != null) {
			ab.setTitle(getString(R.string.title_disclaimers));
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
		return inflater.inflate(R.layout.fragment_disclaimers, container, false);
	}
}
