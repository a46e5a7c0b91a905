/*
 * Pages a series' books into a ViewPager, bookCountPerPage at a time, and each page is an inflated
 * layout holding a grid RecyclerView with spanCount columns. instantiateItem slices bookList
 * through UIWorker for the page position. It then hands the slice, the sizes and margins, the
 * current series and the click listener to a BookSetPackageContentRVAdapter. refreshData sets the
 * series and the book contents together, and POSITION_NONE from getItemPosition makes the pager
 * rebuild every page afterwards.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.BookSetPackageContentRVAdapter;
import com.bravano.vvportal.worker.UIWorker;

import java.util.ArrayList;

public class AdapterPackageContent extends PagerAdapter {
	/**
	 * Stays null until refreshData runs, so any page built before then passes a null series to its
	 * RecyclerView adapter.
	 */
	private Series series;
	private final LayoutInflater layoutInflater;
	private final Activity mActivity;
	private final ArrayList<Book> bookList;
	
	private final int spanCount;
	private final int bookCountPerPage;
	
	private final float bookWidth;
	private final float bookHeight;
	private final float marginH;
	private final float marginB;
	private final float groupWidth;
	private final BookSetChannelClickListener channelClickListener;

	public AdapterPackageContent(Activity activity, int bookCountPerPage, int spanCount, float bookWidth, float bookHeight,
                                 ArrayList<Book> bookList, float marginH, float marginB, float packageGroupWidth,
                                 BookSetChannelClickListener channelClickListener) {
		this.layoutInflater = LayoutInflater.from(activity);
		this.mActivity = activity;
		this.marginH = marginH;
		this.marginB = marginB;
		this.bookWidth = bookWidth;
		this.bookHeight = bookHeight;
		this.spanCount = spanCount;
		this.bookCountPerPage = bookCountPerPage;
		this.groupWidth = packageGroupWidth;
		this.channelClickListener = channelClickListener;
		if(bookList == null) {
            this.bookList = new ArrayList<>();
        } else {
            // The caller's list is held directly, so the clear in refreshData also empties the
            // list the caller passed in.
            this.bookList = bookList;
        }
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = layoutInflater.inflate(R.layout.layout_package_content_page, container, false);

        ArrayList<Book> childList = UIWorker.getViewPagerItemListByPosition(position, bookCountPerPage, bookList);
        getAndSetViews(v, childList);

		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View v, Object object) {
		return v == object;
	}
	
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public int getCount() {
		int size = bookList.size();
		
		// bookCountPerPage must be nonzero or this division throws; for example, 10 books at 4 per
		// page give 10 / 4 + 1 = 3 pages.
		if (size % bookCountPerPage == 0) {
			return size / bookCountPerPage;
		} else {
			return size / bookCountPerPage + 1;
		}
	}
	
	private void getAndSetViews(View v, ArrayList<Book> childList) {
		RecyclerView rv = (RecyclerView) v.findViewById(R.id.rv_package_content);

		GridLayoutManager glManager = new GridLayoutManager(MyApplication.instance, spanCount);
		BookSetPackageContentRVAdapter adapter = new BookSetPackageContentRVAdapter(mActivity, childList, spanCount, bookWidth, bookHeight,
                marginH, marginB, series, channelClickListener);
		
		rv.setHasFixedSize(true);
		rv.setLayoutManager(glManager);
		rv.setAdapter(adapter);
		
		// Only the width changes, to groupWidth truncated to whole pixels; the height keeps the
		// value from the layout.
		ViewGroup.LayoutParams layoutParams = rv.getLayoutParams();
		layoutParams.width = (int) groupWidth;
		rv.setLayoutParams(layoutParams);
	}

	public void refreshData(Series series) {
		bookList.clear();
		this.series = series;
		// series must be non-null; a null or empty mBooks leaves bookList empty, so getCount
		// returns 0.
		if(series.mBooks != null && !series.mBooks.isEmpty()) {
			bookList.addAll(series.mBooks);
		}
		notifyDataSetChanged();
	}
	
}
