/*
 * Supplies the two Discover tabs: position 0 is a category fragment and any other position is a
 * popular fragment, with getCount fixing the total at two. Each fragment getItem creates is also
 * stored in a public field so other code can reach it. instantiateItem attaches the click
 * listeners to whatever fragment the base class hands back.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.fragment.bookstore.DiscoverFragmentCategory;
import com.bravano.vvportal.fragment.bookstore.DiscoverFragmentPop;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;

public class AdapterDiscover extends FragmentPagerAdapter {
	public DiscoverFragmentCategory cateFrag;
	public DiscoverFragmentPop popFrag;
	private OnOpenMoreListener mOnOpenMoreListener;
	private final OnBookItemClickListener mOnBookItemClickListener;
	
	public AdapterDiscover(android.app.FragmentManager fm, OnBookItemClickListener clickListener, OnOpenMoreListener mOnOpenMoreListener) {
		super(fm);
		mOnBookItemClickListener = clickListener;
		this.mOnOpenMoreListener = mOnOpenMoreListener;
	}

	@Override
	public Fragment getItem(int position) {
		VVPBaseFragment mFragment;
		switch (position) {
		case 0:
			cateFrag = DiscoverFragmentCategory.newInstance();
			mFragment = cateFrag;
			break;
		// Under getCount, position 1 is the only other index the pager asks for.
		default:
			popFrag = DiscoverFragmentPop.newInstance();
			mFragment = popFrag;
			break;
		}
		return mFragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class may return a fragment the FragmentManager already holds without calling
		// getItem, so setting the listeners here reaches both new and reused fragments.
		Object o = super.instantiateItem(container, position);
		
		if (o instanceof DiscoverFragmentPop) {
			((DiscoverFragmentPop) o).setClickListener(mOnBookItemClickListener, mOnOpenMoreListener);
		} else if (o instanceof DiscoverFragmentCategory) {
			((DiscoverFragmentCategory) o).setOnOpenMoreListener(mOnOpenMoreListener);
		}
		return o;
	}
	
	@Override
	public int getCount() {
		return 2;
	}

	
}
