/*
 * Supplies static helpers for the portal's screens. Sizes for banners, pagers, grids and bookshelf
 * cells come from the screen width, pad flag and orientation that DimensionTool reports. A book's
 * charge and payed codes become a free type (2 buy, 1 login, 0 read), which getFreeType computes
 * and which feeds setBtnAction and getOpenStatus. Other helpers fill book detail views from a
 * BookDetail, open links through intents and paint views with the theme color. Shared state is
 * read from MyApplication.instance: member, themeColor, appInfo and resources.
 */
package com.bravano.vvportal.worker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewpager.BannerLargeInterpolator;
import com.bravano.vvportal.viewpager.VVPPagerScroller;
import com.bravano.vvportal.worker.uiworker.ThirdPartyWorker;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * UI相关的Worker
 */
public class UIWorker {

    /**
     * 修改BigBanner Scroller时间和样式
     * @param interpolator 自定义时间插值样式 超出部分减速
     * @param duration 时间
     */
    public static void initBigBannerScroll(BannerLargeInterpolator interpolator, ViewPager viewPager, int duration) {
        // Reflection swaps ViewPager's private mScroller for a VVPPagerScroller built with the
        // given interpolator, so page changes animate with that curve. If the field cannot be
        // found or set, the stack trace is printed and the pager keeps its default scroller.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            VVPPagerScroller scroller = new VVPPagerScroller(viewPager.getContext(), interpolator);
            mScroller.set(viewPager, scroller);
            // The duration is written onto the scroller already installed in the pager, so
            // assigning it after the swap still takes effect on the next page scroll.
            scroller.mScrollDuration = duration;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the pad or phone return icon; a null button is ignored.
     */
    public static void setReturnImage(ImageView btnReturn) {
        if (btnReturn != null) {
            if (DimensionTool.isPad()) {
                btnReturn.setImageResource(R.mipmap.btn_return_pad);
            } else {
                btnReturn.setImageResource(R.mipmap.btn_return_phone);
            }
        }
    }

    /**
     * 获取图书&作业列表界的LayoutManager
     * @param context Ctx
     * @return GridLayoutManager
     */
    public static GridLayoutManager getMoreGridLayoutManager(Context context) {
        // Column count is 1 on phones, 2 on pads in portrait and 3 on pads in landscape.
        int columnCnt = 1;
        if (DimensionTool.isPad()) {
            if (DimensionTool.isLandscape()) {
                columnCnt = 3;
            } else {
                columnCnt = 2;
            }
        }
        return new GridLayoutManager(context, columnCnt);
    }

    public static void hideBookSetMenuBtnAtPhone(Activity act) {
        // Only runs on phones and only for a BookSetActivity; any other activity or a pad leaves
        // the menu button alone.
        if (!DimensionTool.isPad()) {
            if (act instanceof BookSetActivity) {
                ((BookSetActivity) act).hideMenuBtn();
            }
        }
    }

    public static void showBookSetMenuBtnAtPhone(Activity act) {
        // Mirror of hideBookSetMenuBtnAtPhone with the same phone and BookSetActivity checks.
        if (!DimensionTool.isPad()) {
            if (act instanceof BookSetActivity) {
                ((BookSetActivity) act).showMenuBtn();
            }
        }
    }

    public static int setPackageBtnAction(Series series, ImageView btnAction) {
        // Returns 0 with the button hidden only for an opt series that is on sale with payed == 2.
        // A sellable opt series not yet paid returns 2 with the button shown. Any other series
        // also returns 2, but with the button hidden.
        int freeType = 2;
        if (ItemTypeWorker.isOptSeries(series.type) && ItemTypeWorker.isSellSeries(series.sellStatus)) {
            if (series.payed == 2) {
                btnAction.setVisibility(View.INVISIBLE);
                freeType = 0;
            } else {
                btnAction.setVisibility(View.VISIBLE);
                freeType = 2;
            }
        } else {
            btnAction.setVisibility(View.INVISIBLE);
        }
        return freeType;
    }

    /**
     * 设置书籍item右下角的按钮 免费 收费 阅读
     */
    public static int setBtnAction(boolean isSinglePackage, Book book, ImageView btnAction, boolean isStore) {
        // getFreeType picks one of three helpers. Each helper stores the same free type on the
        // button as a view tag under R.id.book_set_action_free_type, so the returned value and the
        // tag always agree.
        int freeType = getFreeType(book.charge, book.payed);
        if (freeType == 2)
            setBtnActionBuyType(isSinglePackage, btnAction, isStore);
        else if (freeType == 1)
            setBtnActionLoginType(isSinglePackage, btnAction, isStore);
        else
            setBtnActionReadType(isSinglePackage, btnAction, isStore);
        return freeType;
    }

    /**
     * In the store the button is GONE; elsewhere it shows the single-package or multi-package
     * login image. The tag 1 is set either way, so it exists even on a hidden button.
     */
    private static void setBtnActionLoginType(boolean isSinglePackage, ImageView btnAction, boolean isStore) {
        if (!isStore) {
            btnAction.setVisibility(View.VISIBLE);
            if (isSinglePackage) {
                btnAction.setImageResource(R.mipmap.btn_book_set_login);
            } else {
                btnAction.setImageResource(R.mipmap.btn_book_set_login_2);
            }
        } else {
            btnAction.setVisibility(View.GONE);
        }
        btnAction.setTag(R.id.book_set_action_free_type, 1);
    }

    /**
     * Same layout rules as the login helper, with buy images and tag 2.
     */
    private static void setBtnActionBuyType(boolean isSinglePackage, ImageView btnAction, boolean isStore) {
        if (!isStore) {
            btnAction.setVisibility(View.VISIBLE);
            if (isSinglePackage) {
                btnAction.setImageResource(R.mipmap.btn_book_set_buy);
            } else {
                btnAction.setImageResource(R.mipmap.btn_book_set_buy_2);
            }
        } else {
            btnAction.setVisibility(View.GONE);
        }
        btnAction.setTag(R.id.book_set_action_free_type, 2);
    }

    /**
     * Same layout rules as the login helper, with read images and tag 0.
     */
    private static void setBtnActionReadType(boolean isSinglePackage, ImageView btnAction, boolean isStore) {
        if (!isStore) {
            btnAction.setVisibility(View.VISIBLE);
            if (isSinglePackage) {
                btnAction.setImageResource(R.mipmap.btn_book_set_read);
            } else {
                btnAction.setImageResource(R.mipmap.btn_book_set_read_2);
            }
        } else {
            btnAction.setVisibility(View.GONE);
        }
        btnAction.setTag(R.id.book_set_action_free_type, 0);
    }

    /**
     * 设置指示点的显示情况
     * @param list 数据源
     * @param indicator indicator控件
     * @param itemsPerPage 一页的item数
     * @param isGone 不显示时是否设为GONE(否则为INVISIBLE)
     * @return 是否有下一页
     */
    public static boolean setIndicatorVisible(ArrayList list, View indicator, int itemsPerPage, boolean isGone) {
        boolean hasNext = false;
        // Shows the indicator only when there is more than one page. For example, 7 items with 6
        // per page shows it and returns true, while exactly 6 items hides it. Null and empty lists
        // are treated as no next page.
        if (list != null && !list.isEmpty() && list.size() > itemsPerPage) {
            indicator.setVisibility(View.VISIBLE);
            hasNext = true;
        } else if (isGone) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }
        return hasNext;
    }

