/*
 * Serves as a base dialog fragment for paged viewer menus. A subclass assigns pager and then calls
 * setPager, which configures paging, installs a VVPPagerScroller in place of the ViewPager's own
 * scroller, and only then sets the adapter and the starting page.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.DialogFragment;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewpager.VVPPagerScroller;

import java.lang.reflect.Field;

public class ViewerMenuBaseFragment extends DialogFragment {
    protected ViewPager pager;
    protected VVPPagerScroller mScroller;

    protected void setPager(FragmentPagerAdapter adapter, int currentPage) {
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin((int) (getResources().getDimension(R.dimen.viewer_menu_pager_margin)));
        // Installed before the adapter and current page are set, so page changes from then on go
        // through the new scroller.
        initViewPagerScroll();
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPage);
    }

    protected void initViewPagerScroll() {
        try {
            // Swap in a custom scroller to control the page scroll duration
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            mScroller = new VVPPagerScroller(pager.getContext());
            // If the field lookup fails, mScroller is never assigned here; if only this set fails,
            // mScroller exists but the ViewPager keeps its own scroller. Either way the exception
            // is printed and paging continues.
            mScrollerField.set(pager, mScroller);
            mScroller.mScrollDuration = 400;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
