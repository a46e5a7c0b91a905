/*
 * Callbacks a book-set channel view fires to open book or series details, start a payment with all
 * its price fields, follow a link or ask for login.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;

public interface BookSetChannelClickListener {
    void onClickBookDetail(Book book);

    void onClickToPay(int discountRate, int moneyType, int price, String priceTag, String shortPrice, String longPrice, int payType, String payText);

    void onClickSeriesDetailWithUrl(Series series);

    void onClickSeriesDetailNoUrl(Series series);

    void onClickToUrl(String url);

    void onClickToLogin();
}