    /**
     * 设置册套的频道名可见与否
     * @param showInClient 是否在标题显示
     * @param name 频道名
     * @param cntb 标题文字栏
     * @param isInvisible 不显示时是否设为INVISIBLE(否则为GONE)
     * @return 是否显示频道名
     */
    public static boolean setBookSetChannelNameVisible(int showInClient, String name, ChannelNameTitleBar cntb, boolean isInvisible) {
        boolean isShown = false;
        // Only a showInClient value of 2 shows the bar and sets its name; every other value hides
        // it.
        if (showInClient == 2) {
            cntb.setVisibility(View.VISIBLE);
            cntb.setChannelName(name);
            isShown = true;
        } else {
            if (isInvisible) {
                cntb.setVisibility(View.INVISIBLE);
            } else {
                cntb.setVisibility(View.GONE);
            }
        }
        return isShown;
    }

    /**
     * 更新教辅中书籍的下载状态并计算教辅的下载状态
     * @param series 教辅
     * @param bookId 书ID
     * @param status 下载状态
     * @param seriesStatus 教辅状态
     * @return 状态
     */
    public static int[] getSeriesDownloadStatus(Series series, int bookId, int status, int seriesStatus) {
        int[] result = null;
        // mBooksIndex maps a book id to its position in mBooks; an unknown id skips the update and
        // returns null.
        Integer bookIndex = series.mBooksIndex.get(bookId);	// books的index
        if (bookIndex != null) {
            Book mBook = series.mBooks.get(bookIndex);
            boolean isAdd = setBookStatusAndIsUpdate(mBook, status);
            // Status 0 makes the helper return true, and then no series recalculation happens and
            // null is returned. Callers must handle a null result both here and for unknown ids.
            if (!isAdd) {
                result = BookshelfDAO.getInstance().calculateSeriesDownloadStatus(series, seriesStatus);
            }
        }
        return result;
    }

