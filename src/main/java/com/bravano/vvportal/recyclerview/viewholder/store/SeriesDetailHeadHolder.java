/*
 * Fills the header row of a series detail list with the intro text, a cover image, a blurred
 * landscape backdrop, price labels and the collect and free/read/buy buttons, and passes button
 * taps to a listener. The cover is looked up in the memory cache, then in the disk cache on a
 * background task, then fetched over the network. Each layer writes what it found back into the
 * faster caches under the MD5 of the URL. Since the holder can be rebound while a load runs, the
 * cover URL is stored as a view tag and every async result is dropped unless it still matches. The
 * constructor must run before bindModel, and bindModel must run before any click, because both
 * read the views and seriesDetail.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.task.BlurBitmapTask;

/**
 * The holder is also the callback for its own BlurBitmapTask, so blurred results come back through
 * onBlurFinish.
 */
public class SeriesDetailHeadHolder extends RecyclerView.ViewHolder implements View.OnClickListener, BlurBitmapTask.BlurBitmapTaskCallback {

    private View rlCover;

    private View mask;
    private ImageView ivCover;
    private ImageView ivBlur;
    private TextView tvIntro;

    private View headerGroup;
    private View headerBtnGroup;

    private TextView tvOriPrice;
    private TextView tvCurPrice;
    private TextView tvAddCol;
    private TextView tvFree;

    private SeriesDetail seriesDetail;

    private OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener;

    public static final int FREE_TYPE_READ = 0;
    public static final int FREE_TYPE_BUY = 2;
    /**
     * Holds FREE_TYPE_READ or FREE_TYPE_BUY, chosen during bindModel, and is passed unchanged to
     * onFreeClick so the listener knows which action the button showed.
     */
    private int btnFreeType;


    /**
     * Views are looked up first because setListeners and setViews dereference the fields that
     * getViews fills.
     */
    public SeriesDetailHeadHolder(View itemView) {
        super(itemView);

        getViews(itemView);
        setListeners();

        setViews();
    }

    private void setViews() {
        // setFlags replaces the whole flag set, so anti-aliasing is OR-ed back in next to the
        // strike-through for the original price.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // The cover container takes the big banner height, and the int cast truncates, e.g. 412.8
        // becomes 412 pixels.
        float ivHeight = UIWorker.setBigBannerSize();
        ViewGroup.LayoutParams layoutParams = rlCover.getLayoutParams();
        layoutParams.height = (int) ivHeight;
        rlCover.setLayoutParams(layoutParams);
    }

    private void setListeners() {
        tvAddCol.setOnClickListener(this);
        tvFree.setOnClickListener(this);
    }

    private void getViews(View view) {
        rlCover = view.findViewById(R.id.rl_series_detail_series_cover);
        tvIntro = (TextView) view.findViewById(R.id.series_detail_series_intro);
        headerBtnGroup = view.findViewById(R.id.series_detail_header_btn);

        tvOriPrice = (TextView) view.findViewById(R.id.tv_series_ori_price);
        tvCurPrice = (TextView) view.findViewById(R.id.tv_series_cur_price);
        tvAddCol = (TextView) view.findViewById(R.id.tv_series_add_col);
        tvFree = (TextView) view.findViewById(R.id.tv_series_free);

        // headerGroup is only looked up on pads and is only read in the pad branch of
        // setNoSellType.
        if (DimensionTool.isPad()) {
            headerGroup = view.findViewById(R.id.ll_series_detail);
        }

        // mask and ivBlur are null-checked wherever they are used, so the layout need not contain
        // them.
        ivCover = (ImageView) rlCover.findViewById(R.id.iv_big_banner);
        mask = rlCover.findViewById(R.id.mask_big_banner);
        ivBlur = (ImageView) rlCover.findViewById(R.id.iv_big_banner_blur);
    }

    public void bindModel(SeriesDetail s) {
        // Stored before the helpers run, since every one of them reads seriesDetail.
        seriesDetail = s;

        Resources res = MyApplication.instance.getResources();

        TextTool.setText(tvIntro, seriesDetail.intro);

        setCover();

        setViewVisible(res);
    }

    private void setCover() {
        String coverUrl = ImageTool.getSeriesCoverUrl(seriesDetail.series.companyIdentifier, seriesDetail.series.identifier, seriesDetail.series.cover);

        //给imageView设置tag
        ivCover.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        // The URL tag is what async loads compare against before touching the view, so it must be
        // set before setImage starts any load.
        ivCover.setTag(R.id.book_set_goods_obj, seriesDetail);

        if (ivBlur != null)
            ivBlur.setTag(R.id.book_set_goods_channel_cover, coverUrl);

        setImage(coverUrl);
    }

