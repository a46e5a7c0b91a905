/*
 * Fills a ChannelDimension with pixel sizes for channel layouts. Fixed margins and item sizes come
 * from dimension resources, and item widths and heights are derived from the screen width or
 * height, span counts and resource aspect ratios. iniDimension is the entry point: it sets span
 * counts first, then global margins and shadows, then image, list and big-cover sizes, and
 * optionally package and store sizes. Each step reads fields that earlier steps wrote into the
 * shared ChannelDimension. Pad versus phone and landscape versus portrait, both queried from
 * DimensionTool, choose the span counts and the formulas for big covers and packages, while
 * isMedia swaps in media-specific resources.
 */
package com.bravano.vvportal.uidimension;

import android.content.res.Resources;

import com.bravano.vvportal.R;

/**
 * Has only static methods and keeps no state of its own; every result is written into the
 * ChannelDimension passed in, overwriting that instance in place.
 */
public class DimensionWorker {

    /**
     * Order matters here: setSpanCount must run first because the list and store calculations
     * divide by the span counts, and the global margins and shadowL must be set before
     * calculateImgSize and calculateListSize read them. Store fields are written only when
     * calculateStoreSize is true, and package fields only when isPackage is true; otherwise this
     * call leaves them untouched.
     */
    public static void iniDimension(Resources resources, ChannelDimension mDimension,
                                    boolean isPackage, boolean calculateStoreSize, boolean isMedia) {

        setSpanCount(mDimension);

        // The first-channel offset adds the title bar height to the not-big-banner margin, so the
        // single value covers both.
        mDimension.firstChannelNotBigMargin = resources.getDimension(R.dimen.first_channel_not_big_banner) + resources.getDimension(R.dimen.title_bar_height);

        mDimension.globalMarginH = resources.getDimension(R.dimen.global_margin_h);//各种不可见边距
        mDimension.globalMarginVSubtractShadow = resources.getDimension(R.dimen.global_margin_v_subtract_shadow);//各种不可见边距
        mDimension.globalMarginHSubtractShadow = resources.getDimension(R.dimen.global_margin_h_subtract_shadow);//各种不可见边距

        mDimension.listIndicatorMarginT = resources.getDimension(R.dimen.channel_item_margin_v);
        mDimension.imgIndicatorMarginT = resources.getDimension(R.dimen.channel_item_margin_v_subtract_shadow) ;

        // Shadows are stored before any sizing, because the later width formulas subtract shadowL
        // once per side of each item and the height formulas add shadowB twice.
        mDimension.shadowB = resources.getDimension(R.dimen.card_shadow_vertical);
        mDimension.shadowL = resources.getDimension(R.dimen.card_shadow_horizontal);

        //大图和小图
        calculateImgSize(resources, mDimension, isMedia);

        //列表
        calculateListSize(resources, mDimension, isMedia);

        //大封面
        calculateBigCoverAndPackageSize(resources, mDimension, isPackage, isMedia);

        //商店列表
        if (calculateStoreSize) {
            calculateSotreSize(resources, mDimension);
        }
    }

