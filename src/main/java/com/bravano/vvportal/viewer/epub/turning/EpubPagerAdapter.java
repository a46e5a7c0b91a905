/*
 * Supplies an EpubPageFragment for each ViewPager position; the page count is whatever
 * setPositionCount last stored, 0 until it is first called, and notifyDataSetChanged is not called
 * here when it changes.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

public class EpubPagerAdapter extends FragmentStatePagerAdapter {
    private int positionCount;

    public void setPositionCount(int posCount) {
        this.positionCount = posCount;
    }

    public EpubPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        EpubPageFragment pageFragment = EpubPageFragment.newInstance(position);
        return pageFragment;
    }

    @Override
    public int getCount() {
        return positionCount;
    }


}
