/*
 * Shows the book's pages in the viewer menu as a two-column grid of page pairs, where each grid
 * item is one spread. The fragment reads the page count, cover flag, bookmarks and image path from
 * the host activity's book state, and ThumbnailAdapter turns each position into a left and right
 * page number. Each ThumbnailHolder fills its two slots from the shared memory cache, or on a miss
 * queues a ViewerThumbnailTask on the fragment's thread pool and later posts the result to the
 * main thread through mHandler. Taps on a thumbnail reach the host activity, which is the click
 * listener.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.constants.ViewerBookConstants;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewerMenuThumbnailFragment extends Fragment {
    /**
     * Host activity, set in onAttach; it supplies the book state and also serves as the thumbnail
     * click listener.
     */
    private BookActivity mActivity;
    private RecyclerView rv;
    /**
     * Created in onCreate and shut down in onDestroy; it runs the decode tasks, reusing idle
     * threads and starting new ones when none are free.
     */
    private ExecutorService executorService;
    /**
     * Created in onCreate on the main thread, so runnables posted to it from worker threads run on
     * the main thread.
     */
    private Handler mHandler;
    private ViewerBookState bookState;
    public static ViewerMenuThumbnailFragment newInstance() {
        return new ViewerMenuThumbnailFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a BookActivity.
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Dropping pending posts keeps decoded bitmaps from being set on views after the fragment
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        executorService.shutdown();
        // shutdownNow interrupts running tasks, and ViewerThumbnailTask skips its callback once
        // interrupted.
        executorService.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executorService = Executors.newCachedThreadPool();
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragement_menu_thumbnail, container, false);

        // Read here because onAttach has set mActivity by now, and setViews needs bookState to
        // build the adapter.
        bookState = mActivity.bookState;
        getViews(v);
        setViews();
        return v;
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Two spans per row, so each grid row holds two adapter items, and each item shows a page
        // pair.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 2);
        rv.setLayoutManager(gridLayoutManager);
        // mActivity is passed twice, as the Context for inflating items and as the
        // OnThumbnailClickListener, so BookActivity must implement that interface.
        ThumbnailAdapter adapter = new ThumbnailAdapter(mActivity, bookState.pageCounts, bookState.haveCover, bookState.bookmarks, mActivity);
        rv.addOnScrollListener(new ThumbScrollListener());
        // The adapter is attached in a posted runnable, so binding and the first decode tasks
        // start only after the current main-thread work has finished.
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
            }
        });
    }

    private void getViews(View v) {
        rv = v.findViewById(R.id.rv_menu_thumbnail);
    }

    class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {
        private final LayoutInflater mInflater;
        private final int pageCount;
        private final boolean hasCover;
        /**
         * A null list is replaced with an empty one, so the contains() checks in onBindViewHolder
         * never see null.
         */
        private ArrayList<Integer> bookmarks;
        private OnThumbnailClickListener listener;

        public ThumbnailAdapter(Context context, int pageCount, boolean hasCover, ArrayList<Integer> marks, OnThumbnailClickListener listener) {
            this.mInflater = LayoutInflater.from(context);
            this.bookmarks = marks;
            this.pageCount = pageCount;
            this.hasCover = hasCover;
            this.listener = listener;

            if (bookmarks == null)
                bookmarks = new ArrayList<>();
        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.viewer_item_menu_thumbnail, parent, false);
            ThumbnailHolder vh = new ThumbnailHolder(v);
            vh.setOnThumbnailClickListener(listener);
            return vh;
        }

        @Override
        public void onBindViewHolder(ThumbnailHolder holder, int position) {
            // With a cover the first row shows page 1 alone on the right side
            int leftPageNo;
            // With a cover, position 0 gives pages 0 and 1 (0 marks an empty left slot) and
            // position 2 gives 4 and 5. Without a cover, position 0 gives 1 and 2 and position 2
            // gives 5 and 6.
            if (hasCover)
                leftPageNo = position * 2;
            else
                leftPageNo = (position + 1) * 2 - 1;
            int rightPageNo = leftPageNo + 1;
            boolean leftMarked = false, rightMarked = false;
            // Out-of-range numbers are looked up too; bindModel hides those slots anyway.
            if (bookmarks.contains(leftPageNo))
                leftMarked = true;
            if (bookmarks.contains(rightPageNo))
                rightMarked = true;
            holder.bindModel(pageCount, leftPageNo, rightPageNo, leftMarked, rightMarked);
        }

        @Override
        public int getItemCount() {
            return calculateCount();
        }

        /**
         * Rounds the slot count up to whole rows, counting the empty slot before page 1 when there
         * is a cover. For example, 5 pages with a cover make 6 slots and 3 rows, while 5 pages
         * without a cover also make 3 rows, with an empty last right slot.
         */
        private int calculateCount() {
            int count = pageCount;
            if (hasCover)
                count++;
            return (count % 2 == 0) ? count / 2 : count / 2 + 1;
        }
    }

    /**
     * Recycled holders can be rebound to other pages while tasks for their old pages are still
     * running, which is why results are checked against the view tag.
     */
    class ThumbnailHolder extends RecyclerView.ViewHolder implements ViewerThumbnailTask.CallBack, View.OnClickListener {
        private ImageView ivLeft, ivRight;
        private View rightMark, leftMark;
        private TextView tvLeft, tvRight;
        private int leftPageNo, rightPageNo;
        private int pageCount;
        private OnThumbnailClickListener listener;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            getHolderViews(itemView);
            Resources res = MyApplication.instance.getResources();
            // Size requested from the decoder for every thumbnail in this holder.
            ivWidth = (int) res.getDimension(R.dimen.viewer_thumbnail_width);
            ivHeight = (int) res.getDimension(R.dimen.viewer_thumbnail_height);
            ivLeft.setOnClickListener(this);
            ivRight.setOnClickListener(this);
        }

        private void getHolderViews(View itemView) {
            ivLeft = itemView.findViewById(R.id.iv_viewer_thumbnail_left);
            ivRight = itemView.findViewById(R.id.iv_viewer_thumbnail_right);
            leftMark = itemView.findViewById(R.id.iv_viewer_thumbnail_bookmark_left);
            rightMark = itemView.findViewById(R.id.iv_viewer_thumbnail_bookmark_right);
            tvLeft = itemView.findViewById(R.id.tv_viewer_thumbnail_left);
            tvRight = itemView.findViewById(R.id.tv_viewer_thumbnail_right);
        }

        public void bindModel(int pageCount, int leftPageNo, int rightPageNo, boolean leftMarked, boolean rightMarked) {
            this.leftPageNo = leftPageNo;
            this.rightPageNo = rightPageNo;
            this.pageCount = pageCount;

            // Marks are reset first because a recycled holder may still show marks from the pages
            // it held before.
            leftMark.setVisibility(View.INVISIBLE);
            rightMark.setVisibility(View.INVISIBLE);
            // Only the first row of the cover layout has a left page below 1.
            if (leftPageNo < 1) {
                tvLeft.setVisibility(View.GONE);
                ivLeft.setImageBitmap(null);
            } else {
                if (leftMarked)
                    leftMark.setVisibility(View.VISIBLE);

                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setText(String.valueOf(leftPageNo));
                // The placeholder shows until the real thumbnail comes from the cache or from the
                // task.
                setDefBitmap(ivLeft);
                setPageBitmap(ivLeft, leftPageNo);
            }

            // True on the last row when the pages do not fill it, for example page 6 in a 5-page
            // book without a cover.
            if (rightPageNo > pageCount) {
                tvRight.setVisibility(View.GONE);
                ivRight.setImageBitmap(null);
            } else {
                if (rightMarked)
                    rightMark.setVisibility(View.VISIBLE);

                tvRight.setVisibility(View.VISIBLE);
                tvRight.setText(String.valueOf(rightPageNo));
                setDefBitmap(ivRight);
                setPageBitmap(ivRight, rightPageNo);
            }
        }

        private final int ivWidth, ivHeight;

        private void setPageBitmap(ImageView iv, int pageNo) {
            // Storing the key as the view's tag lets onGetImageBitmap tell whether the view still
            // wants this page when the decode ends.
            final String imageCacheKey = ViewerBookConstants.getThumbnailImageCacheKey(bookState.bookId, pageNo);
            iv.setTag(imageCacheKey);
            Bitmap bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(imageCacheKey);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                // bookState.imgPath is a format string that is filled with the page number to
                // build the file path.
                ViewerThumbnailTask task = new ViewerThumbnailTask(this, String.format(bookState.imgPath, pageNo), pageNo, iv, ivWidth, ivHeight, "JPG_KEY_PLACEHOLDER", imageCacheKey);
                // On a cache miss the page is decoded off the main thread; the task adds the
                // result to the cache and calls back into this holder.
                executorService.execute(task);
            }
        }

        private void setDefBitmap(ImageView iv) {
            // The default image is loaded once and kept in the memory cache; if FileUtil returns
            // null nothing is cached, the view gets a null image and the next bind tries again.
            Bitmap defBitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache("default_thumbnail_image_key");
            if (defBitmap == null) {
                defBitmap = FileUtil.getBookThumbnailPageDef();
                if (defBitmap != null)
                    MyApplication.instance.mMemoryCache.addToLruCache("default_thumbnail_image_key", defBitmap);
            }

            iv.setImageBitmap(defBitmap);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        /**
         * Runs on the task's worker thread. A result is shown only when the bitmap is non-null and
         * the view's tag still equals the task's key; otherwise the view has moved to another page
         * and the result is dropped.
         */
        @Override
        public void onGetImageBitmap(final String cacheKey, final Bitmap bitmap, final ImageView iv) {
            final String key = (String) iv.getTag();
            if (bitmap != null && !TextUtils.isEmpty(key) && cacheKey.equals(key))
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        iv.setImageBitmap(bitmap);
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                });
        }

        /**
         * Empty slots send nothing: page 0 before the cover, or a right page past pageCount.
         */
        @Override
        public void onClick(View v) {
            int page;
            switch (v.getId()) {
                case R.id.iv_viewer_thumbnail_left:
                    page = leftPageNo;
                    break;
                case R.id.iv_viewer_thumbnail_right:
                    page = rightPageNo;
                    break;
                default:
                    page = 1;
                    break;
            }
            if (page <= pageCount) {
                if (page == 0)
                    return;

                if (listener != null)
                    listener.onThumbnailClick(page);
            }
        }

        /**
         * Called from onCreateViewHolder with the adapter's listener.
         */
        public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
            this.listener = listener;
        }
    }

    class ThumbScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * Receives the page number, starting at 1, of the tapped thumbnail.
     */
    public interface OnThumbnailClickListener {
        void onThumbnailClick(int pageNo);
    }
}