    /**
     * Reads big and small image item sizes and the margins for text and buttons. In media mode the
     * width also comes from the _media height resource, which makes those items square; otherwise
     * separate width and height resources are used.
     */
    private static void calculateImgSize(Resources resources, ChannelDimension mDimension, boolean isMedia) {
        mDimension.bigImgHeight = isMedia ? resources.getDimension(R.dimen.big_img_item_height_media) : resources.getDimension(R.dimen.big_img_item_height);//大图高度
        mDimension.bigImgWidth = isMedia ? resources.getDimension(R.dimen.big_img_item_height_media) : resources.getDimension(R.dimen.big_img_item_width);
        mDimension.bigImgMarginV = resources.getDimension(R.dimen.big_img_item_margin_v);

        mDimension.smallImgHeight = isMedia ? resources.getDimension(R.dimen.small_img_item_height_media) : resources.getDimension(R.dimen.small_img_item_height);
        mDimension.smallImgWidth = isMedia ? resources.getDimension(R.dimen.small_img_item_height_media) : resources.getDimension(R.dimen.small_img_item_width);
        mDimension.smallImgMarginV = resources.getDimension(R.dimen.small_img_item_margin_v);
        mDimension.smallImgMarginH = resources.getDimension(R.dimen.small_img_item_margin_h);

        // Each group margin gives back half of the horizontal gap between small items; for
        // example, globalMarginHSubtractShadow 32 and smallImgMarginH 16 give a left margin of 24.
        // The left side uses the shadow-subtracted global margin and the right side uses the plain
        // one.
        mDimension.smallImgGroupMarginL = mDimension.globalMarginHSubtractShadow - mDimension.smallImgMarginH / 2;
        mDimension.smallImgGroupMarginR = mDimension.globalMarginH - mDimension.smallImgMarginH / 2;

        // bigImgSpanCount is always 1, so no item gap is taken off the big image group margins.
        mDimension.bigImgGroupMarginL = mDimension.globalMarginHSubtractShadow;
        mDimension.bigImgGroupMarginR = mDimension.globalMarginH;

        mDimension.bigImgNameMargin = isMedia ? resources.getDimension(R.dimen.big_img_tv_name_margin_media) : resources.getDimension(R.dimen.big_img_tv_name_margin);
        mDimension.bigImgAuthorMargin = isMedia ? resources.getDimension(R.dimen.big_img_tv_author_margin_media) : resources.getDimension(R.dimen.big_img_tv_author_margin);
        mDimension.bigImgIntroMargin = isMedia ? resources.getDimension(R.dimen.big_img_tv_intro_margin_media) : resources.getDimension(R.dimen.big_img_tv_intro_margin);
        mDimension.bigImgPriceMargin = isMedia ? resources.getDimension(R.dimen.big_img_tv_price_margin_media) : resources.getDimension(R.dimen.big_img_tv_price_margin);

        mDimension.smallImgNameMargin = isMedia ? resources.getDimension(R.dimen.small_img_tv_name_margin_media) : resources.getDimension(R.dimen.small_img_tv_name_margin);
        mDimension.smallImgAuthorMargin = isMedia ? resources.getDimension(R.dimen.small_img_tv_author_margin_media) : resources.getDimension(R.dimen.small_img_tv_author_margin);
        mDimension.smallImgIntroMargin = isMedia ? resources.getDimension(R.dimen.small_img_tv_intro_margin_media) : resources.getDimension(R.dimen.small_img_tv_intro_margin);
        mDimension.smallImgPriceMargin = isMedia ? resources.getDimension(R.dimen.small_img_tv_price_margin_media) : resources.getDimension(R.dimen.small_img_tv_price_margin);

        mDimension.priceMarginL = resources.getDimension(R.dimen.book_price_divide_space);

        mDimension.btnBigImgMargin = isMedia ? resources.getDimension(R.dimen.btn_big_img_margin_media) : resources.getDimension(R.dimen.btn_big_img_margin);
        mDimension.btnSmallImgMargin = isMedia ? resources.getDimension(R.dimen.btn_small_img_margin_media) : resources.getDimension(R.dimen.btn_small_img_margin);
    }

