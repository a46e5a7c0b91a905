/*
 * Lays out a bookshelf header of up to six reading-record slots, each a group holding a
 * NetworkImageView cover, and routes cover taps to an OnRecordClickListener. The constructor
 * computes slot sizes from dimension resources and the screen width, then looks up views, wires
 * clicks and sets group heights. bindModel must run before any tap, because onClick reads the
 * records list it stores. Slots 4 and 5 exist only on a pad, so every loop over the arrays skips
 * null entries. setBg can be called on its own to swap the header background for a bitmap.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.UIWorker;

import java.util.ArrayList;

public class BookshelfHeadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Consulted in onClick; while its getIsShowAndHideWhileIsShow returns true, cover taps are
     * ignored entirely.
     */
    private final OnBSLongClickListener mLongClickListener;
    /**
     * Must be set through setOnRecordClickListener before a cover is tapped, as recordClick calls
     * it without a null check.
     */
    private OnRecordClickListener mOnRecordClickListener;
    private View bgView;
    private View bgMask;
    private View defGroup;
    private View[] groupArr;
    private NetworkImageView[] ivArr;
    /**
     * Pixel sizes after setWidthHeight rescales them: the "2" pair applies to slot index 1, the
     * "4" pair to slot index 3, and the plain pair to every other slot.
     */
    private int originalWidth;
    private int originalHeight;
    private int original2Width;
    private int original2Height;
    private int original4Width;
    private int original4Height;
    private double ratio;
    private static final int SIZE = 6;

    private ArrayList<Book> records;

    public BookshelfHeadHolder(View itemView, OnBSLongClickListener longClickListener) {
        super(itemView);
        mLongClickListener = longClickListener;

        ivArr = new NetworkImageView[SIZE];
        groupArr = new View[SIZE];
        // Order matters: ratio must exist before setWidthHeight passes it on, and the sizes must
        // be final before setGroupSize reads them; getViews must fill both arrays before setViews
        // and setGroupSize walk them.
        initWidthRatio();
        setWidthHeight();
        getViews(itemView);
        setViews();
        setGroupSize();
    }

    private void initWidthRatio() {
        // Ratio handed to UIWorker.calculateRecordSize: pads use 1.33 and other devices 1.34.
        ratio = 1.34;

        if (DimensionTool.isPad()) {
            ratio = 1.33;
        }
    }

    private void setWidthHeight() {
        Resources res = MyApplication.instance.getResources();
        originalWidth = (int) res.getDimension(R.dimen.bs_read_record_odd_width);
        originalHeight = (int) res.getDimension(R.dimen.bs_read_record_odd_height);

        original2Width = (int) res.getDimension(R.dimen.bs_read_record2_odd_width);
        original2Height = (int) res.getDimension(R.dimen.bs_read_record2_odd_height);

        original4Width = (int) res.getDimension(R.dimen.bs_read_record4_odd_width);
        original4Height = (int) res.getDimension(R.dimen.bs_read_record4_odd_height);

        int record2MarginT = (int) res.getDimension(R.dimen.bs_read_record2_margin_t);
        int record4MarginT = (int) res.getDimension(R.dimen.bs_read_record4_margin_t);

        DisplayMetrics displayMetrics = DimensionTool.getDisplayMetrics();
        // The resource sizes are only inputs; the six returned values, computed against the screen
        // width in pixels, replace them in the order passed, width then height for the plain, 2
        // and 4 slots.
        int[] values = UIWorker.calculateRecordSize(originalWidth, originalHeight, original2Width, original2Height
                , original4Width, original4Height, record2MarginT, record4MarginT, displayMetrics.widthPixels, ratio);

        originalWidth = values[0];
        originalHeight = values[1];
        original2Width = values[2];
        original2Height = values[3];
        original4Width = values[4];
        original4Height = values[5];
    }

    private void getViews(View itemView) {
        bgView = itemView;
        bgMask = itemView.findViewById(R.id.bs_bg_mask);
        defGroup = itemView.findViewById(R.id.bs_header_group);

        groupArr[0] = itemView.findViewById(R.id.rl_read_record1);
        groupArr[1] = itemView.findViewById(R.id.rl_read_record2);
        groupArr[2] = itemView.findViewById(R.id.rl_read_record3);
        groupArr[3] = itemView.findViewById(R.id.rl_read_record4);

        // Phones get four slots; only on a pad are two more looked up, otherwise indices 4 and 5
        // stay null.
        if (DimensionTool.isPad()) {
            groupArr[4] = itemView.findViewById(R.id.rl_read_record5);
            groupArr[5] = itemView.findViewById(R.id.rl_read_record6);
        }

        for (int i = 0; i < groupArr.length; i++) {
            View group = groupArr[i];
            if (group != null) {
                ivArr[i] = (NetworkImageView) group.findViewById(R.id.iv_read_record);
                // The tag is the slot index, which onClick uses to pick the matching entry in
                // records.
                ivArr[i].setTag(i);
            }
        }
    }

    private void setViews() {
        for (NetworkImageView iv : ivArr) {
            if (iv != null) iv.setOnClickListener(this);
        }
    }

    private void setGroupSize() {
        for (int i = 0; i < groupArr.length; i++) {
            View group = groupArr[i];
            if (group == null) continue;

            // Group heights follow the same per-index rule as setIVSize: indices 1 and 3 get their
            // own heights, every other slot the plain height.
            int h = i == 1 ? original2Height :
                    i == 3 ? original4Height :
                            originalHeight;
            // Passing -1 as the width leaves the group's width as laid out.
            setIVHeight(group, h, -1);
        }
    }

    private void setIVHeight(View v, int h, int w) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();

        // -1 means keep the current width.
        if (w != -1) lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
    }

    public void bindModel(ArrayList<Book> records) {
        this.records = records;
        boolean isLand = DimensionTool.isLandscape();
        int recordSize = records.size();

        // Sizes are applied before visibility changes, so shown covers already have their final
        // layout.
        setIVSize(recordSize);

        // With no records the default group is shown over a plain background; otherwise it is
        // hidden and the background is left as it is.
        if (recordSize == 0) {
            //无书籍记录
            setBg(null, true);
        } else {
            defGroup.setVisibility(View.GONE);
        }

        hideIV(recordSize);

        setCover(records, isLand, recordSize);
    }

    private void setIVSize(int recordSize) {
        // Marks which of the first six records are of type 2 or 3; those covers are drawn square.
        // Records past the sixth are ignored here.
        boolean[] bool = new boolean[SIZE];
        for (int i = 0; i < recordSize; i++) {
            if (i < SIZE) {
                Book book = records.get(i);
                bool[i] = book.type == 2 || book.type == 3;
            }
        }

        for (int i = 0; i < SIZE; i++) {
            int w = i == 1 ? original2Width :
                    i == 3 ? original4Width :
                            originalWidth;

            // Square covers take a height equal to their width; for example, a type 3 book in slot
            // 1 gets original2Width for both sides.
            int h = bool[i] ? w :
                    i == 1 ? original2Height :
                            i == 3 ? original4Height :
                                    originalHeight;

            NetworkImageView view = ivArr[i];

            // Unlike setGroupSize, this sets the image width as well as its height.
            if (view != null) setIVHeight(view, h, w);
        }
    }

    public void setBg(Bitmap bm, boolean showDef) {
        // A bitmap replaces the background and turns on the mask over it, and the default group is
        // always hidden.
        if (bm != null) {
            BitmapDrawable bd = new BitmapDrawable(MyApplication.instance.getResources(), bm);
            bgView.setBackground(bd);
            bgMask.setVisibility(View.VISIBLE);
            defGroup.setVisibility(View.GONE);
        } else {
            // Without a bitmap the background falls back to the bg_bs_header colour and the mask
            // is removed; showDef alone decides whether the default group shows.
            bgView.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.bg_bs_header));
            bgMask.setVisibility(View.GONE);
            if (showDef) {
                defGroup.setVisibility(View.VISIBLE);
            } else {
                defGroup.setVisibility(View.GONE);
            }
        }
    }

    private void hideIV(int size) {
        // Walks down from the last slot to the first unused one; with three records slots 5, 4 and
        // 3 are hidden, and with six or more nothing is.
        for (int j = SIZE - 1; j >= size; j--) {
            View group = groupArr[j];
            if (group != null) group.setVisibility(View.GONE);
        }
    }

    private void setCover(ArrayList<Book> records, boolean isLand, int size) {
        for (int i = 0; i < size; i++) {
            View group = groupArr[i];

            if (group == null) continue;

            Book book = records.get(i);

            boolean setCover;
            // The sixth slot (index 5, pad only) is shown only in landscape; in portrait it is
            // hidden and its cover is not loaded.
            if (i == SIZE - 1) {

                if (isLand) {
                    group.setVisibility(View.VISIBLE);
                    setCover = true;
                } else {
                    //竖屏，隐藏最后一本纪录
                    group.setVisibility(View.GONE);
                    setCover = false;
                }
            } else {
                group.setVisibility(View.VISIBLE);
                setCover = true;
            }

            if (setCover) {
                // Pads request cover size variant 2, other devices variant 1.
                String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, DimensionTool.isPad() ?
                        2 : 1);
                ImageTool.setImageUrl(ivArr[i], coverUrl, true, book.type);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(!mLongClickListener.getIsShowAndHideWhileIsShow()){
            // Returns early when UITool.quickClick returns true, so rapid repeat taps do nothing.
            if (UITool.quickClick()) return;

            // The tag stays -1 for a view without one, and such taps do nothing.
            int tag = -1;
            Object obj = v.getTag();

            if (obj != null) {
                tag = (int) obj;
            }

            if (tag != -1) {
                Book record = records.get(tag);
                if (record != null) recordClick(record);
            }
        }
    }

    private void recordClick(Book book) {
        // Maps the open status to a mode: status 0 gives mode 2, status 1 gives mode 1, and any
        // other status gives mode 0.
        int openStatus = (UIWorker.getOpenStatus(book.charge, book.payed, book.trialPage));

        if (openStatus == 0) {
            mOnRecordClickListener.onRecordClick(book, 2);
        } else if (openStatus == 1) {
            mOnRecordClickListener.onRecordClick(book, 1);
        } else {
            mOnRecordClickListener.onRecordClick(book, 0);
        }
    }

    public void setOnRecordClickListener(OnRecordClickListener onRecordClickListener) {
        this.mOnRecordClickListener = onRecordClickListener;
    }

    /**
     * Receives the tapped book and the mode chosen in recordClick.
     */
    public interface OnRecordClickListener {
        void onRecordClick(Book book, int mode);
    }
}