    private void setImage(String coverUrl) {

        // The MD5 of the URL is the shared key for the memory cache, the disk cache and the
        // network path, so a hit in any layer is found by the others.
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl));

        if (bitmapFromCache != null) {

            ivCover.setImageBitmap(bitmapFromCache);

            //应用开始下载封面图片时,封面模糊背景的缓存图片(如果存在)已经加上"blur"后缀, 直接从缓存获取bitmap
            setBigBannerMaskAndBlur(bitmapFromCache, coverUrl);

        } else {
            // On a memory miss the disk task runs on the app executor, and if the disk also misses
            // it falls back to the network.
            new GetBitmapFromDiskTask(coverUrl).executeOnExecutor(MyApplication.instance.executorService);
        }

    }

    private void setViewVisible(Resources res) {

        // Buttons are shown only for a series whose type passes isOptSeries and whose sell status
        // passes isSellSeries; any other combination goes to setNoSellType.
        boolean series_opt = ItemTypeWorker.isOptSeries(seriesDetail.series.type);

        if (series_opt) {
            boolean isSell = ItemTypeWorker.isSellSeries(seriesDetail.series.sellStatus);

            if (isSell) {

                //加入收藏
                tvAddCol.setVisibility(View.VISIBLE);

                //免费
                tvFree.setVisibility(View.VISIBLE);

                checkColl(res);

                // payed equal to 2 gives the read button, and any other value gives the buy
                // button.
                if (seriesDetail.series.payed == 2) {
                    setBtnFreeToRead(res);
                } else {
                    setBtnFreeToBuy(res);
                }

                setPrice(res);

            } else {
                setNoSellType();
            }

        } else {
            setNoSellType();
        }
    }

    private void setPrice(Resources res) {
        TextTool.setOriPriceWithWordAndCompare(res, tvOriPrice, seriesDetail.series.oriPrice, seriesDetail.series.curPrice);
        TextTool.setCurPrice(res, tvCurPrice, seriesDetail.series.curPrice);
    }

    private void setBtnFreeToRead(Resources res) {
        tvFree.setBackground(res.getDrawable(R.drawable.bg_corner_free_pay));
        TextTool.setText(tvFree, res.getString(R.string.read));
        //点击阅读(handler单笔商品)
        if (!seriesDetail.series.mBooks.isEmpty()) {
            UIWorker.setDetailTVRead(tvFree, seriesDetail.series.mBooks.get(0).type, res);
        }
        btnFreeType = FREE_TYPE_READ;
    }

    private void setBtnFreeToBuy(Resources res) {
        TextTool.setText(tvFree, res.getString(R.string.book_detail_buy));
        tvFree.setBackground(res.getDrawable(R.drawable.bg_corner_price));
        btnFreeType = FREE_TYPE_BUY;
    }

    private void checkColl(Resources res) {
        // Only coll equal to 1 counts as collected; the button is then made unclickable so the
        // add-collection tap cannot be sent again.
        if (seriesDetail.coll == 1) {
            setAddCollColl(res);
        } else {
            setNotColl(res);
        }
    }

    private void setNotColl(Resources res) {
        tvAddCol.setClickable(true);
        TextTool.setText(tvAddCol, res.getString(R.string.book_detail_add_bookshelf));
        tvAddCol.setTextColor(res.getColor(R.color.book_detail_add_bookshelf_phone_text));
    }

    private void setAddCollColl(Resources res) {
        tvAddCol.setClickable(false);
        TextTool.setText(tvAddCol, res.getString(R.string.has_add_collection));
        tvAddCol.setTextColor(res.getColor(R.color.book_detail_has_add_bookshelf_phone_text));
    }

    private void setNoSellType() {
        // With no intro the pad hides the whole header group and the phone hides the intro and
        // buttons; with an intro only the buttons are hidden.
        if (TextUtils.isEmpty(seriesDetail.intro)) {
            if (DimensionTool.isPad()) {
                //pad没有简介的时候隐藏headerGroup
                headerGroup.setVisibility(View.GONE);
            } else {
                //phone没有简介隐藏简介和按钮
                tvIntro.setVisibility(View.GONE);
                headerBtnGroup.setVisibility(View.GONE);
            }
        } else {
            //有简介的时候隐藏按钮
            headerBtnGroup.setVisibility(View.GONE);
        }
    }

    /**
     * series封面模糊处理完成回调
     */
    @Override
    public void onBlurFinish(int realPosition, String coverUrl, Bitmap blur) {
        // A tag mismatch means the holder was rebound to another cover, so a stale blur shows
        // white instead. A match caches the blur under the MD5 of url plus ".blur", the key
        // setBigBannerMaskAndBlur checks first.
        if (ivBlur != null) {
            String url = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);

            if (blur != null && !TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                //imageView显示正确的ImageBitmap
                ivBlur.setImageBitmap(blur);
                //缓存imageBitmap
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url + ".blur"), blur);
            } else {
                //imageView显示默认背景色
                ivBlur.setImageResource(R.color.white);
            }
        }
    }

    /*
     * 从网络获取bitmap
     */
    private void getBitmapFromNet(final ImageView iv, final String coverUrl) {
        // Max width and height of 0 tell Volley not to downscale. The bitmap is cached in memory
        // and on disk before the tag check, so even a stale result fills the caches for later
        // binds.
        ImageRequest request = new ImageRequest(coverUrl,
                new Response.Listener<Bitmap>()
                {
                    @Override
                    public void onResponse(Bitmap response) {

                        //缓存bitmap
                        MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(coverUrl), response);
                        MyApplication.instance.mDiskCache.putBitmap(VVPMD5.md5(coverUrl), response);


                        //再次检查, 防止视图复用, 再更改对应的图片
                        String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                        if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                            iv.setImageBitmap(response);
                            setBigBannerMaskAndBlur(response, coverUrl);
                        }

                    }
                },
                0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //再次检查, 防止视图复用, 再更改对应的图片
                        String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                        // On failure the view shows white, and a null bitmap makes the landscape
                        // backdrop fall back to white unless a blurred copy is already cached.
                        if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                            iv.setImageResource(R.color.white);
                            setBigBannerMaskAndBlur(null, coverUrl);
                        }
                    }
                }
        );

        MyApplication.instance.mRequestQueue.add(request);
    }

    /**
     * 大banner封面mask显示及background获取
     * @param blurBackUrl
     */
    private void setBigBannerMaskAndBlur(Bitmap bitmap, String blurBackUrl) {
        // Landscape shows the mask and blurred backdrop; portrait hides them and also resets the
        // cover margins.
        if (DimensionTool.isLandscape()) {

            if (mask != null && ivBlur != null) {
                mask.setVisibility(View.VISIBLE);
                ivBlur.setVisibility(View.VISIBLE);

                Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(blurBackUrl + ".blur"));
                // A cached blur is used directly; otherwise a missing cover gives white and a
                // present one is blurred asynchronously, with the result delivered to onBlurFinish
                // under the same URL.
                if (bitmapFromCache == null) {
                    if (bitmap == null) {
                        ivBlur.setImageResource(R.color.white);
                    } else {
                        //对封面图片做模糊处理
                        BlurBitmapTask blurBitmapTask = new BlurBitmapTask(0, blurBackUrl, this);
                        //执行
                        blurBitmapTask.executeOnExecutor(MyApplication.instance.executorService, 30, 4, bitmap);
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

            //清除ivCover的margin
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivCover.getLayoutParams();
            layoutParams.setMargins(0,0,0,0);
            ivCover.setLayoutParams(layoutParams);
        }
    }

    public void setOnSeriesDetailBtnClickListener(OnSeriesDetailBtnClickListener l) {
        mOnSeriesDetailBtnClickListener = l;
    }

    @Override
    public void onClick(View v) {
        //防暴力点击
        if (UITool.quickClick())
            return;

        switch (v.getId()) {
            //按钮免费/阅读/购买
            case R.id.tv_series_free:
                // seriesDetail and btnFreeType are the values from the last bindModel, so the
                // listener acts on the series currently shown.
                mOnSeriesDetailBtnClickListener.onFreeClick(v, seriesDetail, btnFreeType);
                break;
            //加入收藏
            case R.id.tv_series_add_col:
                mOnSeriesDetailBtnClickListener.onAddColClick(v);
                break;
        }
    }

    //////////////////////////// get书刊封面 ////////////////////////////////////////////
    class GetBitmapFromDiskTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * The URL this load was started for, compared with both view tags on completion because
         * the holder may have been rebound meanwhile.
         */
        private final String url;

        public GetBitmapFromDiskTask(String url) {
            super();
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the main thread and reads the disk cache with the same MD5 key used
            // everywhere else.
            return MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            //如果从disk中获取到bitmap:将bitmap加入内存缓存,imageView更改图片
            if (bitmap != null) {

                // A disk hit is promoted to the memory cache so the next bind of this cover is
                // served synchronously.
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url), bitmap);

                //设置图片封面
                if (ivCover != null) {
                    String coverUrl = (String) ivCover.getTag(R.id.book_set_goods_channel_cover);

                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                        ivCover.setImageBitmap(bitmap);
                    }
                }

                // The backdrop checks ivBlur's own tag, so it is only rebuilt when the blur view
                // still belongs to this URL.
                if (ivBlur != null) {
                    String coverUrl = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);
                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                        setBigBannerMaskAndBlur(bitmap, coverUrl);
                    }
                }
            } else {
                //从网络获取bitmap
                getBitmapFromNet(ivCover, url);
            }

        }
    }


    /**
     * Receives button taps from onClick; onFreeClick gets FREE_TYPE_READ or FREE_TYPE_BUY as
     * freeType.
     */
    public interface OnSeriesDetailBtnClickListener {
        void onAddColClick(View v);
        void onFreeClick(View v, SeriesDetail seriesDetail, int freeType);
    }
}
