/*
 * Pages a series' books into a ViewPager six at a time, and each page is a
 * BookShelfSeriesItemFragment built from that page's slice of books and its position. getCount
 * derives the page count from the list size. refreshData replaces the list contents and notifies
 * the pager, and since getItemPosition returns POSITION_NONE, every page is recreated after a
 * refresh.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.bookstore.BookShelfSeriesItemFragment;

import java.util.ArrayList;

public class AdapterBookshelfSeries extends FragmentStatePagerAdapter {
	private ArrayList<Book> mBooks;

	public AdapterBookshelfSeries(FragmentManager fm, Series shelfItem) {
		super(fm);
		
		if (shelfItem == null) {
			mBooks = new ArrayList<>();
		} else {
			// The adapter keeps the series' own list rather than a copy, so clear and addAll in
			// refreshData also change the list of the series first passed in.
			mBooks = shelfItem.mBooks;
		}
	}
	
	@Override
	public Fragment getItem(int position) {
		ArrayList<Book> target = new ArrayList<>();
		int size = mBooks.size();
		// each page shows up to 6 books
		int pageStart = position * 6;
		// max caps the loop at six books, and the inner check stops early on a short last page;
		// for example, with 14 books, position 2 starts at index 12 and takes only indices 12 and
		// 13.
		int max = size < 6 ? size : 6;
		for (int i = 0;i < max;i++) {
			if (pageStart + i <= size - 1) {
				target.add(mBooks.get(pageStart + i));
			} else {
				break;
			}
		}
		return BookShelfSeriesItemFragment.newInstance(target, position);
	}

	@Override
	public int getCount() {
		int size = mBooks.size();
		if (size == 0) {
			return 0;
		} else if (size % 6 == 0) {
			return size / 6;
		} else {
			// For example, 14 books give 14 / 6 + 1 = 3 pages, and an empty list gives 0.
			return size / 6 + 1;
		}
	}
	
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
	
	public void refreshData(Series shelfItem) {
		mBooks.clear();
		// Unlike the constructor, this method reads shelfItem directly, so it must be non-null
		// here.
		if (shelfItem.mBooks != null && !shelfItem.mBooks.isEmpty()) {
			mBooks.addAll(shelfItem.mBooks);
		}
		notifyDataSetChanged();
	}
	
}
