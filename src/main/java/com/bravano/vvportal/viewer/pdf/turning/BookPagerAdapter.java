/*
 * Supplies a new BookPageFragment for each pager position. The page count is whatever
 * setPositionCount last stored, and 0 before the first call.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

public class BookPagerAdapter extends FragmentStatePagerAdapter {
    private int positionCount;

    /**
     * ViewPager expects notifyDataSetChanged after the count changes. Without it, a different
     * getCount result raises an error.
     */
    public void setPositionCount(int posCount) {
        this.positionCount = posCount;
    }

    public BookPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BookPageFragment pageFragment = BookPageFragment.newInstance(position);

        return pageFragment;
    }

    @Override
    public int getCount() {
        return positionCount;
    }
}
