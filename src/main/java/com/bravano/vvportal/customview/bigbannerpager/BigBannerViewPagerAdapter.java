/*
 * Feeds a ViewPager one banner page per Series, repeated across a fixed 1000-page range so paging
 * appears endless with two or more series. A page's cover is taken from the memory cache, then
 * from the disk cache on a background task, then from Volley. Each layer that finds the image
 * writes it back to the faster caches. In landscape for app type 2, BlurBitmapTask builds a
 * blurred copy. Its result returns through onBlurFinish and is matched by real position through
 * two SparseArrays, which destroyItem and releaseData prune.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.task.BlurBitmapTask;

import java.util.ArrayList;

public class BigBannerViewPagerAdapter extends PagerAdapter implements View.OnClickListener, BlurBitmapTask.BlurBitmapTaskCallback {
    /**
     * getCount returns this for two or more series, and getRealPosition folds it back onto the
     * real list.
     */
    public static final int FAKE_SIZE = 1000;
    /**
     * Series count used by getRealPosition. It is 0 at construction and changes only when
     * refreshData gets a non-empty list.
     */
    public int REAL_SIZE;
    /**
     * 0 when there are no series and 500 otherwise, the middle of the 1000-page range.
     */
    public int HALF_SIZE;

    private BookSetChannelClickListener channelClickListener;

    /**
     * Pending blur tasks keyed by real position, so destroyItem can cancel the task for a page
     * leaving the pager.
     */
    private final SparseArray<BlurBitmapTask> blurTaskArray;
    /**
     * Blur view keyed by real position, which onBlurFinish uses to find where a finished blur
     * belongs.
     */
    private final SparseArray<ImageView> blurIvArray;

    private String channelIdentifier;

    /**
     * Cover names parallel to seriesList. instantiateItem reads the same index from both, so this
     * list must be at least as long.
     */
    private final ArrayList<String> channelCoverList = new ArrayList<>();

    private ArrayList<Series> seriesList = new ArrayList<>();

    private final LayoutInflater layoutInflater;

    private final Handler mHandler;

    public BigBannerViewPagerAdapter(Context context, BookSetChannelClickListener channelClickListener) {
        layoutInflater = LayoutInflater.from(context);

        this.channelClickListener = channelClickListener;

        REAL_SIZE = seriesList.size();

        mHandler = new Handler();

        blurTaskArray = new SparseArray<>();
        blurIvArray = new SparseArray<>();

        setHalfSize();

    }

    /**
     * Clearing blurIvArray makes any blur that finishes later find no view, so onBlurFinish then
     * does nothing.
     */
    public void releaseData() {
        mHandler.removeCallbacksAndMessages(null);
        blurTaskArray.clear();
        blurIvArray.clear();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Example: with 3 series, pager position 500 gives 500 % 3 = 2.
        int realPosition = getRealPosition(position);

        Series series = seriesList.get(realPosition);
        String channelCover = channelCoverList.get(realPosition);

        View view = layoutInflater.inflate(R.layout.fragment_big_banner, container, false);

        getAndSetViews(view, series, channelCover, realPosition);

        // The page view itself is the key object, matched by identity in isViewFromObject.
        container.addView(view);

        return view;
    }

    private void getAndSetViews(View view, Series series, String channelCover, int realPosition) {
        ImageView iv = (ImageView) view.findViewById(R.id.iv_big_banner);
        View mask = view.findViewById(R.id.mask_big_banner);
        ImageView ivBlur = (ImageView) view.findViewById(R.id.iv_big_banner_blur);

        String coverUrl = ImageTool.getChannelCoverUrl(series.companyIdentifier, channelIdentifier, series.identifier, channelCover);

        iv.setOnClickListener(this);

        // The series tag is what btnActionClick reads on click. The URL tag lets async loads check
        // that the view still wants this image before setting it.
        iv.setTag(R.id.book_set_goods_obj, series);
        iv.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        if (ivBlur != null)
            ivBlur.setTag(R.id.book_set_goods_channel_cover, coverUrl);

        setImage(iv, coverUrl, mask, ivBlur, realPosition);
    }

    private void setImage(ImageView iv, String coverUrl, View mask, ImageView ivBlur, int realPosition) {

        // Cache keys are the MD5 of the cover URL. A miss falls through to the disk task, which in
        // turn falls back to the network.
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl));
        if (bitmapFromCache != null) {
            iv.setImageBitmap(bitmapFromCache);

            setBigBannerMaskAndBlur(bitmapFromCache, iv, mask, ivBlur, coverUrl, realPosition);

        } else {
            new GetBitmapFromDiskTask(coverUrl,
                    realPosition,
                    iv,
                    ivBlur,
                    mask)
                    .executeOnExecutor(MyApplication.instance.executorService);

        }
    }

    private void setBigBannerMaskAndBlur(Bitmap bitmapSrc, ImageView iv, View mask, ImageView ivBlur, String coverUrl, int realPosition) {
        // Mask and blur apply only in landscape with appType 2. Every other case hides both and
        // zeroes the cover's margins.
        if (DimensionTool.isLandscape() && MyApplication.instance.appInfo.appType == 2) {

            if (mask != null && ivBlur != null) {
                mask.setVisibility(View.VISIBLE);
                ivBlur.setVisibility(View.VISIBLE);

                // The blurred image is cached under the MD5 of the URL plus ".blur", separate from
                // the plain cover.
                Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl + ".blur"));

                if (bitmapFromCache == null) {

                    if (bitmapSrc == null) {
                        // When no source bitmap is available, as after a network error, the blur
                        // view shows plain white instead of starting a task.
                        ivBlur.setImageResource(R.color.white);
                    } else {
                        blurIvArray.put(realPosition, ivBlur);

                        BlurBitmapTask blurBitmapTask = new BlurBitmapTask(realPosition, coverUrl, this);
                        blurTaskArray.put(realPosition, blurBitmapTask);
                        blurBitmapTask.executeOnExecutor(MyApplication.instance.executorService, 30, 4, bitmapSrc);
                    }

                } else {
                    ivBlur.setImageBitmap(bitmapFromCache);
                }
            }


        } else {

            if (mask != null && ivBlur != null) {
                mask.setVisibility(View.GONE);
                ivBlur.setVisibility(View.GONE);
            }

            // Assumes the cover's parent is a RelativeLayout, otherwise this cast throws.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            iv.setLayoutParams(layoutParams);

        }
    }

    private void getBitmapFromNet(ImageView iv, final String coverUrl, View mask, ImageView ivBlur, int realPosition) {

        // Passing 0 for max width and height means Volley decodes the image without scaling it
        // down to a limit.
        ImageRequest request = new ImageRequest(coverUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {

                        // A network hit fills both caches, so the next bind finds it in memory.
                        MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(coverUrl), response);
                        MyApplication.instance.mDiskCache.putBitmap(VVPMD5.md5(coverUrl), response);
                        String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                        if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                            iv.setImageBitmap(response);
                            setBigBannerMaskAndBlur(response, iv, mask, ivBlur, coverUrl, realPosition);

                        }
                    }
                },
                0,
                0,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the white placeholder is shown only if the view still expects
                        // this URL, and the blur step then gets a null source.
                        String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                        if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                            iv.setImageResource(R.color.white);
                            setBigBannerMaskAndBlur(null, iv, mask, ivBlur, coverUrl, realPosition);

                        }
                    }
                }
        );

        MyApplication.instance.mRequestQueue.add(request);
    }

    @Override
    public void onBlurFinish(int realPosition, String url, Bitmap blur) {
        ImageView ivBlur = blurIvArray.get(realPosition);
        if (ivBlur != null) {
            String coverUrl = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);
            // A blur that failed or arrived for an outdated URL falls back to white, and only a
            // blur matching the current tag is cached.
            if (blur != null && !TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                ivBlur.setImageBitmap(blur);
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url + ".blur"), blur);
            } else {
                ivBlur.setImageResource(R.color.white);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        int realPosition = getRealPosition(position);

        // Blur tasks are tracked only in landscape, so cleanup is skipped in portrait.
        if (DimensionTool.isLandscape()) {
            BlurBitmapTask blurBitmapTask = blurTaskArray.get(realPosition);
            if (blurBitmapTask != null)
                blurBitmapTask.cancel(true);

            blurTaskArray.delete(realPosition);
            blurIvArray.delete(realPosition);
        }

        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        //必须重写该方法并且返回POSITION_NONE，否则刷新无效
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = seriesList.size();
        if (size == 0 || size == 1) {
            return size;
        }
        return FAKE_SIZE;
    }

    private void setHalfSize() {
        HALF_SIZE = REAL_SIZE == 0 ? 0 : 500;
    }

    public int getRealCount() {
        return seriesList.size();
    }

    /**
     * Zero or one series always maps to position 0, which also avoids taking a modulo by zero.
     */
    public int getRealPosition(int position) {
        if (REAL_SIZE == 0) {
            return 0;
        }
        if (REAL_SIZE == 1) {
            return 0;
        }
        return position % REAL_SIZE;
    }

    /**
     * The lists are always cleared, but REAL_SIZE and HALF_SIZE update only for a non-empty list.
     * An empty refresh therefore keeps the old REAL_SIZE while getCount drops to 0.
     */
    public void refreshData(ArrayList<Series> mSeries, ArrayList<String> channelCoverList, String channelIdentifier) {

        seriesList.clear();
        this.channelCoverList.clear();

        this.channelIdentifier = channelIdentifier;

        if (mSeries != null && !mSeries.isEmpty()) {
            seriesList.addAll(mSeries);
            this.channelCoverList.addAll(channelCoverList);
            REAL_SIZE = mSeries.size();
            setHalfSize();
        }

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        if (!UITool.quickClick()) {
            btnActionClick(v);
        }
    }

    private void btnActionClick(View view) {
        Series series = (Series) view.getTag(R.id.book_set_goods_obj);

        // This unbraced if covers the whole chain below: URL series open a link, app types 3 and 5
        // go to series details, and any other case starts payment only for an opt, sell series
        // with payed == 1. Every other click does nothing.
        if (series != null)

            //如果是url
            if (ItemTypeWorker.isUrlSeries(series.type)) {
                openUrl(series);
            } else if (MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5) {

                channelClickListener.onClickSeriesDetailNoUrl(series);

            } else {

                if (ItemTypeWorker.isOptSeries(series.type)
                        && ItemTypeWorker.isSellSeries(series.sellStatus)
                        && series.payed == 1) {

                    alipay(series);
                }
            }

    }

    /**
     * 支付宝购买
     */
    private void alipay(Series series) {
        // Forwards the series fields to onClickToPay with the fixed arguments 2 and -1.
        channelClickListener.onClickToPay(series.id, 2, -1, series.name, series.companyIdentifier, series.identifier, series.companyId, series.thumb);
    }

    private void openUrl(Series series) {
        channelClickListener.onClickToUrl(series.url);
    }

    /**
     * Reads one cover from disk off the main thread, using executeOnExecutor on the app's
     * executorService.
     */
    class GetBitmapFromDiskTask extends AsyncTask<String, Void, Bitmap> {

        private final String url;
        private final int realPosition;

        private final ImageView ivBlur;
        private final ImageView iv;
        private final View mask;


        public GetBitmapFromDiskTask(String url, int realPosition, ImageView iv, ImageView ivBlur, View mask) {
            this.url = url;
            this.realPosition = realPosition;

            this.ivBlur = ivBlur;
            this.iv = iv;
            this.mask = mask;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            return MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url));

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A disk hit is promoted to the memory cache before the views are updated.
            if (bitmap != null) {

                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url), bitmap);

                if (iv != null) {
                    String coverUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                        iv.setImageBitmap(bitmap);
                    }
                }

                // The mask and blur step, including the portrait margin reset, runs on this path
                // only when the layout has a blur view whose tag still matches.
                if (ivBlur != null) {
                    {
                        String coverUrl = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);
                        if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                            setBigBannerMaskAndBlur(bitmap, iv, mask, ivBlur, coverUrl, realPosition);
                        }
                    }

                }

            } else {
                // A disk miss hands the same views to getBitmapFromNet, which fills both caches on
                // success.
                getBitmapFromNet(iv, url, mask, ivBlur, realPosition);
            }

        }
    }
}
