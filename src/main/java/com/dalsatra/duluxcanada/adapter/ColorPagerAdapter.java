/*
 * Holds the pages in the order addFragment was called, so a page's index is its insertion position
 * and getCount grows with each add.
 */
package com.dalsatra.duluxcanada.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalsatra.duluxcanada.ui.PalettePageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a list of PalettePageFragment pages filled through addFragment. Page titles come from
 * each page's paletteTitle field.
 */
public class ColorPagerAdapter extends FragmentPagerAdapter {

    private List<PalettePageFragment> fragments = new ArrayList<>();

    public ColorPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments.clear();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A null entry added through addFragment is replaced by a new empty PalettePageFragment
        // here; an index outside the list throws from List.get.
        if (fragments.get(position) != null) {
            return fragments.get(position);
        }
        return new PalettePageFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).paletteTitle;
    }

    /**
     * Pages must be added before the pager asks for its count.
     */
    public void addFragment(PalettePageFragment fragment) {
        fragments.add(fragment);
    }
}
