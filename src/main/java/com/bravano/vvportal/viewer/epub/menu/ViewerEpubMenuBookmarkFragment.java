/*
 * Lists the book's bookmarks for the side menu and hands a tapped one back to the EpubActivity.
 * The fragment takes the activity's ViewerEpubState when its view is built. The adapter drops
 * bookmarks beyond the book's section count and sorts the rest oldest first, working on the
 * activity's own list object rather than a copy. Each row shows how long ago the bookmark was
 * added and its text. A tap passes the section and a fraction of that section to the listener,
 * which is the activity itself.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ViewerEpubMenuBookmarkFragment extends Fragment {

    private RecyclerView rv;
    private EpubActivity mActivity;

    /**
     * Must be set before the adapter is built, because the adapter's constructor reads
     * totalSection from it.
     */
    private ViewerEpubState epubState;

    public static ViewerEpubMenuBookmarkFragment newInstance() {
        return new ViewerEpubMenuBookmarkFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (EpubActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragement_menu_bookmark, container, false);

        epubState = mActivity.epubState;

        getViews(v);
        setViews();
        return v;
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));

        // The activity is passed twice: as the Context for inflation and as the click listener, so
        // it must implement OnEpubBookmarkClickListener.
        EpubBookmarkAdapter adapter = new EpubBookmarkAdapter(mActivity, mActivity, epubState.epubBookmarks);

        // The adapter is attached in a posted runnable after onCreateView returns, so the list
        // fills on a later main-thread pass.
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
            }
        });
    }

    private void getViews(View v) {
        rv = (RecyclerView) v.findViewById(R.id.rv_menu_bookmark);
    }

    public interface OnEpubBookmarkClickListener {
        /**
         * percent is a fraction of the section, for example 0.25 for a stored value of 25000.
         */
        void onEpubBookmarkClick(int sectionNo, float percent);
    }

    /**
     * Filtering and sorting happen once, in the constructor; later changes to the list are not
     * reapplied.
     */
    class EpubBookmarkAdapter extends RecyclerView.Adapter {

        private final LayoutInflater mInflater;
        private ArrayList<EpubBookmarkData> bookmarks;
        private OnEpubBookmarkClickListener listener;

        public EpubBookmarkAdapter(Context context, OnEpubBookmarkClickListener listener, ArrayList<EpubBookmarkData> bookmarks) {
            mInflater = LayoutInflater.from(context);
            // Kept by reference, so the removals and sort below change epubState.epubBookmarks
            // itself.
            this.bookmarks = bookmarks;
            this.listener = listener;

            // 剔除大于总sections数的书签
            if (this.bookmarks == null) {
                // A null list becomes empty, so getItemCount returns 0 instead of failing.
                this.bookmarks = new ArrayList<>();
            } else {
                // Walking from the end keeps the remaining indexes valid after a removal. With
                // totalSection 10, a bookmark in section 12 is dropped and one in section 10 is
                // kept.
                for (int i = this.bookmarks.size() - 1; i > -1; i--) {
                    EpubBookmarkData bookmarkData = this.bookmarks.get(i);
                    if (bookmarkData.sectionNo > epubState.totalSection) {
                        this.bookmarks.remove(bookmarkData);
                    }

                }

                // 按时间从小到大排序
                Collections.sort(this.bookmarks, new Comparator<EpubBookmarkData>() {
                    @Override
                    public int compare(EpubBookmarkData lhs, EpubBookmarkData rhs) {
                        return lhs.addTime - rhs.addTime;
                    }
                });

            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.viewer_item_epub_menu_bookmark, parent, false);
            EpubBookmarkHolder vh = new EpubBookmarkHolder(v);
            // Every holder gets the same listener, the activity.
            vh.setOnEpubBookmarkClickListener(listener);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof EpubBookmarkHolder) {
                EpubBookmarkData bookmarkData = bookmarks.get(position);
                ((EpubBookmarkHolder) holder).bindModel(bookmarkData);
            }
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }
    }

    class EpubBookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTime;
        private TextView tvPage;
        private TextView tvText;

        private int sectionNo;

        /**
         * The fraction of the section the listener takes; EpubBookmarkData.percent keeps it
         * scaled by 100000.
         */
        private float percent;

        private OnEpubBookmarkClickListener listener;

        public EpubBookmarkHolder(View itemView) {
            super(itemView);
            getHolderViews(itemView);
            itemView.setOnClickListener(this);
        }

        private void getHolderViews(View itemView) {
            tvTime = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_time);
            tvPage = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_page);
            tvText = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_text);
        }

        public void bindModel(EpubBookmarkData bookmarkData) {
            // A null model leaves the holder's text and click values from whatever it showed
            // before.
            if (bookmarkData != null) {
                sectionNo = bookmarkData.sectionNo;
                // Example: a stored 25000 gives 0.25.
                percent = bookmarkData.percent / 100000.0F;

                Resources res = MyApplication.instance.getResources();

                long currentTimeMillis = System.currentTimeMillis();
                // Age in seconds, comparing the current time in seconds with addTime; a future
                // addTime gives a negative value and falls in the first bucket.
                long secondMinus = currentTimeMillis / 1000 - bookmarkData.addTime;

                // Buckets are: under a minute, whole minutes under an hour, whole hours under a
                // day, and otherwise the calendar date. For example, 150 s shows 2 minutes and
                // 7300 s shows 2 hours.
                if (secondMinus < 60) {
                    tvTime.setText(res.getString(R.string.epub_bookmark_time_1));
                } else if (secondMinus < 3600) {
                    tvTime.setText(String.format(res.getString(R.string.epub_bookmark_time_2), (int) (secondMinus / 60)));
                } else if (secondMinus < 86400) {
                    tvTime.setText(String.format(res.getString(R.string.epub_bookmark_time_3), (int) (secondMinus / 3600)));
                } else {
                    // This getString belongs to the enclosing fragment, while res above comes from
                    // the application.
                    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format_str_2));
                    // addTime is in seconds
                    tvTime.setText(sdf.format(new Date(bookmarkData.addTime * 1000L)));
                }
                tvText.setText(bookmarkData.text);
            }
        }

        public void setOnEpubBookmarkClickListener(OnEpubBookmarkClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps do nothing.
            if (listener != null)
                listener.onEpubBookmarkClick(sectionNo, percent);
        }
    }
}
