/*
 * Holds a flat set of public, mutable layout values, with no methods and no defaults beyond Java's
 * zero, so each field reads 0 until other code assigns it. Fields are grouped by name prefix
 * (normal, small, bigImg, smallImg, list, package and others), and each group's sizes, margins and
 * span count are meant to be read together. Every span count is an int; every other field is a
 * float.
 */
package com.bravano.vvportal.uidimension;

public class ChannelDimension {
    public float globalMarginH;
    public float globalMarginHSubtractShadow;
    public float globalMarginVSubtractShadow;
    public float normalMarginV;
    public float normalGroupMargin;
    public float normalMarginH;
    public float normalWidth;
    public float normalHeight;
    /**
     * An integer count, unlike the float sizes around it; it stays 0 unless assigned.
     */
    public int normalSpanCount;
    public float listPriceHeight;
    public float smallGroupMargin;
    public float smallMarginH;
    public float smallMarginV;
    public float smallWidth;
    public float smallHeight;

    public int smallSpanCount;
    public float firstChannelNotBigMargin;
    public float btnBigImgMargin;
    public float bigCoverIVRealWidth;
    public float bigCoverIVRealHeight;
    //big image
    public float bigImgWidth;
    public float bigImgHeight;
    public float bigImgMarginV;
    public int bigImgSpanCount;
    public float bigImgGroupMarginL;
    public float bigImgGroupMarginR;
    public float bigImgNameMargin;
    public float bigImgAuthorMargin;
    public float bigImgIntroMargin;
    public float bigImgPriceMargin;
    //small image
    public float smallImgWidth;
    public float smallImgHeight;
    public float smallImgMarginH;
    public float smallImgMarginV;
    public int smallImgSpanCount;
    public float smallImgGroupMarginL;
    public float smallImgGroupMarginR;
    public float smallImgNameMargin;
    public float smallImgAuthorMargin;
    public float smallImgIntroMargin;
    public float smallImgPriceMargin;

    //shadow
    public float shadowB;
    public float shadowL;
    //indicator
    public float imgIndicatorMarginT;
    public float listIndicatorMarginT;
    //btn
    public float btnSmallImgMargin;
    public float btnBigListMargin;
    public float btnBigListSize;
    public float btnSmallListMargin;
    public float btnSmallListSize;
    //list
    public int bigListSpanCount;
    public float bigListGroupMargin;
    public float bigListItemWidth;
    public float bigListItemHeight;
    public float bigListItemMarginH;
    public float bigListItemMarginV;

    public int smallListSpanCount;
    public float smallListGroupMargin;
    public float smallListItemWidth;
    public float smallListItemHeight;
    public float smallListItemMarginH;
    public float smallListItemMarginV;

    public float listPriceMargin;
    public float priceMarginL;

    public float tvListNameHeight;
    public float tvListNameMarginT;

    public float bigCoverVPRealHeight;

    /**
     * The package fields have no span count; they hold only sizes, margins and paddings.
     */
    public float packageMarginH;
    public float packageMarginB;
    public float packageBookWidth;
    public float packageBookHeight;

    public float packageContentPadBtnMargin;

    public float singleRVPadding;
    public float packageRVPadding;
    public float packageGroupWidth;
    public float packageGroupHeight;
}