    /**
     * Sizes store banner items for the normal and small rows. The screen width, minus both global
     * margins and the gaps between items, is split evenly across the span count, and the height is
     * then scaled by the ratio of the height and width resources.
     */
    private static void calculateSotreSize(Resources resources, ChannelDimension mDimension) {

        float screenWidth = DimensionTool.getWidthPX();

        float normalGroupMarginH = resources.getDimension(R.dimen.banner_normal_item_margin_h);
        float normalGroupMarginV = resources.getDimension(R.dimen.banner_normal_item_margin_v);
        float normalRequireHeight = resources.getDimension(R.dimen.banner_normal_item_height);
        float normalRequireWidth = resources.getDimension(R.dimen.banner_normal_item_width);
        float aspectRatioNormal = normalRequireHeight / normalRequireWidth;
        // Example: width 1080, globalMarginH 40, gap 20 and normalSpanCount 2 give (1080 - 80 -
        // 20) / 2 = 490, and an aspect ratio of 0.5 then gives a height of 245.
        float normalItemWidth = (screenWidth - mDimension.globalMarginH * 2 - normalGroupMarginH * (mDimension.normalSpanCount - 1)) / mDimension.normalSpanCount;
        float normalItemHeight = normalItemWidth * aspectRatioNormal;

        float smallGroupMarginH = resources.getDimension(R.dimen.banner_small_item_margin_h);
        float smallGroupMarginV = resources.getDimension(R.dimen.banner_small_item_margin_v);
        float smallRequireHeight = resources.getDimension(R.dimen.banner_small_item_height);
        float smallRequireWidth = resources.getDimension(R.dimen.banner_small_item_width);
        float aspectRatioSmall = smallRequireHeight / smallRequireWidth;
        float smallItemWidth = (screenWidth - mDimension.globalMarginH * 2 - smallGroupMarginH * (mDimension.smallSpanCount - 1)) / mDimension.smallSpanCount;
        float smallItemHeight = smallItemWidth * aspectRatioSmall;

        // As with the image groups, the outer margin gives back half the item gap.
        mDimension.normalGroupMargin = mDimension.globalMarginH - normalGroupMarginH / 2;
        mDimension.smallGroupMargin = mDimension.globalMarginH - smallGroupMarginH / 2;

        mDimension.normalHeight = normalItemHeight;
        mDimension.normalWidth = normalItemWidth;
        mDimension.normalMarginH = normalGroupMarginH;
        mDimension.normalMarginV = normalGroupMarginV;

        mDimension.smallHeight = smallItemHeight;
        mDimension.smallWidth = smallItemWidth;
        mDimension.smallMarginH = smallGroupMarginH;
        mDimension.smallMarginV = smallGroupMarginV;

    }

