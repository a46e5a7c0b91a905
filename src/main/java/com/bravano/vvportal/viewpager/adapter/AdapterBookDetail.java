/*
 * Pages a book list into BookDetailPagerFragment instances of divide books each: five on a pad and
 * three otherwise. getCount and getItem share the same division, and instantiateItem attaches the
 * detail-open listener to every fragment it returns.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.bookstore.BookDetailPagerFragment;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.uidimension.DimensionTool;

import java.util.ArrayList;

public class AdapterBookDetail extends FragmentStatePagerAdapter {
    private final int divide;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;
    private ArrayList<Book> books;

    public AdapterBookDetail(FragmentManager fm, ArrayList<Book> list, OnOpenBookDetailListener listener) {
        super(fm);
        if (list != null) {
            books = list;
        } else {
            books = new ArrayList<>();
        }
        divide = DimensionTool.isPad() ? 5 : 3;
        this.mOnOpenBookDetailListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        int count = getCount();
        ArrayList<Book> mBooks = new ArrayList<>();

        // With one page the whole list is passed as is. Otherwise each page takes divide books and
        // the last page takes the remainder; e.g. with 7 books and divide 3, page 2 has begin 6
        // and end 7, so only index 6.
        if (count == 1) {
            mBooks = books;
        } else {
            int begin;
            int end;
            if (position == count - 1) {
                begin = position * divide;
                end = books.size();
            } else {
                begin = position * divide;
                end = begin + divide;
            }
            for (int i = begin ; i < end ; i++) {
                mBooks.add(books.get(i));
            }
        }

        return BookDetailPagerFragment.newInstance(mBooks);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment it already holds, such as one restored from saved
        // state, without calling getItem, so the listener is set here rather than in getItem.
        Object o = super.instantiateItem(container, position);
        ((BookDetailPagerFragment) o).setOnOpenBookDetailListener(mOnOpenBookDetailListener);
        return o;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (!books.isEmpty()) {
            int size = books.size();
            if (size % divide == 0) {
                count = size / divide;
            } else {
                count = (size / divide) + 1;
            }
        }
        return count;
    }
}
