/*
 * Shows the book's bookmarked pages as a list inside the viewer menu. When its view is created,
 * the fragment reads the shared ViewerBookState from the hosting BookActivity and builds a
 * BookmarkAdapter from its bookmarks, page count, shidu flag and menu tables. The adapter drops
 * out-of-range pages from that same list and sorts it in place. Each row shows the menu title
 * mapped to its page, or a formatted fallback. A tap goes through BookmarkHolder to the activity
 * as onBookmarkClick(page).
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.entity.BookMenu;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ViewerMenuBookmarkFragment extends Fragment {
    private BookActivity mActivity;
    private RecyclerView rv;
    private ViewerBookState bookState;

    public static ViewerMenuBookmarkFragment newInstance() {
        return new ViewerMenuBookmarkFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity;
        // onCreateView relies on mActivity already being set here.
        mActivity = (BookActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragement_menu_bookmark, container, false);
        // This is the activity's own state object, so the adapter below filters and sorts the
        // activity's bookmark list itself.
        bookState = mActivity.bookState;
        getViews(v);
        setViews();
        return v;
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // mActivity is passed both as the context and as the click listener, so BookActivity has
        // to implement OnBookmarkClickListener.
        final BookmarkAdapter adapter = new BookmarkAdapter(mActivity, mActivity, bookState.bookmarks, bookState.pageCounts, bookState.shidu, bookState.bookMenuArray, bookState.bookMenuPageIndex);

        // setAdapter runs later from the view's message queue rather than inside onCreateView, so
        // the first rows bind once the RecyclerView is attached.
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
            }
        });
    }

    private void getViews(View v) {
        rv = v.findViewById(R.id.rv_menu_bookmark);
    }

    class BookmarkAdapter extends RecyclerView.Adapter {

        private final LayoutInflater mInflater;
        private ArrayList<Integer> bookmarks;
        private OnBookmarkClickListener listener;
        private final ArrayList<BookMenu> menuList;
        private final HashMap<Integer, Integer> bookMenuPageIndex;


        /**
         * The marks list is changed in place: with shidu false, pages above pageCounts are
         * removed; with shidu true, pages above pageCounts - 1 are removed. For pageCounts 10 and
         * marks [12, 3, 10], shidu false gives [3, 10] and shidu true gives [3]. A null list
         * becomes an empty one, so getItemCount returns 0.
         */
        public BookmarkAdapter(Context context, OnBookmarkClickListener listener, ArrayList<Integer> marks, int pageCounts, boolean shidu, ArrayList<BookMenu> mOutline, HashMap<Integer, Integer> bookMenuPageIndex) {
            mInflater = LayoutInflater.from(context);
            this.bookmarks = marks;
            this.listener = listener;
            if (bookmarks == null) {
                bookmarks = new ArrayList<>();
            } else {
                for (int i = bookmarks.size() - 1; i > -1; i--) {
                    Integer pageNo = bookmarks.get(i);
                    if (!shidu && pageNo > pageCounts || shidu && pageNo > pageCounts - 1) {
                        // pageNo is an Integer, so this calls remove(Object) and deletes the first
                        // element equal to that page, not the element at that index.
                        bookmarks.remove(pageNo);
                    }
                }
                // Ascending page order, which is the order the rows appear on screen.
                Collections.sort(bookmarks, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return lhs - rhs;
                    }
                });
            }

            this.menuList = mOutline;
            // Maps a page number to an index into menuList; onBindViewHolder calls get on it, so
            // it has to be non-null.
            this.bookMenuPageIndex = bookMenuPageIndex;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            BookmarkHolder vh = new BookmarkHolder(v);
            vh.setOnBookmarkClickListener(listener);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BookmarkHolder) {
                int page = bookmarks.get(position);
                String title = null;
                // A hit means a menu entry starts on this page, and its menuValue becomes the row
                // title; otherwise title stays null and bindModel falls back to a formatted page
                // title.
                Integer index = bookMenuPageIndex.get(page);
                if (index != null) {
                    BookMenu bookMenu = menuList.get(index);
                    title = bookMenu.menuValue;
                }
                ((BookmarkHolder) holder).bindModel(page, title);
            }
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }
    }

    /**
     * Row for one bookmark; it keeps the page it was last bound to, so a tap reports that page
     * even after the holder is reused.
     */
    class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTitle;
        private TextView tvPage;
        private int page;
        private OnBookmarkClickListener listener;

        public BookmarkHolder(View itemView) {
            super(itemView);
            getHolderViews(itemView);
            itemView.setOnClickListener(this);
        }

        private void getHolderViews(View itemView) {
            tvTitle = itemView.findViewById(R.id.tv_viewer_bookmark_title);
            tvPage = itemView.findViewById(R.id.tv_viewer_bookmark_page);
        }

        public void bindModel(int page, String bookMenu) {
            this.page = page;
            Resources res = MyApplication.instance.getResources();
            // A null or empty title uses the bookmark_title_1 format filled with the page number;
            // tvPage always shows the bookmark_title_2 format with the page.
            if (!TextUtils.isEmpty(bookMenu)) {
                tvTitle.setText(bookMenu);
            } else {
                tvTitle.setText(String.format(res.getString(R.string.bookmark_title_1), page));
            }
            tvPage.setText(String.format(res.getString(R.string.bookmark_title_2), page));
        }

        public void setOnBookmarkClickListener(OnBookmarkClickListener l) {
            this.listener = l;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onBookmarkClick(page);
            }
        }
    }

    /**
     * Implemented by BookActivity, which receives the page number of the tapped bookmark.
     */
    public interface OnBookmarkClickListener {
        void onBookmarkClick(int page);
    }

}
