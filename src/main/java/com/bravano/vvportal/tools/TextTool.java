/*
 * Text helpers for views and input checks. The literal string "null" is treated like an empty one
 * when setting text. Accounts are checked as a mobile number or an email, and passwords by length.
 * Prices are written with the rmb string resource, and an original price is hidden when it is zero
 * or not above the current one. calculateDiscountPrice picks the price valid at the app's server
 * time.
 */
package com.bravano.vvportal.tools;

import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextTool {
    public static void setText(TextView tv, String text) {
        // The literal string "null" is also blanked, as from a serialized missing value.
        if (TextUtils.isEmpty(text) || text.equals("null")) {
            tv.setText("");
        } else {
            tv.setText(text);
        }
    }

    public static boolean checkAccount(String account) {
        Pattern p = Pattern.compile("^[1][2-9][0-9]{9}$");
        Matcher m = p.matcher(account);
        boolean isMobileLogin = m.matches();
        return isMobileLogin ?
                true : Pattern.compile("^[A-Z0-9a-z\\._%+-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z]{2,4}$").matcher(account).matches();
    }

    /**
     * Whether id is one whole entry of a comma-separated id string, so 12 is not found in "112,5".
     */
    public static boolean idStrContainsId(String idStr, int id) {
        // An empty idStr becomes ",," and so never contains any id.
        return ("," + idStr + ",").contains("," + id + ",");
    }

    public static String checkStrEmpty(String str) {
        return TextUtils.isEmpty(str) || str.equals("null") ? "" : str;
    }

    public static boolean checkPassword(String account) {
        // Any 6 to 16 characters; "." does not match line terminators by default, so a password
        // containing a newline fails.
        Pattern p = Pattern.compile("^.{6,16}$");
        Matcher m = p.matcher(account);
        return m.matches();
    }

    /**
     * Zero blanks the view. Otherwise the double is joined with Java's default text, so 10 shows
     * as "10.0" after the rmb prefix.
     */
    public static void setCurPrice(Resources res, TextView tvCurPrice, double priceAfterDisCount) {
        if (priceAfterDisCount == 0) {
            tvCurPrice.setText("");
        } else
            tvCurPrice.setText(res.getString(R.string.rmb) + priceAfterDisCount);
    }

    public static void setOriPricePriceWithRmbAndCompare(Resources res, TextView tvOriPrice, double oriPrice, double curPrice) {
        // The original price shows only when strictly above the current one: 20 against 15 is
        // shown, 15 against 15 is blank.
        if (oriPrice == 0 || oriPrice <= curPrice) {
            tvOriPrice.setText("");
        } else {
            TextTool.setText(tvOriPrice, res.getString(R.string.rmb) + oriPrice);
        }
    }

    public static void setOriPriceWithRmb(Resources res, TextView tvOriPrice, double bkOriPrice) {
        if (bkOriPrice == 0) {
            tvOriPrice.setText("");
        } else {
            TextTool.setText(tvOriPrice, res.getString(R.string.rmb) + bkOriPrice);
        }
    }

    /**
     * Same rule as the rmb variant, but the prefix comes from the ori_price_rmb resource.
     */
    public static void setOriPriceWithWordAndCompare(Resources res, TextView tvOriPrice, double oriPrice, double curPrice) {
        if (oriPrice == 0 || oriPrice <= curPrice) {
            tvOriPrice.setText("");
        } else {
            TextTool.setText(tvOriPrice, res.getString(R.string.ori_price_rmb) + oriPrice);
        }
    }

    public static void setOriPriceWithWord(Resources res, TextView tvOriPrice, double oriPrice) {
        if (oriPrice == 0) {
            tvOriPrice.setText("");
        } else {
            TextTool.setText(tvOriPrice, res.getString(R.string.ori_price_rmb) + oriPrice);
        }
    }

    public static void setBtnFreeBgFree(Resources res, TextView tvBtnFree) {
        tvBtnFree.setBackground(res.getDrawable(R.drawable.bg_corner_free_pay));
    }

    public static void setBtnFreeBgPay(Resources res, TextView tvBtnFree) {
        tvBtnFree.setBackground(res.getDrawable(R.drawable.bg_corner_price));
    }

    /**
     * The discount applies only when start, end and price are all nonzero and server time is
     * strictly inside the window. With start 100 and end 200, a server time of 100 or 200 still
     * returns curPrice.
     */
    public static double calculateDiscountPrice(Book b) {
        double discountPrice;
        if (b.discountStart != 0 && b.discountEnd != 0 && b.discountPrice != 0) {
            if (MyApplication.instance.serverTime > b.discountStart && MyApplication.instance.serverTime < b.discountEnd) {
                discountPrice = b.discountPrice;
            } else {
                discountPrice = b.curPrice;
            }
        } else {
            discountPrice = b.curPrice;
        }
        return discountPrice;
    }
}
