/*
 * Serves a fixed list of fragments to a pager, one page per list entry, with getCount and getItem
 * both reading that same list.
 */
package com.velsalor.graphics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the given fragments in list order.
 */
public class Adapter_Pager extends FragmentPagerAdapter {

	private final List<Fragment> fragments;

	public Adapter_Pager(FragmentManager fm, List<Fragment> fragments)
	{
		super(fm);
		// The list is kept by reference, not copied.
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position)
	{
		// A position outside 0..size-1 makes get throw.
		return fragments.get(position);
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}
}
