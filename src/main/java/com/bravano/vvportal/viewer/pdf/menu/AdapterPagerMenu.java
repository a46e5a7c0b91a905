package com.bravano.vvportal.viewer.pdf.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

/**
 * The PDF menu's three pages: contents, thumbnails and bookmarks. Positions match
 * ViewerMenuFragment's PAGE_* constants.
 */
public class AdapterPagerMenu extends FragmentPagerAdapter {

    public AdapterPagerMenu(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return ViewerMenuMenuFragment.newInstance();
            case 1:
                return ViewerMenuThumbnailFragment.newInstance();
            default:
                return ViewerMenuBookmarkFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