    private static boolean setBookStatusAndIsUpdate(Book mBook, int status) {
        // Statuses 1 to 4 are copied onto dStatus. Status 0 is stored as 1 and is the only case
        // that returns true. Any other value leaves dStatus unchanged and returns false.
        if (status == 4) {
            mBook.dStatus = 4;
        } else if (status == 1) {
            mBook.dStatus = 1;
        } else if (status == 3) {
            mBook.dStatus = 3;
        } else if (status == 0) {
            mBook.dStatus = 1;
            return true;
        } else if (status == 2) {
            mBook.dStatus = 2;
        }
        return false;
    }

    /**
     * 计算big banner高度
     */
    public static float setBigBannerSize() {

        float result;

        // 机构app
        if (MyApplication.instance.appInfo.appType == 2 && DimensionTool.isPad() && DimensionTool.isLandscape()) {
            // For appType 2 on a landscape pad, the two side margins come off the screen width
            // before dividing by 2.6034.
            result = (DimensionTool.getWidthPX() - MyApplication.instance.getResources().getDimension(R.dimen.iv_big_banner_margin_pad_land) * 2) / 2.6034F;
        } else {
            if (DimensionTool.isPad()) {
                if (DimensionTool.isLandscape()) {
                    // Height is the screen width divided by a fixed aspect ratio: 2.6 on landscape
                    // pads, 2.6034 on portrait pads and 2.0 on phones. For example, a 1080 px
                    // phone gives 540.
                    result = DimensionTool.getWidthPX() / 2.6F;
                } else {
                    result = DimensionTool.getWidthPX() / 2.6034F;
                }
            } else {
                result = DimensionTool.getWidthPX() / 2.0F;
            }
        }
        return result;
    }

    /**
     * <P>根据viewPager的position计算每页的数据</P>
     * @param position viewPager position
     * @param itemSize 每页包含的Item个数
     * @param seriesList 源数据
     */
    public static ArrayList getViewPagerItemListByPosition(int position, int itemSize, ArrayList seriesList) {
        int size = seriesList.size();

        ArrayList list = new ArrayList();
        // 判断每页的item数是否还够
        if ((position + 1) * itemSize <= size) {
            for (int i = 0; i < itemSize; i++) {
                list.add(seriesList.get(position * itemSize + i));
            }
        } else {
            for (int i = position * itemSize; i < size; i++) {
                list.add(seriesList.get(i));
            }
        }
        return list;
    }