    /**
     * Reads list text and button metrics, then sizes small and big list items to fill the screen
     * width for their span counts. In media mode the small and big items become square, because
     * their widths reuse the height resources.
     */
    private static void calculateListSize(Resources resources, ChannelDimension mDimension, boolean isMedia) {

        mDimension.tvListNameMarginT = resources.getDimension(R.dimen.banner_slider_book_name_margin_t);
        mDimension.tvListNameHeight = resources.getDimension(R.dimen.tv_list_name_height);

        mDimension.btnSmallListMargin = isMedia ? resources.getDimension(R.dimen.btn_small_list_margin_media) : resources.getDimension(R.dimen.btn_small_list_margin);
        mDimension.btnBigListMargin = isMedia ? resources.getDimension(R.dimen.btn_big_list_margin_media) : resources.getDimension(R.dimen.btn_big_list_margin);
        mDimension.btnSmallListSize = resources.getDimension(R.dimen.btn_small_img_size);
        mDimension.btnBigListSize = resources.getDimension(R.dimen.btn_small_img_size);

        mDimension.listPriceHeight = resources.getDimension(R.dimen.tv_store_price_height);
        mDimension.listPriceMargin = resources.getDimension(R.dimen.banner_slider_book_price_margin_t);

        float screenWidth = DimensionTool.getWidthPX();

        float smallRequireHeight = isMedia ? resources.getDimension(R.dimen.small_list_item_height_media) : resources.getDimension(R.dimen.small_list_item_height);
        float smallRequireWidth = isMedia ? resources.getDimension(R.dimen.small_list_item_height_media) : resources.getDimension(R.dimen.small_list_item_width);
        float smallGroupMarginH = resources.getDimension(R.dimen.small_list_item_margin_h);
        float smallGroupMarginV = resources.getDimension(R.dimen.small_list_item_margin_v);

        float bigRequireHeight = isMedia ? resources.getDimension(R.dimen.big_list_item_height_media) : resources.getDimension(R.dimen.big_list_item_height);
        float bigRequireWidth = isMedia ? resources.getDimension(R.dimen.big_list_item_height_media) : resources.getDimension(R.dimen.big_list_item_width);
        float bigGroupMarginH = resources.getDimension(R.dimen.big_list_item_margin_h);
        float bigGroupMarginV = resources.getDimension(R.dimen.big_list_item_margin_v);

        float aspectRatioSmall = smallRequireHeight / smallRequireWidth;
        float aspectRatioBig = bigRequireHeight / bigRequireWidth;

        //减去所有不可见边距，包括shadow
        float smallListItemWidth = (screenWidth - mDimension.globalMarginHSubtractShadow * 2 - smallGroupMarginH * (mDimension.smallListSpanCount - 1) - mDimension.shadowL * 2 * mDimension.smallListSpanCount)
                / mDimension.smallListSpanCount;
        // Example for the width above: screen 1080, globalMarginHSubtractShadow 32, gap 12,
        // shadowL 4 and three columns give (1080 - 64 - 24 - 24) / 3 = 322.67. Each item loses 4
        // px of shadow on each side, and the height then follows from the aspect ratio.
        float smallListItemHeight = smallListItemWidth * aspectRatioSmall;

        float bigListItemWidth = (screenWidth - mDimension.globalMarginHSubtractShadow * 2 - bigGroupMarginH * (mDimension.bigListSpanCount - 1) - mDimension.shadowL * 2 * mDimension.bigListSpanCount)
                / mDimension.bigListSpanCount;
        float bigListItemHeight = bigListItemWidth * aspectRatioBig;

        mDimension.smallListItemWidth = smallListItemWidth;
        mDimension.smallListItemHeight = smallListItemHeight;
        mDimension.smallListItemMarginH = smallGroupMarginH;
        mDimension.smallListItemMarginV = smallGroupMarginV;

        mDimension.bigListItemWidth = bigListItemWidth;
        mDimension.bigListItemHeight = bigListItemHeight;
        mDimension.bigListItemMarginH = bigGroupMarginH;
        mDimension.bigListItemMarginV = bigGroupMarginV;

        // Both list group margins take off half the item gap, mirroring the image groups.
        mDimension.bigListGroupMargin = mDimension.globalMarginHSubtractShadow - mDimension.bigListItemMarginH / 2;
        mDimension.smallListGroupMargin = mDimension.globalMarginHSubtractShadow - mDimension.smallListItemMarginH / 2;
    }

    /**
     * Takes the big cover's height-to-width ratio from resources (square in media mode) and
     * collects the indicator and action-button metrics. It then sizes the big cover and, only for
     * package books, the package grid. The indicator height is twice the indicator radius.
     */
    private static void calculateBigCoverAndPackageSize(Resources resources, ChannelDimension mDimension,
                                                        boolean isPackageBook, boolean isMedia) {

        float requireHeight = isMedia ? resources.getDimension(R.dimen.iv_big_cover_height_media) : resources.getDimension(R.dimen.iv_big_cover_height);
        float requireWidth = isMedia ? resources.getDimension(R.dimen.iv_big_cover_height_media) : resources.getDimension(R.dimen.iv_big_cover_width);
        float aspectRatio = requireHeight / requireWidth;

        float bcWidgetMarginHorizontal = resources.getDimension(R.dimen.iv_big_cover_margin_h);

        float bigCoverIndicatorMarginBottom = resources.getDimension(R.dimen.big_cover_indicator_fake_margin_b);
        float indicatorHeight = resources.getDimension(R.dimen.indicator_radius) * 2;
        float bigCoverIndicatorMarginTop = isMedia ? resources.getDimension(R.dimen.indicator_big_cover_margin_t_media) : resources.getDimension(R.dimen.indicator_big_cover_margin_t);


        float btnSize = resources.getDimension(R.dimen.btn_book_set_action_size);
        float btnMargin = resources.getDimension(R.dimen.btn_big_cover_action_margin_subtract_shadow);

        setBigCoverIVRealWidthAndHeight(mDimension, btnSize, btnMargin,
                bcWidgetMarginHorizontal, bigCoverIndicatorMarginTop, bigCoverIndicatorMarginBottom,
                indicatorHeight, aspectRatio);

        if (isPackageBook)
            setPackageSize(resources, mDimension, btnSize, bcWidgetMarginHorizontal, bigCoverIndicatorMarginBottom,
                    indicatorHeight, isMedia);
    }

