/*
 * Adapts a list of Channel rows into a RecyclerView, choosing a view holder per row from an
 * integer view type and binding each holder with its Channel and a stored pager position. Two
 * ChannelDimension sets are computed once in the constructor and handed to holders at creation
 * time, together with the shared listeners. Large banner holders are tracked while attached so
 * their galleries can be started, stopped or released together. An empty channel list still yields
 * one placeholder row. Subclasses fill channelList and supply view types.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigBannerHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageContentHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.NormalBannerHolder;
import com.bravano.vvportal.uidimension.ChannelDimension;
import com.bravano.vvportal.uidimension.DimensionWorker;

import java.util.ArrayList;

public abstract class PriRecBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes read by onCreateViewHolder; TYPE_BOOK_PACKAGE and TYPE_NONE have no case
     * there, so rows with those types get the ChannelNoneHolder placeholder like any unknown code.
     */
    public static final int TYPE_BANNER_LARGE = 1;
    public static final int TYPE_BANNER_NORMAL = 2;
    public static final int TYPE_BANNER_SMALL = 3;
    public static final int TYPE_BANNER_SLIDER = 4;
    public static final int TYPE_BIG_COVER = 5;
    public static final int TYPE_BIG_IMG = 6;
    public static final int TYPE_SMALL_IMG = 7;
    public static final int TYPE_BIG_LIST = 8;
    public static final int TYPE_SMALL_LIST = 9;
    public static final int TYPE_BOOK_PACKAGE = 10;
    public static final int TYPE_NONE = -1;

    /**
     * Book package rows use codes far above the 1 to 10 range, so they cannot collide with the
     * channel layout codes.
     */
    public static final int TYPE_BOOK_PACKAGE_CONTENT = 1001;
    public static final int TYPE_BOOK_PACKAGE_COVER = 1002;

    /**
     * Holds the BigBannerHolder instances that are currently attached to the window: added on
     * attach, removed on detach, emptied by releaseBigBannerData.
     */
    protected final ArrayList<BigBannerHolder> bannerList;
    /**
     * Built like mDimension but with the last iniDimension flag set to true; only BigCoverHolder
     * and BigImgHolder receive it.
     */
    private ChannelDimension mMediaDimension;

    protected ArrayList<Channel> channelList;

    protected final PullRefreshRecyclerView ptr;
    protected final BookSetChannelPageChangeListener channelPageSelectedListener;
    protected final BookSetChannelClickListener channelClickListener;
    /**
     * Maps an adapter position to the int passed as pagerPosition in onBindViewHolder; a position
     * with no entry reads as 0.
     */
    protected final SparseIntArray pagePositionArray;

    protected boolean isSingle;
    protected boolean isPackage;
    protected boolean isSinglePackage;
    protected boolean isStore;
    protected LayoutInflater layoutInflater;
    protected ChannelDimension mDimension;

    protected OnOpenMoreListener mOnOpenMoreListener;
    protected OnBookItemClickListener mOnBookItemClickListener;
    protected final Activity mActivity;

    public PriRecBaseAdapter(
            Activity mActivity,
            PullRefreshRecyclerView ptr,
            BookSetChannelPageChangeListener channelPageSelectedListener,
            BookSetChannelClickListener channelClickListener,
            SparseIntArray pagePositionArray,
            boolean isSingle,
            boolean isPackage,
            boolean isStore,
            boolean calculateStoreSize) {

        this.mActivity = mActivity;
        this.ptr = ptr;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.pagePositionArray = pagePositionArray;
        this.isSingle = isSingle;
        this.isPackage = isPackage;
        this.isStore = isStore;
        // True when either isSingle or isPackage is set; it is fixed here and not recomputed if
        // those flags change later.
        this.isSinglePackage = isSingle || isPackage;
        layoutInflater = LayoutInflater.from(mActivity);
        bannerList = new ArrayList<>();
        channelList = new ArrayList<>();

        // Must run after mActivity and isPackage are assigned, because initDimension reads both.
        initDimension(calculateStoreSize);
    }

    /**
     * Fills two dimension sets from the same resources and flags, differing only in the final
     * boolean argument, so the two can be sized independently.
     */
    private void initDimension(boolean calculateStoreSize) {
        mDimension = new ChannelDimension();
        DimensionWorker.iniDimension(mActivity.getResources(), mDimension, isPackage, calculateStoreSize, false);
        mMediaDimension = new ChannelDimension();
        DimensionWorker.iniDimension(mActivity.getResources(), mMediaDimension, isPackage, calculateStoreSize, true);
    }

    /**
     * Starts every tracked banner that is attached right now; holders that attach later start
     * themselves in onViewAttachedToWindow.
     */
    public void startGallery() {
        for (BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null) {
                bigBannerHolder.startGallery();
            }
        }
    }

    public void stopGallery() {
        for (BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null) {
                bigBannerHolder.stopGallery();
            }
        }
    }

    /**
     * Releases each tracked banner's adapter data, then forgets them all; a banner still on screen
     * is tracked again only after it detaches and reattaches.
     */
    public void releaseBigBannerData() {
        for (BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null) {
                bigBannerHolder.releaseAdapterData();
            }
        }
        bannerList.clear();
    }

    /**
     * No bounds check: valid only for 0 to getRealCount() minus 1, so it throws while the list is
     * empty even though getItemCount reports 1.
     */
    protected Channel getItem(int position) {
        return channelList.get(position);
    }

    /**
     * Both listeners are read in onCreateViewHolder when a BannerSliderHolder is built, so set
     * them before those rows are created; existing holders keep the values they got.
     */
    protected void setRecommendListener(OnOpenMoreListener onOpenMoreListener, OnBookItemClickListener onBookItemClickListener) {
        mOnOpenMoreListener = onOpenMoreListener;
        mOnBookItemClickListener = onBookItemClickListener;
    }

    protected BookPackageCoverHolder.PackageCoverClickListener packageCoverClickListener;

    /**
     * Passed to each BookPackageCoverHolder when it is created, so it must be set before cover
     * rows are first laid out.
     */
    protected void setBookSetListener(BookPackageCoverHolder.PackageCoverClickListener packageCoverClickListener) {
        this.packageCoverClickListener = packageCoverClickListener;
    }

    /**
     * Stops the gallery and stops tracking it, so startGallery skips banners that are scrolled off
     * screen.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bigBannerHolder = (BigBannerHolder)holder;
            bigBannerHolder.stopGallery();
            bannerList.remove(bigBannerHolder);
        }
    }

    /**
     * Each time a banner comes back on screen its gallery restarts and it rejoins bannerList.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bigBannerHolder = (BigBannerHolder)holder;
            bigBannerHolder.startGallery();
            bannerList.add(bigBannerHolder);
        }
    }

    @Override
    public int getItemCount() {
        //not load data
        int size = channelList.size();
        // An empty list still reports one row, so the placeholder holder can show; getRealCount
        // gives the true size.
        if (size == 0) {
            size = 1;
        }
        return size;
    }

    /**
     * Number of real channels, 0 when empty, unlike getItemCount which never drops below 1.
     */
    public int getRealCount() {
        return channelList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case TYPE_BIG_COVER:
                View bigCoverView = layoutInflater.inflate(R.layout.holder_big_cover, parent, false);
                vh = new BigCoverHolder(bigCoverView, mActivity, isStore, isSingle, isSinglePackage, channelPageSelectedListener, channelClickListener, mDimension, mMediaDimension);
                break;
            case TYPE_BIG_LIST:
                // Four codes share the holder_big_img layout and differ only by the (isList,
                // isBig) pair: BIG_LIST (true, true), SMALL_LIST (true, false), BIG_IMG (false,
                // true), SMALL_IMG (false, false).
                vh = setBigImgHolder(parent, true, true);
                break;
            case TYPE_SMALL_LIST:
                vh = setBigImgHolder(parent, true, false);
                break;
            case TYPE_BIG_IMG:
                vh = setBigImgHolder(parent, false, true);
                break;
            case TYPE_SMALL_IMG:
                vh = setBigImgHolder(parent, false, false);
                break;
            case TYPE_BANNER_LARGE:
                View bigBannerView = layoutInflater.inflate(R.layout.holder_big_banner, parent, false);
                vh = new BigBannerHolder(bigBannerView, mActivity, mDimension.shadowB, channelPageSelectedListener, channelClickListener);
                break;
            case TYPE_BANNER_SLIDER:
                View sliderView = layoutInflater.inflate(R.layout.holder_banner_slider, parent, false);
                vh = new BannerSliderHolder(sliderView, mOnBookItemClickListener, mOnOpenMoreListener);
                break;
            case TYPE_BANNER_NORMAL:
                // Normal and small banners share one layout and holder class; only the span count,
                // sizes and margins taken from mDimension differ.
                vh = setNormalSmallBanner(parent, true, mDimension.normalSpanCount, mDimension.normalHeight, mDimension.normalWidth, mDimension.normalMarginH, mDimension.normalMarginV, mDimension.normalGroupMargin);
                break;
            case TYPE_BANNER_SMALL:
                vh = setNormalSmallBanner(parent, false, mDimension.smallSpanCount, mDimension.smallHeight, mDimension.smallWidth, mDimension.smallMarginH, mDimension.smallMarginV, mDimension.smallGroupMargin);
                break;
            case TYPE_BOOK_PACKAGE_CONTENT:
                View bookPackageContentItem = layoutInflater.inflate(R.layout.holder_book_package_content, parent, false);
                vh = new BookPackageContentHolder(bookPackageContentItem, mActivity, channelPageSelectedListener, channelClickListener, mDimension.packageBookWidth, mDimension.packageBookHeight, mDimension.packageGroupHeight, mDimension.packageGroupWidth, mDimension.packageContentPadBtnMargin, mDimension.packageMarginH, mDimension.packageMarginB);
                break;
            case TYPE_BOOK_PACKAGE_COVER:
                View bookPackageCoverItem = layoutInflater.inflate(R.layout.holder_book_package_cover, parent, false);
                vh = new BookPackageCoverHolder(bookPackageCoverItem, channelClickListener, mDimension.bigCoverIVRealHeight, mDimension.bigCoverIVRealWidth, packageCoverClickListener);
                break;
            // Any code not listed, including TYPE_NONE and TYPE_BOOK_PACKAGE, falls back to the
            // placeholder layout.
            default:
                View view = layoutInflater.inflate(R.layout.holder_channel_none, parent, false);
                vh = new ChannelNoneHolder(view);
                break;

        }
        return vh;
    }

    @NonNull
    private RecyclerView.ViewHolder setBigImgHolder(ViewGroup parent, boolean isList, boolean isBig) {
        RecyclerView.ViewHolder vh;
        View item = layoutInflater.inflate(R.layout.holder_big_img, parent, false);
        vh = new BigImgHolder(item, mActivity, isStore, isList, isBig, isSinglePackage, mDimension, mMediaDimension, channelPageSelectedListener, channelClickListener);
        return vh;
    }

    @NonNull
    private RecyclerView.ViewHolder setNormalSmallBanner(ViewGroup parent, boolean isNormal, int spanCount, float height, float width, float marginH, float marginV, float rvMargin) {
        RecyclerView.ViewHolder vh;
        View item = layoutInflater.inflate(R.layout.holder_normal_banner, parent, false);
        vh = new NormalBannerHolder(item, mActivity, spanCount, mDimension.shadowB, height, width, marginH, marginV, rvMargin, channelPageSelectedListener, channelClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Checked first and returns early, so the placeholder row shown for an empty list never
        // indexes channelList.
        if (holder instanceof ChannelNoneHolder) {
            ((ChannelNoneHolder) holder).bindModel();
            return;
        }

        Channel channel = channelList.get(position);
        // Boxed from SparseIntArray, so a missing entry arrives as 0 rather than null.
        Integer pagerPosition = pagePositionArray.get(position);

        // Each holder class takes its own bindModel signature; the cover and slider holders
        // receive only the Channel, and a holder class not listed here is left unbound.
        if (holder instanceof BigCoverHolder) {
            ((BigCoverHolder) holder).bindModel(position, channel, pagerPosition);
        } else if (holder instanceof BigImgHolder) {
            ((BigImgHolder) holder).bindModel(position, channel, pagerPosition);
        } else if (holder instanceof BigBannerHolder) {
            ((BigBannerHolder) holder).bindModel(position, channel, pagerPosition);
        } else if (holder instanceof BookPackageContentHolder) {
            ((BookPackageContentHolder) holder).bindModel(position, channel, pagerPosition);
        } else if (holder instanceof BookPackageCoverHolder) {
            ((BookPackageCoverHolder) holder).bindModel(channel);
        } else if (holder instanceof NormalBannerHolder) {
            ((NormalBannerHolder) holder).bindModel(position, channel, pagerPosition);
        } else if (holder instanceof BannerSliderHolder) {
            ((BannerSliderHolder) holder).bindModel(channel);
        }
    }

    /**
     * Adjusts the pull-refresh list padding only when isSinglePackage is false: a channel whose
     * type is 1, the same value as TYPE_BANNER_LARGE, restores the default padding, and any other
     * type applies firstChannelNotBigMargin.
     */
    protected void setBookSetAndStoreRVPadding(Channel channel) {
        if (!isSinglePackage) {
            if (channel.type == 1) {
                ptr.resetRVPadding();
            } else {
                // The cast truncates the float margin, so 12.7 becomes 12 pixels.
                ptr.changeRVPadding((int) mDimension.firstChannelNotBigMargin);
            }
        }
    }
}
