/*
 * Remembers a RecyclerView scroll position across state saves, so subclasses can scroll back once
 * after fresh data arrives.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;

public class RVBaseFragment extends VVPBaseFragment {
    protected int rvLastPosition;
    protected boolean resetRVLastPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
            resetRVLastPosition = savedInstanceState.getBoolean("bundle_key_reset_rv_position", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", rvLastPosition);
        // This is always stored as true, so after any restore the next data delivery scrolls back
        // to the saved position.
        outState.putBoolean("bundle_key_reset_rv_position", true);
    }
}