    /**
     * Fits the big cover image to the screen height on a landscape pad and to the screen width in
     * every other case. It then derives the pager height and the vertical padding that centres a
     * single cover.
     */
    private static void setBigCoverIVRealWidthAndHeight(ChannelDimension mDimension, float btnSize, float btnMargin,
                                                        float bcWidgetMarginHorizontal,
                                                        float bigCoverIndicatorMarginTop, float bigCoverIndicatorMarginBottom,
                                                        float indicatorHeight,
                                                        float aspectRatio) {

        float bigCoverIVRealHeight, bigCoverIvRealWidth;
        // On a landscape pad the height is the screen height minus the status bar, less the
        // indicator margins, the indicator and the bottom shadow, each counted twice. For example,
        // 1500 - (20 + 30 + 10 + 5) * 2 = 1370, and a ratio of 0.75 gives a width of 1826.67.
        if (DimensionTool.isPad() && DimensionTool.isLandscape()) {
            //横屏大封面图使用实际手机屏幕高度进行计算
            bigCoverIVRealHeight =
                    DimensionTool.getHeightPxSubStatusBar() - (bigCoverIndicatorMarginTop + bigCoverIndicatorMarginBottom + indicatorHeight + mDimension.shadowB) * 2;
            bigCoverIvRealWidth = bigCoverIVRealHeight / aspectRatio;
        } else {
            // In the other cases the width is the screen width minus the margin and side shadow on
            // both sides, e.g. 1080 - (40 + 5) * 2 = 990; a ratio of 0.5 then gives a height of
            // 495.
            bigCoverIvRealWidth = DimensionTool.getWidthPX() -
                    (bcWidgetMarginHorizontal + mDimension.shadowL) * 2;
            bigCoverIVRealHeight = bigCoverIvRealWidth * aspectRatio;
        }

        //加上阴影
        float bigCoverVPRealHeight;
        // On phones the pager height also adds the action button size and its margin; on pads it
        // holds only the cover plus its top and bottom shadow.
        if (DimensionTool.isPad())
            bigCoverVPRealHeight = bigCoverIVRealHeight + mDimension.shadowB * 2;
        else
            bigCoverVPRealHeight = bigCoverIVRealHeight + mDimension.shadowB * 2 + btnSize + btnMargin;

        //单张的padding值
        float resultHeight = DimensionTool.getHeightPxSubStatusBar();
        // The vertical space left after the shadowed cover is split equally between the two sides,
        // e.g. (1800 - 495 - 10) / 2 = 647.5.
        float singleRVPadding = (resultHeight - bigCoverIVRealHeight - mDimension.shadowB * 2) / 2;

        //检测一次padding是否可以容纳下指示器和按钮
        singleRVPadding = reCalculateSingleRVPadding(btnMargin, btnSize, bigCoverIndicatorMarginTop, bigCoverIndicatorMarginBottom, indicatorHeight, singleRVPadding, mDimension.shadowB);

        mDimension.bigCoverIVRealHeight = bigCoverIVRealHeight;
        mDimension.bigCoverIVRealWidth = bigCoverIvRealWidth;
        mDimension.singleRVPadding = singleRVPadding;

        mDimension.bigCoverVPRealHeight = bigCoverVPRealHeight;
    }

