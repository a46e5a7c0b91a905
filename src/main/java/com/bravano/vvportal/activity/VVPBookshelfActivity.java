package com.bravano.vvportal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bravano.vvportal.fragment.data.DataFragment;
import com.bravano.vvportal.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

/**
 * Base of the welcome screen and the two home screens. It owns the bookshelf series dialog, the
 * been-kicked notice and the app start/stop statistics. It sets no layout, so the welcome screen
 * can set its own.
 */
public class VVPBookshelfActivity extends VVPTokenActivity {
    private static final String TAG_SERIES_DIALOG = "frag_tag_series_dialog";

    private static final String TAG_DATA_HOLDER = "frag_tag_data_holder";

    private BookshelfReceiver bookshelfReceiver;
    private DataFragment dataFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookshelfReceiver = new BookshelfReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("close_series_dialog");
        filter.addAction("been_kick");
        BroadcastTool.registerLocalReceiver(bookshelfReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(bookshelfReceiver);
        super.onDestroy();
    }

    /**
     * actType 1 (store) and 2 (set) are counted; the welcome screen (0) is ignored by the worker.
     */
    @Override
    protected void onStart() {
        super.onStart();
        StatisticWorker.appStart(actType);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatisticWorker.appStop(actType);
    }

    /**
     * The home screens call this before their pages exist: DataFragment must be created (its
     * receiver registered) before the pages send their first data requests. It is retained, so
     * after recreation the old instance is found again.
     */
    protected void initDataFragment() {
        dataFragment = (DataFragment) fragmentManager.findFragmentByTag(TAG_DATA_HOLDER);
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            // commit only queues the add. Executing it now attaches the fragment before the
            // caller's pages are made.
            fragmentManager.beginTransaction().add(dataFragment, TAG_DATA_HOLDER).commit();
            fragmentManager.executePendingTransactions();
        }
    }

    public DataFragment getDataFragment() {
        return dataFragment;
    }

    public void openSeriesDialog(int seriesId, int payFlag) {
        // The tag check keeps repeated calls from stacking a second series dialog.
        if (fragmentManager.findFragmentByTag(TAG_SERIES_DIALOG) == null) {
            BookshelfSeriesFragment.getInstance(seriesId, payFlag).show(fragmentManager, TAG_SERIES_DIALOG);
        }
    }

    private void closeSeriesDialog() {
        BookshelfSeriesFragment dialog = (BookshelfSeriesFragment) fragmentManager.findFragmentByTag(TAG_SERIES_DIALOG);
        if (dialog != null) {
            // The close broadcast can come after the state is saved, where dismiss() would throw.
            dialog.dismissAllowingStateLoss();
        }
    }

    class BookshelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(VVPBookshelfActivity.this, intent))
                return;
            // Only the two registered actions reach this switch.
            switch (intent.getAction()) {
                case "close_series_dialog":
                    closeSeriesDialog();
                    break;
                case "been_kick":
                    // The member is already the guest again (ResponseWorker.beenKick); the pages
                    // refresh through the logout broadcast.
                    // A screen behind a viewer has saved its state and cannot show the notice.
                    if (!isWelcomeAct()) {
                        // Showing the dialog after the state is saved would throw, so the notice
                        // is skipped then.
                        if (!fragmentManager.isStateSaved())
                            DialogFragmentWorker.showBeenKickedDialog(getResources(), fragmentManager, "frag_tag_been_kick");
                        // The logout broadcast goes out whether or not the notice was shown.
                        LoginWorker.sendLogoutBroadcast();
                    }
                    break;
            }
        }
    }
}
