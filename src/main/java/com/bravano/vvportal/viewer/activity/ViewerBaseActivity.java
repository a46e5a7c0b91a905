/*
 * Base activity for the PDF and EPUB viewers. It opens the login and purchase flows, listens for
 * local login-success and pay-success broadcasts, and hands them to the subclass's abstract
 * callbacks. A MultiMediaGetBookTask is kept in a data fragment that is looked up by tag, so a
 * recreated activity can take the task back in onRestoreInstanceState and reattach it; onResume
 * also reattaches it and onSaveInstanceState detaches it. BookLoginSuccessTask reloads the current
 * book and its bookmarks in the background. Once the load finishes, it decides on the UI thread
 * whether to show the book for reading or to start a purchase.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.ViewerBaseState;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.fragment.data.ViewerDataFragment;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

public abstract class ViewerBaseActivity extends VVPTokenActivity {

    /**
     * Found by tag in onCreate, so a recreated activity reuses the fragment already present
     * instead of adding a second one.
     */
    private ViewerDataFragment dataFragment;

    private final static String TAG_FRAG_VIEWER_DATA = "tag_frag_viewer_data";

    private UserLoginAndBuyBookReceiver loginAndBuyReceiver;

    /**
     * Mirrors the task stored in the data fragment; setBookTaskNull clears both copies together.
     */
    protected MultiMediaGetBookTask getBookTask;

    protected abstract void bookRefreshViewBuyStatus();

    protected abstract void bookRefreshViewReadState();

    public abstract void multiMediaGetNewBook(Book book);

    protected abstract void loginSuccess();

    protected abstract void buySuccess(int bookId);

    /**
     * 点击了登录
     */
    public void loginClick(boolean backToShelf) {
        // Playback is stopped only when the concrete activity is a BookActivity; the
        // application-wide login flag is set after the dialog is requested.
        if (this instanceof BookActivity) {
            ((BookActivity) this).stopAllMediaPlay();
        }

        showLoginDialog(backToShelf);

        MyApplication.instance.viewerLoginClickFlag = true;
    }

    /**
     * Both references must be cleared, otherwise onRestoreInstanceState would hand the old task
     * back from the fragment.
     */
    public void setBookTaskNull() {
        getViewerDataFragment().setGetBookTask(null);
        getBookTask = null;
    }

    public void pdfEpubBuyBook(ViewerBaseState viewerBaseState) {
        if (this instanceof BookActivity) {
            ((BookActivity) this).stopAllMediaPlay();
        }

        // With appType 4 and a series present, the series is bought with detailType 2 and type -1;
        // otherwise the book is bought with detailType 1 and the book's own type.
        if (MyApplication.instance.appInfo.appType == 4 && viewerBaseState.series != null) {
            buyClick(viewerBaseState.series.id, 2,
                    viewerBaseState.series.name, viewerBaseState.series.companyIdentifier, viewerBaseState.series.identifier, viewerBaseState.series.companyId, viewerBaseState.series.cover, -1, false);
        } else {
            buyClick(viewerBaseState.book.id, 1,
                    viewerBaseState.book.name, viewerBaseState.book.companyIdentifier, viewerBaseState.book.identifier, viewerBaseState.book.companyId, viewerBaseState.book.cover, viewerBaseState.book.type, false);
        }
    }

    public void buyClick(final int detailId, final int detailType, final String detailName, String companyIdentifier, final String bookIdentifier, int companyId, String cover, int type, boolean backToShelf) {
        // Without a network only the error toast is shown, and neither application flag is set.
        if (RequestWorker.networkIsAvailable()) {
            showPayFragment(detailId, detailType, type, detailName, companyIdentifier, bookIdentifier, companyId, cover, backToShelf);
            MyApplication.instance.viewerPayClickFlag = true;
            MyApplication.instance.viewerLoginClickFlag = true;
        } else {
            networkErrorToast();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered here and unregistered in onDestroy, so each create/destroy
        // cycle pairs exactly one registration.
        initLoginAndBuyReceiver();

        initViewerDataFrag();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // fragment中重新拿到task
        getBookTask = dataFragment.getGetBookTask();
        if (getBookTask != null) {
            getBookTask.setActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the case where the activity resumes without a restore, after onSaveInstanceState
        // detached the task.
        if (getBookTask != null) {
            getBookTask.setActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(loginAndBuyReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getBookTask != null) {
            // Detaches the task before the activity goes away so it does not call back into a
            // destroyed activity; onRestoreInstanceState or onResume reattaches it.
            getBookTask.setActivity(null);
        }
    }

    private void initViewerDataFrag() {
        // After recreation the framework has re-added the earlier fragment under this tag, so a
        // new one is created only on a fresh start.
        dataFragment = (ViewerDataFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_DATA);

        if (dataFragment == null) {
            dataFragment = new ViewerDataFragment();
            fragmentManager
                    .beginTransaction()
                    .add(dataFragment, TAG_FRAG_VIEWER_DATA)
                    .commit();
        }
    }

    public ViewerDataFragment getViewerDataFragment() {
        return dataFragment;
    }

    protected void initLoginAndBuyReceiver() {
        loginAndBuyReceiver = new UserLoginAndBuyBookReceiver();

        IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the ones the senders broadcast and the cases in
        // UserLoginAndBuyBookReceiver.
        intentFilter.addAction("viewer_book_pay_success");
        intentFilter.addAction("viewer_login_success");

        BroadcastTool.registerLocalReceiver(loginAndBuyReceiver, intentFilter);
    }

    @Nullable
    private ViewerBaseState getViewerBaseState() {
        ViewerBaseState viewerBaseState = null;
        if (this instanceof BookActivity) {
            viewerBaseState = ((BookActivity) this).bookState;
        } else if (this instanceof EpubActivity) {
            viewerBaseState = ((EpubActivity) this).epubState;
        }
        return viewerBaseState;
    }

    private void getPdfBookmark() {
        try {
            // Bookmarks load only for a logged-in member; a failing DAO call is printed and the
            // previous bookmarks are kept.
            if (MyApplication.instance.member != null) {
                ViewerBookState bookState = null;
                if (this instanceof BookActivity) {
                    bookState = ((BookActivity) this).bookState;
                }
                if (bookState != null) {
                    bookState.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(bookState.bookId, MyApplication.instance.member.id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getEpubBookmark() {
        try {
            // Same rules as getPdfBookmark, but it fills epubBookmarks and only applies to an
            // EpubActivity.
            if (MyApplication.instance.member != null) {
                ViewerEpubState epubState = null;
                if (this instanceof EpubActivity) {
                    epubState = ((EpubActivity) this).epubState;
                }
                if (epubState != null) {
                    epubState.epubBookmarks = ViewerDAO.getInstance().getMemberEpubBookmarksByBookId(epubState.bookId, MyApplication.instance.member.id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 关闭分享书籍给朋友的SHARE dialog
    public void closeShareDialog() {
        DialogFragmentWorker.closeShareDialog(fragmentManager);
    }

    // 打开分享书籍给朋友的SHARE dialog
    public boolean openShareDialog(Book book, int currentLessonNo, long serialNo) {
        // The last argument asks for the size-2 cover on pads and size 1 otherwise; the result of
        // showShareDialog is returned unchanged.
        String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, DimensionTool.isPad() ? 2 : 1);
        return DialogFragmentWorker.showShareDialog(coverUrl, book.intro, book.name, fragmentManager, book.id, book.companyId, currentLessonNo, serialNo);
    }

    /**
     * Reloads the current book from the local store off the UI thread, then picks reading or
     * purchase on the UI thread.
     */
    protected class BookLoginSuccessTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ViewerBaseState viewerBaseState = getViewerBaseState();
                if (viewerBaseState != null) {
                    // The reloaded book replaces the state's book, and isBuy is true only when
                    // payed is 2, so payed 1 gives false.
                    Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(viewerBaseState.bookId);
                    viewerBaseState.book = book;
                    viewerBaseState.isBuy = (book.payed == 2);

                    // 1: epub, 0: pdf
                    if (book.type == 1) {
                        getEpubBookmark();
                    } else if (book.type == 0) {
                        getPdfBookmark();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ViewerBaseState viewerBaseState = getViewerBaseState();
            if (viewerBaseState != null) {
                // Runs for every state found, before and independent of the charge check.
                DatabaseWorker.viewerCollBook(viewerBaseState.bookId);

                // With charge 3 and isBuy true, the book opens for reading; with isBuy false, the
                // buy status is refreshed and the purchase opens immediately. Charge values other
                // than 2 and 3 cause nothing beyond viewerCollBook.
                if (viewerBaseState.book.charge == 2) {
                    // 书籍免费，开始阅读书籍
                    bookRefreshViewReadState();
                } else if (viewerBaseState.book.charge == 3) {
                    if (viewerBaseState.isBuy) {
                        // 书籍收费 已购
                        bookRefreshViewReadState();
                    } else {
                        // 书籍收费 未付费 刷新购买状态
                        bookRefreshViewBuyStatus();
                        // 直接进行购买
                        pdfEpubBuyBook(viewerBaseState);
                    }
                }
            }
        }
    }

    /**
     * Turns the two registered broadcasts into loginSuccess or buySuccess calls on the activity.
     */
    class UserLoginAndBuyBookReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "viewer_login_success":
                    loginSuccess();
                    break;
                case "viewer_book_pay_success":
                    // A missing item id extra reaches buySuccess as -1; any other action falls
                    // through the switch without effect.
                    int detailId = intent.getIntExtra("key_detail_item_id", -1);
                    buySuccess(detailId);
                    break;
            }
        }
    }
}
