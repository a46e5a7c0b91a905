/*
 * Supplies the app's main tabs and picks the tab set by isLightStore: three pages (recommend,
 * bookshelf, personal) when it is set, and otherwise four, with discover inserted second. getCount
 * returns those same sizes, so getItem's null result is reached only for positions outside them.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.bookstore.BookshelfFragment;
import com.bravano.vvportal.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.fragment.bookstore.RecommendFragment;

public class AdapterPrimary extends FragmentPagerAdapter {
	private final boolean isLightStore;

	public AdapterPrimary(android.app.FragmentManager fm, boolean isLightStore) {
		super(fm);
		this.isLightStore = isLightStore;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment mFragment = null;
		// Indices shift with the flag: the bookshelf is at position 1 in the light store and
		// position 2 otherwise, so code that picks tabs by index must use the same flag.
		if (isLightStore) {
			switch (position) {
			case 0:
				mFragment = RecommendFragment.newInstance();
				break;
			case 1:
				mFragment = BookshelfFragment.newInstance();
				break;
			case 2:
				mFragment = PersonalFragment.newInstance();
				break;
			}
		} else {
			switch (position) {
			case 0:
				mFragment = RecommendFragment.newInstance();
				break;
			case 1:
				mFragment = DiscoverFragment.newInstance();
				break;
			case 2:
				mFragment = BookshelfFragment.newInstance();
				break;
			case 3:
				mFragment = PersonalFragment.newInstance();
				break;
			}
		}
		return mFragment;
	}

	@Override
	public int getCount() {
		return isLightStore ? 3 : 4;
	}

}
