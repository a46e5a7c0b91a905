package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Banner pager that advances one page at a time on its own (gallery) while started. It only moves
 * when there are at least two series, and it pauses while the user drags.
 */
public class BigBannerViewPager extends ViewPager {

    // 自动翻页间隔
    private static final long GALLERY_INTERVAL = 4000L;

    private BigBannerViewPagerAdapter myAdapter;
    private boolean galleryStarted;

    private final Runnable galleryRunnable = new Runnable() {
        @Override
        public void run() {
            // With fewer than two series it only reschedules, so advancing starts by itself once
            // more arrive.
            if (myAdapter != null && myAdapter.getRealCount() > 1) {
                // Next raw position; the adapter maps raw positions to series.
                setCurrentItem(getCurrentItem() + 1, true);
            }
            scheduleGallery();
        }
    };

    /**
     * Passes page changes on with the raw pager position and pauses the gallery during a drag.
     */
    public abstract static class PageChangeListener implements ViewPager.OnPageChangeListener {
        private final BigBannerViewPager mPager;

        public PageChangeListener(BigBannerViewPager mPager) {
            this.mPager = mPager;
        }

        public abstract void onBigBannerPageSelected(int position);

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            onBigBannerPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == SCROLL_STATE_DRAGGING) {
                // A drag cancels the pending advance so the page does not move under the finger.
                mPager.removeCallbacks(mPager.galleryRunnable);
            } else if (state == SCROLL_STATE_IDLE) {
                // Idle restarts a full interval from the end of the scroll, if the gallery is
                // started.
                mPager.scheduleGallery();
            }
        }
    }

    public BigBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyViewPagerAdapter(BigBannerViewPagerAdapter adapter) {
        myAdapter = adapter;
    }

    public void startGallery() {
        galleryStarted = true;
        scheduleGallery();
    }

    public void stopGallery() {
        galleryStarted = false;
        removeCallbacks(galleryRunnable);
    }

    private void scheduleGallery() {
        // Clearing first keeps at most one advance pending, however often this is called.
        removeCallbacks(galleryRunnable);
        if (galleryStarted) {
            postDelayed(galleryRunnable, GALLERY_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // galleryStarted is kept, but nothing is posted again until startGallery or an idle scroll
        // state.
        removeCallbacks(galleryRunnable);
        super.onDetachedFromWindow();
    }
}