    /**
     * Returns the padding unchanged unless it is smaller than the space needed by the indicator
     * margins, the indicator and, on phones only, the action button. Even then it changes only
     * when the padding is below that need minus the indicator bottom margin. In that case it is
     * lowered by the shortfall plus 10.
     */
    private static float reCalculateSingleRVPadding(float btnMargin, float btnSize, float bigCoverIndicatorMarginTop,
                                                    float bigCoverIndicatorMarginBottom, float indicatorHeight,
                                                    float singleRVPadding, float shadowB) {
        float requirePadding;

        if (DimensionTool.isPad())
            requirePadding = bigCoverIndicatorMarginTop + bigCoverIndicatorMarginBottom + indicatorHeight;
        else
            requirePadding = bigCoverIndicatorMarginTop + bigCoverIndicatorMarginBottom + indicatorHeight + btnMargin + btnSize;

        if (singleRVPadding < requirePadding) {

            // Phone example: margins 20 and 30, indicator 10, button margin 15 and size 60 need
            // 135. Padding 100 gives insufficientSpace 105 and a count of 5, so the result is 100
            // - 5 - 10 = 85. Padding 110 gives a count of -5 and stays 110.
            float insufficientSpace = requirePadding - bigCoverIndicatorMarginBottom;

            float insufficientCount = insufficientSpace - singleRVPadding;

            if (insufficientCount > 0) {
                //还差一些，就向上移动按钮和阴影
                float extraMargin = 10;

                singleRVPadding = singleRVPadding - insufficientCount - extraMargin;
            }
        }

        return singleRVPadding;
    }

    /**
     * Sizes the package-book grid. On a landscape pad it uses three columns and two rows fitted to
     * the screen height; otherwise it uses two by two fitted to the screen width. It also computes
     * the side space beside the grid for the action button and the vertical padding that centres
     * the grid. btnMargin is read again from the same resource the caller uses.
     */
    private static void setPackageSize(Resources resources, ChannelDimension mDimension,
                                       float btnSize, float bcWidgetMarginHorizontal, float bigCoverIndicatorMarginBottom, float indicatorHeight, boolean isMedia) {
        float packageBookRequireHeight = resources.getDimension(R.dimen.package_book_height);
        float packageBookRequireWidth = resources.getDimension(R.dimen.package_book_width);
        float packageTextHeight = resources.getDimension(R.dimen.package_text_height);
        float packageTextMarginTop = resources.getDimension(R.dimen.package_text_margin_t);
        float aspectRatio = packageBookRequireHeight / packageBookRequireWidth;
        float bpsGroupMarginHorizontal = resources.getDimension(R.dimen.package_group_margin_h);
        float bpsMarginHorizontal = resources.getDimension(R.dimen.package_item_margin_horizontal);
        float bpsMarginVertical = resources.getDimension(R.dimen.package_item_margin_vertical);
        float bpsMarginBottom = resources.getDimension(R.dimen.vp_book_package_margin_b);
        float btnMargin = resources.getDimension(R.dimen.btn_big_cover_action_margin_subtract_shadow);

        float realPSHeight, realPSWidth;
        float realPSGroupHeight, realPSGroupWidth, btnPadding, RVPadding;
        // Each book's height is half of the screen height left after removing, twice over, the
        // bottom margins, indicator, label text, shadows and row gap. The width follows from the
        // aspect ratio, and the group spans three shadowed books plus two gaps.
        if (DimensionTool.isPad() && DimensionTool.isLandscape()) {
            //横屏套书使用实际手机屏幕高度进行计算
            realPSHeight = (DimensionTool.getHeightPxSubStatusBar() - (bpsMarginBottom + bigCoverIndicatorMarginBottom
                    + indicatorHeight + packageTextHeight + packageTextMarginTop + mDimension.shadowB * 2 + bpsMarginVertical) * 2) / 2;
            realPSWidth = realPSHeight / aspectRatio;

            realPSGroupHeight = (realPSHeight + packageTextMarginTop + packageTextHeight + bpsMarginVertical + mDimension.shadowB * 2) * 2;
            realPSGroupWidth = (realPSWidth + mDimension.shadowL * 2) * 3 + bpsMarginHorizontal * 2;
            // btnPadding is the space on each side of the centred grid, minus the button and its
            // margin; it goes negative when the grid is wider than the screen allows.
            btnPadding = (DimensionTool.getWidthPX() - realPSGroupWidth) / 2 - btnSize - btnMargin;
            RVPadding = (DimensionTool.getHeightPxSubStatusBar() - realPSGroupHeight) / 2;

        } else {
            // Two books per row share the width left after both outer margins, one gap and four
            // side shadows, e.g. (1080 - (40 + 20) * 2 - 20 - 20) / 2 = 460.
            realPSWidth = (DimensionTool.getWidthPX() - (bcWidgetMarginHorizontal + bpsGroupMarginHorizontal) * 2 - bpsMarginHorizontal - mDimension.shadowL * 4) / 2;
            realPSHeight = realPSWidth * aspectRatio;


            // The group height is two rows of book, label and shadows plus one row gap; RVPadding
            // then centres that group vertically.
            realPSGroupHeight = (realPSHeight + packageTextHeight + packageTextMarginTop + mDimension.shadowB * 2) * 2 + bpsMarginVertical;
            realPSGroupWidth = (realPSWidth + mDimension.shadowL * 2) * 2 + bpsMarginHorizontal;

            btnPadding = (DimensionTool.getWidthPX() - realPSGroupWidth) / 2 - btnSize - btnMargin;
            RVPadding = (DimensionTool.getHeightPxSubStatusBar() - realPSGroupHeight) / 2;
        }

        RVPadding = reCalculatePackageRVPadding(bigCoverIndicatorMarginBottom, indicatorHeight, RVPadding, bpsMarginBottom);

        mDimension.packageBookWidth = realPSWidth;
        mDimension.packageBookHeight = realPSHeight;

        mDimension.packageGroupHeight = realPSGroupHeight;
        mDimension.packageGroupWidth = realPSGroupWidth;
        mDimension.packageRVPadding = RVPadding;
        mDimension.packageContentPadBtnMargin = btnPadding;

        mDimension.packageMarginH = bpsMarginHorizontal;
        // packageMarginB stores the vertical gap between rows, not the vp_book_package_margin_b
        // value.
        mDimension.packageMarginB = bpsMarginVertical;
    }

