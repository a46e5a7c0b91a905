/*
 * A two-page pager. Position 0 shows track info and every other position shows lyrics. The page
 * count can be switched between one and two while the pager is running.
 */
package com.bravano.vvportal.viewer.audio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

public class AdapterContentAudio extends FragmentStatePagerAdapter {

    private int count = 2;

    public AdapterContentAudio(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return (position == 0) ? AudioInfoFragment.newInstance() : AudioLrcFragment.newInstance();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild its pages on every
        // notifyDataSetChanged, so a changed count actually takes effect.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Only changes the count; the pager notices it after the adapter's notifyDataSetChanged is
     * called.
     */
    public void setCountOne() {
        this.count = 1;
    }

    public void setCountTwo() {
        this.count = 2;
    }
}
