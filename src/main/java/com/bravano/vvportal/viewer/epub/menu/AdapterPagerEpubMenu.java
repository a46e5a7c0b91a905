package com.bravano.vvportal.viewer.epub.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

/**
 * The EPUB menu's two pages: contents and bookmarks. Positions match EpubMenuFragment's PAGE_*
 * constants.
 */
public class AdapterPagerEpubMenu extends FragmentPagerAdapter {

    public AdapterPagerEpubMenu(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return ViewerEpubMenuMenuFragment.newInstance();
        }
        return ViewerEpubMenuBookmarkFragment.newInstance();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