    /**
     * Follows the same rule as reCalculateSingleRVPadding. Because the bottom margin is added and
     * then taken away, the padding changes only when it is below bpsMarginBottom +
     * indicatorHeight. For example, with 40 and 10, a padding of 45 falls short by 5 and becomes
     * 45 - 5 - 10 = 30.
     */
    private static float reCalculatePackageRVPadding(float bigCoverIndicatorMarginBottom, float indicatorHeight, float RVPadding, float bpsMarginBottom) {
        float requirePadding = bpsMarginBottom + indicatorHeight + bigCoverIndicatorMarginBottom;

        if (RVPadding < requirePadding) {

            float insufficientSpace = requirePadding - bigCoverIndicatorMarginBottom;

            float insufficientCount = insufficientSpace - RVPadding;

            if (insufficientCount > 0) {
                //还差一些，就向上移动按钮和阴影
                float extraMargin = 10;

                RVPadding = RVPadding - insufficientCount - extraMargin;
            }
        }

        return RVPadding;
    }


    /**
     * Can also be called on its own; iniDimension calls it before any width calculation. Each
     * count set here is at least 1, which the divisions in calculateListSize and
     * calculateSotreSize rely on. Pads get more columns than phones, and landscape pads get more
     * list columns than portrait ones.
     */
    public static void setSpanCount(ChannelDimension mDimension) {

        mDimension.bigImgSpanCount = 1;
        if (DimensionTool.isPad()) {
            mDimension.normalSpanCount = 2;

            mDimension.smallSpanCount = 4;
            mDimension.smallImgSpanCount = 2;

            if (DimensionTool.isLandscape()) {

                mDimension.bigListSpanCount = 4;
                mDimension.smallListSpanCount = 6;
            } else {
                mDimension.bigListSpanCount = 3;
                mDimension.smallListSpanCount = 5;
            }
        } else {
            mDimension.normalSpanCount = 1;

            mDimension.smallSpanCount = 2;
            mDimension.smallImgSpanCount = 1;

            mDimension.bigListSpanCount = 2;
            mDimension.smallListSpanCount = 3;
        }
    }
}
