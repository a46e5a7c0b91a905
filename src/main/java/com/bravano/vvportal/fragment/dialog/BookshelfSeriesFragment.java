/*
 * Shows one bookshelf series in a dimmed dialog, paging through its contents with a ViewPager and
 * a circle indicator. All data moves through local broadcasts. onCreate reads the series id and
 * pay flag from the arguments and registers the receiver. onCreateView builds the views and then
 * broadcasts a "bs_series_get_data" request, and the receiver fills in the name and the adapter
 * when "bs_series_return_data" comes back. Item-update broadcasts re-send the request when they
 * concern this series or one of its books, and onStart sizes the window differently on pads and
 * phones.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewpager.adapter.AdapterBookshelfSeries;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.viewpagerindicator.CirclePageIndicator;

public class BookshelfSeriesFragment extends VVPBaseDialogFragment {
    private AdapterBookshelfSeries adapter;
    private Series series;
    private int seriesId;
    private int payFlag;

    private TextView seriesName;

    private VVPTokenActivity mActivity;
    private BookshelfSeriesReceiver mReceiver;

    /**
     * Stores the series id under "data" and the pay flag under "payFlag", the keys onCreate reads
     * back.
     */
    public static com.bravano.vvportal.fragment.dialog.BookshelfSeriesFragment getInstance(int seriesId, int payFlag) {
        com.bravano.vvportal.fragment.dialog.BookshelfSeriesFragment frag = new com.bravano.vvportal.fragment.dialog.BookshelfSeriesFragment();
        Bundle args = new Bundle();
        args.putInt("data", seriesId);
        args.putInt("payFlag", payFlag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPTokenActivity or this cast throws; mActivity is later used for
        // toasts and for the activity window's visible frame.
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // These defaults apply only when there is no arguments bundle, because Bundle.getInt
        // returns 0 for a missing key, so a bundle lacking "data" gives seriesId 0, not -1.
        seriesId = -1;
        payFlag = 1;

        if (args != null) {
            seriesId = args.getInt("data");
            payFlag = args.getInt("payFlag");
        }

        // Only a usable id gets a receiver; -1 dismisses the dialog and shows the open-failure
        // toast instead.
        if (seriesId == -1) {
            dismissAllowingStateLoss();
            mActivity.showToast(R.string.error_text_series_open_fail);
        } else {
            initReceiver();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // The title feature has to be requested before the dialog's content is set, so it happens
        // here ahead of returning the inflated view; the transparent background lets the layout's
        // own background show, and 0.8 dims the screen behind.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final float dimAmount = 0.8f;
        dialog.getWindow().setDimAmount(dimAmount);

        View view = inflater.inflate(R.layout.dialog_bookshelf_series, container, false);

        // The views and adapter must exist before the request goes out, since the reply handler
        // writes to seriesName and the adapter.
        getSetViews(view);
        getShelfSeriesData();

        return view;
    }

    private void getSetViews(View view) {
        ViewPager pager = view.findViewById(R.id.pager_series_dialog);
        CirclePageIndicator mIndicator = view.findViewById(R.id.series_dialog_pager_indicator);

        // The adapter starts with no data; it is filled through refreshData when the reply
        // broadcast arrives.
        adapter = new AdapterBookshelfSeries(getChildFragmentManager(), null);

        pager.setAdapter(adapter);
        mIndicator.setViewPager(pager);

        seriesName = view.findViewById(R.id.series_dialog_name);
    }

    private void getShelfSeriesData() {
        // 通过ID获取数据
        Intent intent = new Intent("bs_series_get_data");
        // The request carries the id and the pay status, and its answer is expected as
        // "bs_series_return_data" on the receiver set up in initReceiver.
        intent.putExtra("key_bookshelf_series_id", seriesId);
        intent.putExtra("key_bookshelf_pay_status", payFlag);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing runs on every start, so the window follows a change between portrait and
        // landscape.
        setDialogSize();
    }

    private void setDialogSize() {
        Resources resources = getResources();
        float dialogH;
        float dialogW;

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        // On pads the size comes from dimens; in landscape, when the screen height is below the
        // dimen height, the height becomes 1000 px, for example a 1200 px dimen on an 800 px
        // screen gives 1000.
        if (DimensionTool.isPad()) {
            dialogH = resources.getDimension(R.dimen.series_dialog_height);
            dialogW = resources.getDimension(R.dimen.series_dialog_width);

            if (DimensionTool.isLandscape()) {
                DisplayMetrics displayMetrics = DimensionTool.getDisplayMetrics();
                int h = displayMetrics.heightPixels;
                if (h < dialogH) {
                    dialogH = 1000f;
                }
            }
        } else {
            // On phones the dialog spans the full width and sits at the bottom; its height is
            // screen height minus header and status bar plus name height and margin, for example
            // 1920 - 150 - 75 + 100 + 20 = 1815 px.
            Rect rectangle = new Rect();
            Window mActivityWindow = mActivity.getWindow();
            mActivityWindow.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarHeight = rectangle.top;

            float headH = resources.getDimension(R.dimen.bs_head_height);
            float nameH = resources.getDimension(R.dimen.bs_series_dialog_name_height);
            float nameMargin = resources.getDimension(R.dimen.bs_series_dialog_name_margin);

            dialogW = DimensionTool.getWidthPX();
            dialogH = DimensionTool.getHeightPX() - headH - statusBarHeight + nameH + nameMargin;

            window.setGravity(Gravity.BOTTOM);
        }

        // The float sizes are truncated to whole pixels here.
        window.setLayout((int) dialogW, (int) dialogH);
    }

    private void initReceiver() {
        mReceiver = new BookshelfSeriesReceiver();

        IntentFilter mFilter = new IntentFilter();

        // One reply action and two item-update actions; both updates go through handleUpdateItem.
        mFilter.addAction("bs_series_return_data");
        mFilter.addAction("update_not_exist_item_success");
        mFilter.addAction("update_item_success");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Type 2 with a matching id means this series itself changed; type 1 means a book, which
     * triggers a reload only once a series is loaded and lists that book; any other type is
     * ignored.
     */
    private void handleUpdateItem(Intent intent) {
        int type = intent.getIntExtra("bundle_key_item_key", -1);
        int id = intent.getIntExtra("bundle_key_item_id", -1);

        if (type == 2 && id == seriesId) {
            getShelfSeriesData();
        } else if (type == 1 && series != null) {
            // Each comma-separated id is compared whole, so id 12 does not match 112 or 123.
            if (TextTool.idStrContainsId(series.bookIdStr, id)) {
                getShelfSeriesData();
            }
        }
    }

    class BookshelfSeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When BroadcastTool.sendLocalBroadcastDelay returns true the intent is left to it and
            // not handled here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;

            String action = intent.getAction();
            switch (action) {
                case "bs_series_return_data":
                    // The reply replaces series, which handleUpdateItem later reads; a null
                    // series, from a missing or non-Series extra, shows an error toast and closes
                    // the dialog.
                    series = (Series) intent.getSerializableExtra("key_data_frag_data");
                    if (series != null) {
                        TextTool.setText(seriesName, series.name);
                        adapter.refreshData(series);
                        // After refreshData hands over the new series, notifyDataSetChanged makes
                        // the pager rebuild its pages.
                        adapter.notifyDataSetChanged();
                    } else {
                        mActivity.showToast(R.string.bookshelf_series_dialog_data_error);
                        dismissAllowingStateLoss();
                    }
                    break;

                case "update_not_exist_item_success":
                    handleUpdateItem(intent);
                    break;

                case "update_item_success":
                    handleUpdateItem(intent);
                    break;
            }
        }
    }
}