    public static void setListPrice(Book book, Resources res, TextView tvCurPrice, TextView tvOriPrice) {
        // The discounted price is computed up front. Charge 1 shows the free label and charge 2
        // the member-free label, each alongside the original price. Any other charge shows the
        // price as current and clears the original-price view.
        double listPrice = TextTool.calculateDiscountPrice(book);
        if (book.charge == 1) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, listPrice);
        } else if (book.charge == 2) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, listPrice);
        }
        else {
            TextTool.setCurPrice(res, tvCurPrice, listPrice);
            tvOriPrice.setText("");
        }
    }

    /**
     * 根据item数量指定viewPager高度
     * @param vp ViewPager
     * @param size 数据长度
     * @param pageLineCount 每页行数
     * @param pageItemCount 列数
     * @param onePageItemCount 每页总数
     * @param itemHeight item高度
     * @param itemMarginV 行间距
     * @param shadowB 阴影高度
     */
    public static void setVpHeight(View vp, int size, int pageLineCount, int pageItemCount, int onePageItemCount, float itemHeight, float itemMarginV, float shadowB) {
        int line;
        // Rows are pageLineCount once a page is full, otherwise the ceiling of size over
        // pageItemCount. Each row adds the item height plus a shadow above and below, with a
        // margin between rows. Example: size 5, 3 per row, onePageItemCount 6, itemHeight 100,
        // margin 10, shadow 5 gives 2 rows and 200 + 10 + 20 = 230 px.
        if (size >= onePageItemCount) {
            line = pageLineCount;
        } else {
            if (size % pageItemCount == 0) {
                line = size / pageItemCount;
            } else {
                line = size / pageItemCount + 1;
            }
        }
        int height = (int)(line * itemHeight + (line - 1) * itemMarginV + line * shadowB * 2);
        ViewGroup.LayoutParams vpLP = vp.getLayoutParams();
        vpLP.height = height;
        vp.setLayoutParams(vpLP);
    }

    public static void setListVpHeight(boolean isStore, ViewPager vp, int size, int pageLineCount, int pageItemCount, int onePageItemCount, float itemHeight, float itemMarginV, float shadowB, float tvListBookNameMarginTPX, float tvListBookNameHeightPX, float btnListBuyMarginPX, float btnListBuyWidthPX, float priceHeightPX, float priceMarginPX) {
        int line;
        // Rows are counted as in setVpHeight.
        if (size >= onePageItemCount) {
            line = pageLineCount;
        } else {
            if (size % pageItemCount == 0) {
                line = size / pageItemCount;
            } else {
                line = size / pageItemCount + 1;
            }
        }

        int height;
        // Store rows add the name margin, name height and price height plus margin to each row.
        // Other rows add the name margin and height plus the buy button margin and width. Both add
        // two shadows per row.
        if (isStore) {
            height = (int)(line * itemHeight + (line - 1) * itemMarginV + (2 * shadowB + tvListBookNameMarginTPX + tvListBookNameHeightPX + priceHeightPX + priceMarginPX) * line);
        } else {
            height = (int)(line * itemHeight + (line - 1) * itemMarginV + (2 * shadowB + tvListBookNameMarginTPX + btnListBuyMarginPX + btnListBuyWidthPX + tvListBookNameHeightPX) * line);
        }

        ViewGroup.LayoutParams vpLP = vp.getLayoutParams();
        vpLP.height = height;
        vp.setLayoutParams(vpLP);
    }

    public static void setMargin(int position, View itemView, int itemSize, int pageItemSize, int leftMarginPX, int bottomMarginPX) {
        RecyclerView.LayoutParams rlLP = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // position / itemSize is the zero-based row. Adding 1 and taking it modulo pageItemSize
        // gives 0 on every pageItemSize-th row. For example, itemSize 3 and pageItemSize 2 give
        // row value 1 for positions 0 to 2 and 0 for positions 3 to 5.
        int indexPerPage = (position / itemSize + 1) % pageItemSize;
        setNotRight(rlLP, indexPerPage, leftMarginPX, bottomMarginPX);
        itemView.setLayoutParams(rlLP);
    }

    /**
     * Rows whose index is 0 get no bottom margin, and all others get bottomMarginPX. leftMarginPX
     * is used on both sides and the top margin is always 0.
     */
    private static void setNotRight(RecyclerView.LayoutParams rlLP, int indexPerPage, int leftMarginPX, int bottomMarginPX) {
        if (indexPerPage == 0) {
            rlLP.setMargins(leftMarginPX, 0, leftMarginPX, 0);
        } else {
            rlLP.setMargins(leftMarginPX, 0, leftMarginPX, bottomMarginPX);
        }
    }

    public static int getFreeType(int charge, int payed) {
        int freeType;
        // charge 3 is 0 only when payed == 2, otherwise 2. charge 2 is 1 only with a logged-in
        // member of type 2 and payed == 1, otherwise 0. charge 1 is always 0. Any other charge
        // value is 2.
        if (charge == 3) {
            if (payed == 2) {
                freeType = 0;
            } else {
                freeType = 2;
            }
        } else if (charge == 2) {
            if (MyApplication.instance.member != null && MyApplication.instance.member.type == 2 && payed == 1) {
                freeType = 1;
            } else {
                freeType = 0;
            }
        } else if (charge == 1) {
            freeType = 0;
        } else {
            freeType = 2;
        }
        return freeType;
    }

    /**
     * Any nonzero trial gives 2. With trial 0, free type 2 gives 0, 1 gives 1 and anything else
     * gives 2.
     */
    public static int getOpenStatus(int freeType, int trial) {
        int status;
        if (trial == 0) {
            if (freeType == 2) {
                status = 0;
            } else if (freeType == 1) {
                status = 1;
            } else {
                status = 2;
            }
        } else {
            status = 2;
        }
        return status;
    }

    /**
     * Same mapping as the two-argument overload, with the free type first derived by getFreeType;
     * the two bodies must be kept in step.
     */
    public static int getOpenStatus(int charge, int payed, int trial) {
        int status;
        int freeType = getFreeType(charge, payed);
        if (trial == 0) {
            if (freeType == 2) {
                status = 0;
            } else if (freeType == 1) {
                status = 1;
            } else {
                status = 2;
            }
        } else {
            status = 2;
        }
        return status;
    }

    public static void setDetailMoreText(TextView tvPage, TextView tvNum, TextView tvSize, TextView tvPublish, TextView tvCate, TextView tvValid, BookDetail bookDetail, Resources resources) {
        // Fills six independent detail fields; each helper reads only the BookDetail and
        // resources, so their order does not matter.
        setDetailCopyRight(tvPublish, bookDetail, resources);
        setDetailCate(tvCate, bookDetail, resources);
        setDetailSize(tvSize, bookDetail, resources);
        setDetailPage(tvPage, bookDetail, resources);
        setDetailNum(tvNum, bookDetail, resources);
        setDetailValid(tvValid, bookDetail, resources);
    }

    private static void setDetailValid(TextView tv, BookDetail bookDetail, Resources resources) {
        // A validPeriod of 0 hides the row; any other value is formatted into the valid-period
        // string.
        if (bookDetail.book.validPeriod == 0) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            TextTool.setText(tv, resources.getString(R.string.book_detail_book_valid_period, bookDetail.book.validPeriod));
        }
    }

    private static void setDetailCate(TextView tv, BookDetail bookDetail, Resources resources) {
        // A missing category name is replaced by an empty string before formatting.
        String shuMu = "";
        if (!TextUtils.isEmpty(bookDetail.categoryName))
            shuMu = bookDetail.categoryName;
        String str = resources.getString(R.string.book_detail_book_category, shuMu);
        SpannableString ss = new SpannableString(str);
        // The first three characters of the formatted text get the item text color and the rest
        // blue. The split index is fixed at 3 whatever the resource text contains, so the text
        // must be at least 3 characters or setSpan throws.
        ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.book_detail_book_item_text)), 0, 3, 0);
        ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.blue)), 3, str.length(), 0);
        tv.setText(ss);
    }

    private static void setDetailCopyRight(TextView tv, BookDetail bookDetail, Resources resources) {
        String right = "";
        if (!TextUtils.isEmpty(bookDetail.book.copyright))
            right = bookDetail.book.copyright;
        TextTool.setText(tv, resources.getString(R.string.book_detail_copyright, right));
    }

    private static void setDetailNum(TextView tvNum, BookDetail bookDetail, Resources resources) {
        // An empty ISBN hides the row instead of showing a blank number.
        if (TextUtils.isEmpty(bookDetail.isbn)) {
            tvNum.setVisibility(View.GONE);
        } else {
            tvNum.setVisibility(View.VISIBLE);
            TextTool.setText(tvNum, resources.getString(R.string.book_detail_book_num, bookDetail.isbn));
        }
    }

    private static void setDetailSize(TextView tvSize, BookDetail bookDetail, Resources resources) {
        int sizeStringId;
        String size = "";
        // The size is taken as bytes and shown in megabytes with two decimals, so "1572864"
        // becomes "1.50M". An empty size leaves the text blank. Types 0 and 1 use the book label
        // and every other type uses the media label.
        if (!TextUtils.isEmpty(bookDetail.size)) {
            DecimalFormat df = new DecimalFormat("0.00");
            size = df.format(getBookSize(bookDetail)) + "M";
        }
        if (bookDetail.book.type == 0 || bookDetail.book.type == 1) {
            sizeStringId = R.string.book_detail_size;
        } else {
            sizeStringId = R.string.book_detail_media_size;
        }
        TextTool.setText(tvSize, resources.getString(sizeStringId, size));
    }

    private static double getBookSize(BookDetail bookDetail) {
        double result = 0;
        try {
            // An unparseable size is swallowed and yields 0, shown as "0.00M". A null size never
            // reaches here because the caller checks TextUtils.isEmpty first.
            result = Double.parseDouble(bookDetail.size) / 1024 / 1024;
        } catch (NumberFormatException e) {

        }
        return result;
    }

    public static void setDetailPage(TextView tv, BookDetail detail, Resources res) {
        // pageStringId stays 0 as a sentinel for no row.
        int pageStringId = 0;
        String page = "";
        // Type 0 needs a nonzero page count. Type 1 shows thousands of words, so 2500 words shows
        // 2 through integer division and under 1000 hides the row. Types 2 and 3 always show page
        // as the audio or video count. Any other type hides the row.
        if (detail.book.type == 0 && detail.book.page != 0) {
            pageStringId = R.string.book_detail_book_page;
            page = res.getString(R.string.book_detail_book_page_page_pdf, detail.book.page);
        } else if (detail.book.type == 1 && detail.wordCount >= 1000) {
            pageStringId = R.string.book_detail_book_page;
            page = res.getString(R.string.book_detail_book_page_page_epub, detail.wordCount / 1000);
        } else if (detail.book.type == 2) {
            pageStringId = R.string.book_detail_media_page;
            page = res.getString(R.string.book_detail_book_page_page_audio, detail.book.page);
        } else if (detail.book.type == 3) {
            pageStringId = R.string.book_detail_media_page;
            page = res.getString(R.string.book_detail_book_page_page_video, detail.book.page);
        }
        if (pageStringId != 0) {
            TextTool.setText(tv, res.getString(pageStringId, page));
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    public static void setDetailReadCount(BookDetail bookDetail, TextView tvCount, Resources res) {
        // Media types 2 and 3 use the media suffix. The count is concatenated directly in front of
        // the suffix string.
        int textId = R.string.read_count_text;
        if (bookDetail.book.type == 2 || bookDetail.book.type == 3)
            textId = R.string.read_count_media_text;
        TextTool.setText(tvCount, bookDetail.readCount + res.getString(textId));
    }

    public static void setShareBtnVisible(View btn) {
        // The button is only ever made INVISIBLE, when neither WX nor Weibo is present; this
        // method never makes it visible again.
        if (btn != null) {
            boolean WXExist = ThirdPartyWorker.getWXExist();
            boolean weiboExist = ThirdPartyWorker.getWeiboExist();
            if (!weiboExist && !WXExist) {
                btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static void setDetailTitle(TextView tvTitle, BookDetail bookDetail, Resources resources) {
        // Types 2 and 3 get audio and video titles; every other type keeps the book title.
        int tvTitleId = R.string.book_detail_title;
        if (bookDetail.book.type == 2) {
            tvTitleId = R.string.book_detail_audio_title;
        } else if (bookDetail.book.type == 3) {
            tvTitleId = R.string.book_detail_video_title;
        }
        TextTool.setText(tvTitle, resources.getString(tvTitleId));
    }

    public static String setDetailCover(BookDetail bookDetail, NetworkImageView ivBook, Resources res) {
        String coverId = bookDetail.book.cover;
        //加载封面
        int sizeFlag = DimensionTool.isPad() ? 2 : 1;
        String url = ImageTool.getBookCoverUrl(bookDetail.book.type, bookDetail.book.companyIdentifier, bookDetail.book.identifier, coverId, sizeFlag);
        ivBook.setVisibility(View.VISIBLE);
        ImageTool.setImageUrl(ivBook, url, true, bookDetail.book.type);
        int width;
        int height;
        //设置书籍大小
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) ivBook.getLayoutParams();
        // Books use the book width and height and keep their margins. Media types 2 and 3 get a
        // square using the media width, plus a bottom margin.
        if (bookDetail.book.type != 2 && bookDetail.book.type != 3) {
            height = res.getDimensionPixelSize(R.dimen.book_detail_book_height);
            width = res.getDimensionPixelSize(R.dimen.book_detail_book_width);
        } else {
            width = res.getDimensionPixelSize(R.dimen.book_detail_book_width_media);
            height = width;
            int bottomMargin = res.getDimensionPixelSize(R.dimen.m_layout_margin);
            llp.setMargins(0, 0, 0, bottomMargin);
        }
        llp.height = height;
        llp.width = width;
        ivBook.setLayoutParams(llp);

        return url;
    }

    public static void setDetailMoreDetailText(TextView phoneTvMoreDetail, BookDetail bookDetail, Resources res) {
        // Picks the book, audio or video wording by type, defaulting to book.
        int textId = R.string.book_detail_more_book_info;
        if (bookDetail.book.type == 2) {
            textId = R.string.book_detail_more_audio_info;
        } else if (bookDetail.book.type == 3) {
            textId = R.string.book_detail_more_video_info;
        }
        TextTool.setText(phoneTvMoreDetail, res.getString(textId));
    }

    public static void setDetailTVShidu(TextView btnShidu, BookDetail bookDetail, Resources res) {
        // Types 2 and 3 use the media trial label, and every other type the book trial label.
        int shiduId = R.string.book_detail_free_read;
        if (bookDetail.book.type == 2 || bookDetail.book.type == 3) {
            shiduId = R.string.book_detail_free_read_media;
        }
        TextTool.setText(btnShidu, res.getString(shiduId));
    }

    public static void setDetailTVRead(TextView read, int type, Resources res) {
        // Types 2 and 3 use the media read label, and every other type the plain read label.
        if (type == 2 || type == 3) {
            TextTool.setText(read, res.getString(R.string.read_media));
        } else {
            TextTool.setText(read, res.getString(R.string.read));
        }
    }

    public static int[] calculateBookshelfSize() {
        // getDimension results are truncated by the int cast, while getDimensionPixelSize rounds
        // to whole pixels.
        int cardVertical = (int) MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.card_shadow_vertical);
        int cardHorizontal = (int) MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.card_shadow_horizontal);
        int btnDeleteShadowSize = (int) MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.bs_book_btn_delete_size);
        int itemLayoutMarginT = (int) MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.bs_item_layout_margin_t);
        int originalWidth = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_book_bg_width);
        int itemLayoutMarginH = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_item_layout_margin_h);

        // Full cell width is the cover width plus horizontal margins and shadows on both sides.
        int originalItemBgWidth = originalWidth + itemLayoutMarginH * 2 + cardHorizontal * 2;

        int oriW;
        int oriH;
        int rlW;
        int rlH;

        DisplayMetrics dm = DimensionTool.getDisplayMetrics();
        int screenWidth = dm.widthPixels;

        // Columns are 6 on landscape pads, 4 on portrait pads and 3 on phones. When the screen is
        // no wider than that many full cells, the cover shrinks to an equal share minus margins
        // and shadows; otherwise it keeps its resource width. Example on a phone: cover 400,
        // margin 10, shadow 5, screen 1080. Then 430 * 3 = 1290 exceeds 1080, so oriW = 360 - 20 -
        // 10 = 330.
        if (DimensionTool.isPad()) {
            if (DimensionTool.isLandscape()) {
                if (screenWidth <= originalItemBgWidth * 6) {
                    oriW = screenWidth / 6 - itemLayoutMarginH * 2 - cardHorizontal * 2;
                } else {
                    oriW = originalWidth;
                }
            } else {
                if (screenWidth <= originalItemBgWidth * 4) {
                    oriW = screenWidth / 4 - itemLayoutMarginH * 2 - cardHorizontal * 2;
                } else {
                    oriW = originalWidth;
                }
            }
        } else {
            if (screenWidth <= originalItemBgWidth * 3) {
                oriW = screenWidth / 3 - itemLayoutMarginH * 2 - cardHorizontal * 2;
            } else {
                oriW = originalWidth;
            }
        }

        // Height is 1.3 times the width, truncated, so 330 gives 429. The cell adds the shadows
        // and delete button to the width and the shadows and top margin to the height. The array
        // order is {oriW, oriH, cardVertical, cardHorizontal, rlW, rlH}.
        oriH = (int) (oriW * 1.3);
        rlW = oriW + cardHorizontal * 2 + btnDeleteShadowSize;
        rlH = oriH + cardVertical * 2 + itemLayoutMarginT;
        return new int[] {oriW, oriH, cardVertical, cardHorizontal, rlW, rlH};
    }

    public static int[] calculateRecordSize(int oriW, int oriH, int rland2W, int rland2H, int land4W, int land4H, int portMarginT_2, int portMarginT_4, int screenWidth, double ratio) {
        // Parameters are reassigned only as locals, so callers see new sizes only through the
        // returned array {oriW, oriH, rland2W, rland2H, land4W, land4H}. When the screen is wider
        // than the column count times oriW, the inputs come back unchanged.
        if (DimensionTool.isPad()) {
            if (DimensionTool.isLandscape()) {
                if (screenWidth <= oriW * 6) {
                    // Landscape pads split the width less 40 px into 6 columns and portrait pads
                    // into 5; phones use 4 columns and 20 px.
                    oriW = (screenWidth - 40) / 6;
                    oriH = (int)(oriW * ratio);
                    rland2H = oriH - portMarginT_2;
                    rland2W = (int)(rland2H / ratio);
                    land4H = oriH - portMarginT_4;
                    land4W = (int) (land4H / ratio);
                }
            } else {
                if (screenWidth <= oriW * 5) {
                    oriW = (screenWidth - 40) / 5;
                    oriH = (int)(oriW * ratio);
                    rland2H = oriH - portMarginT_2;
                    rland2W = (int)(rland2H / ratio);
                    land4H = oriH - portMarginT_4;
                    land4W = (int) (land4H / ratio);
                }
            }
        } else {
            // Example with screen 1000, oriW 300, ratio 1.3 and portMarginT_2 of 20. Since 1200 is
            // not below 1000, oriW becomes 980 / 4 = 245 and oriH becomes 318. Then rland2H is 298
            // and rland2W is 229, keeping the ratio after the top margin is removed.
            if (screenWidth <= oriW * 4) {
                oriW = (screenWidth - 20) / 4;
                oriH = (int)(oriW * ratio);
                rland2H = oriH - portMarginT_2;
                rland2W = (int)(rland2H / ratio);
                land4H = oriH - portMarginT_4;
                land4W = (int) (land4H / ratio);
            }
        }
        return new int[] {oriW, oriH, rland2W, rland2H, land4W, land4H};
    }

    public static boolean isMedia(int itemType, int type) {
        // True only for itemType 1 with type 2 or 3.
        boolean isMedia = false;
        if (itemType == 1) {
            if (type == 2 || type == 3) {
                isMedia = true;
            }
        }
        return isMedia;
    }

    public static boolean isMedia(Goods goods) {
        boolean isMedia = false;

        // Only Book instances with type 2 or 3 count as media. Other Goods and null return false.
        if (goods instanceof Book) {
            int type = ((Book) goods).type;
            if (type == 2 || type == 3) {
                isMedia = true;
            }
        }

        return isMedia;
    }

    /**
     * 设置url与用户ID
     */
    public static String setUrlWithUserId(String baseUrl, int channelId, int userId, boolean isSeries) {
        // A series URL carries only userId; anything else carries serviceId then userId. For
        // example, channel 5 and user 7 give base + "?serviceId=5&userId=7".
        if (isSeries)
            return baseUrl + "?userId=" + userId;
        else
            return baseUrl + "?serviceId=" + channelId + "&userId=" + userId;
    }

    /**
     * 打开Url
     */
    public static boolean openUrl(String url, Activity activity) {
        boolean result = false;
        Intent intent = new Intent();
        // Web links open only when a member is logged in, with that member's id appended in the
        // series form, so the -1 channel is not used. Without a member the method returns false.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (MyApplication.instance.member != null) {
                Uri uri = Uri.parse(setUrlWithUserId(url, -1, MyApplication.instance.member.id, true));
                intent.setAction( Intent.ACTION_VIEW );
                intent.setData(uri);
                result = startIntent(activity, intent);
            }
        } else if (url.startsWith("tel:")) {
            // tel: opens the dialer with the number rather than calling directly.
            intent.setAction(  Intent.ACTION_DIAL );
            intent.setData( Uri.parse(url));
            result = startIntent(activity, intent);
        } else if (url.startsWith("mailto:")) {
            intent.setAction( Intent.ACTION_SENDTO );
            intent.setData( Uri.parse(url));
            result = startIntent(activity, intent);
        } else if (url.startsWith("sms:")) {
            // Everything after the first colon is kept, so "sms:123" becomes "smsto:123".
            String smsUrl = "smsto:" + url.substring(url.indexOf(":") + 1);
            if (smsUrl.startsWith("smsto:")) {
                intent.setAction( Intent.ACTION_SENDTO );
                intent.setData( Uri.parse(smsUrl));
                result = startIntent(activity, intent);
            }
        }
        // Returns false for any scheme not listed, for web links without a member, or when no app
        // can handle the intent.
        return result;
    }

    /**
     * 启动Intent
     */
    private static boolean startIntent(Activity activity, Intent intent) {
        boolean result = false;
        // Checking resolveActivity first means an intent no installed app handles is not started,
        // which would otherwise throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            result = true;
        }
        return result;
    }

    /**
     * 设置title主题色
     */
    public static void setTitleBarThemeColor(View v) {
        // Uses the application-wide theme color held on MyApplication.instance.
        v.setBackgroundColor(MyApplication.instance.themeColor);
    }

    public static void setDiscoverTVThemeColorDef(TextView btnPop, TextView btnCategory, View bgPop) {
        // The default state gives the category text the theme color and the pop button a
        // theme-colored background with white text. The background must be a GradientDrawable or
        // the cast fails.
        btnCategory.setTextColor(MyApplication.instance.themeColor);
        GradientDrawable colorPop = (GradientDrawable) bgPop.getBackground();
        colorPop.setColor(MyApplication.instance.themeColor);
        btnPop.setTextColor(Color.WHITE);
    }

    /**
     * 设置类别选中
     */
    public static void setCategorySelected(View v, TextView tvCategory) {
        // Selected tabs get a white background with theme-colored text, and unselected ones the
        // inverse. The four selected and unselected helpers share this rule.
        GradientDrawable colorCate = (GradientDrawable) v.getBackground();
        colorCate.setColor(Color.WHITE);
        tvCategory.setTextColor(MyApplication.instance.themeColor);
    }

    /**
     * 设置热销未选中
     */
    public static void setPopUnselected(View v, TextView tvPop) {
        // Same inverse colors as setCategoryUnselected, applied to the pop tab.
        GradientDrawable colorPop = (GradientDrawable) v.getBackground();
        colorPop.setColor(MyApplication.instance.themeColor);
        tvPop.setTextColor(Color.WHITE);
    }

    public static void setCategoryUnselected(View v, TextView tvCategory) {
        // Returns the category tab to a theme background with white text; the view's background
        // must be a GradientDrawable.
        GradientDrawable colorCate = (GradientDrawable) v.getBackground();
        colorCate.setColor(MyApplication.instance.themeColor);
        tvCategory.setTextColor(Color.WHITE);
    }

    public static void setPopSelected(View v, TextView tvPop) {
        // Same white background and theme text as setCategorySelected, applied to the pop tab.
        GradientDrawable colorPop = (GradientDrawable) v.getBackground();
        colorPop.setColor(Color.WHITE);
        tvPop.setTextColor(MyApplication.instance.themeColor);
    }
}
