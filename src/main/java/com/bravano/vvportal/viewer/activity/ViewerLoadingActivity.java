/*
 * A loading screen shown while a book or course is prepared for viewing. onCreate reads the book
 * id and type from the launching intent, picks a layout, registers a local broadcast receiver and
 * asks BookViewerWorker to open the book. Broadcasts then drive the progress display and the
 * choice to open or close. Once opening is allowed, OpenBookThread builds a viewer state from the
 * database and starts the matching viewer activity after a 300 ms delay. viewerStartFlag and
 * loadingCloseFlag are shared between the lifecycle callbacks and that thread: the first decides
 * whether onDestroy stops the download, and the second lets the thread give up once the screen is
 * closing.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPNoWifiActivity;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.ViewerBaseState;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.EpubPrefsWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;

/**
 * Inherits the no-wifi alert handling of VVPNoWifiActivity; onAlertPosClick below hooks into it to
 * resume an open that was waiting for the user's answer.
 */
public class ViewerLoadingActivity extends VVPNoWifiActivity {
    /**
     * Actions handled by LoadReceiver: the first carries a DownloadInfo to check and open, the
     * second retries with the stored mDownInfo, and the third closes this screen, only for the
     * matching book when a KEY_BOOK_ID extra is present.
     */
    public static final String ACTION_STOP_LOAD_OPEN_BOOK = "action_stop_load_open_book";
    public static final String ACTION_STOP_LOAD_OPEN_BOOK_2 = "action_stop_load_open_book_2";
    public static final String ACTION_STOP_LOAD_NOT_OPEN_BOOK = "action_stop_load_not_open_book";

    /**
     * KEY_DOWNLOAD_INFO holds a serialized DownloadInfo in the open broadcast. KEY_BOOK_ID and
     * KEY_BOOK_TYPE are read from the launching intent, and KEY_BOOK_ID also from the not-open
     * broadcast.
     */
    public static final String KEY_DOWNLOAD_INFO = "KEY_DOWNLOAD_INFO";
    public static final String KEY_BOOK_ID = "KEY_BOOK_ID";
	public static final String KEY_BOOK_TYPE = "KEY_BOOK_TYPE";

	/**
	 * Saved so that a recreated screen which had already started the viewer does not stop the
	 * download in onDestroy.
	 */
	private static final String KEY_VIEWER_START = "KEY_VIEWER_START";



	/**
	 * Stays null for course types 2 and 3, whose layout is set without looking these views up, so
	 * every use is null-checked.
	 */
	private TextView tvLoadingText;

    private BookDownloadProgressBar pbLoadingBar;

    //bid
    private int bookId;
    /**
     * Chooses the viewer: 0 opens BookActivity, 1 EpubActivity, 2 ContentAudioActivity and 3
     * ContentVideoActivity. It is -1 when the launching intent has no type.
     */
    private int bookType;

    private LoadReceiver mReceiver;

    //广播接收信息
    class LoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the actions added in initReceiver reach this switch.
            switch(action) {
                case ACTION_STOP_LOAD_OPEN_BOOK:
                    DownloadInfo downloadInfo = (DownloadInfo)intent.getSerializableExtra(KEY_DOWNLOAD_INFO);

                    if ( downloadInfo != null ){
                        // Kept in a field so that the retry broadcast and onAlertPosClick can
                        // reuse it after this call returns.
                        mDownInfo = downloadInfo;

                        whetherOpenBook(mDownInfo);
                    } else {
                        finish();
                    }

                    break;

                case ACTION_STOP_LOAD_OPEN_BOOK_2:
                    // With no earlier open broadcast there is nothing to retry, and the broadcast
                    // is ignored.
                    if( mDownInfo != null ) {
                        //再次检查书籍是否可以打开
                        boolean openFlag = BookViewerWorker.getInstance().checkOpenBook(mDownInfo.bookId, mDownInfo.bookType);

                        if( openFlag ) {
                            startOpen(openFlag, mDownInfo);
                        } else {
                            finish();
                        }
                    }

                    break;

                case ACTION_STOP_LOAD_NOT_OPEN_BOOK:
                    int mBookId = intent.getIntExtra(KEY_BOOK_ID, -1);

                    // A missing id (-1) closes the screen whatever book it shows; otherwise only a
                    // matching id closes it.
                    if( mBookId != -1 ) {
                        if (bookId == mBookId) finish();
                    } else {
                        finish();
                    }
                    break;

                case "download_update_progress": {
					// Each progress action serves one type: this one only type 1, the next only
					// type 0. setBookLoadProgress then also drops updates for other book ids.
					if ( bookType == 1) {
						int id = intent.getIntExtra("key_download_id", -1);
						int localDownloadProgress = intent.getIntExtra("key_download_progress", 0);

						setBookLoadProgress(id, localDownloadProgress);
					}

                    break;
                }

                case "download_pdf_loading_update_progress":
                    if ( bookType == 0) {
                        int id = intent.getIntExtra("key_download_id", -1);
                        int localDownloadProgress = intent.getIntExtra("key_download_progress", 0);

                        setBookLoadProgress(id, localDownloadProgress);
                    }
                    break;
            }
		}
	}

	//下载管理
	private DownloadInfo mDownInfo;

    /**
     * Created on the main thread in onCreate, so the runnable posted by startOpen runs there
     * before it starts the worker thread.
     */
    private Handler handler;

    //页面标识
    private boolean viewerStartFlag;
    /**
     * Set in onDestroy and read by OpenBookThread before and after it builds the state, so a
     * screen that is closing starts no viewer.
     */
    private boolean loadingCloseFlag;

    @Override
    protected void onDestroy() {
		// Once this is unregistered, no further progress or open broadcasts reach a dying screen.
		BroadcastTool.unregisterLocalReceiver(mReceiver);

        //loading正在关闭标识
        loadingCloseFlag = true;

        // If no viewer was started, this book's download is stopped, because nothing will read it.
        if (!viewerStartFlag) DownloadManager.getInstance().stopDownloadWhileExitViewer(bookId);

        //重新开启弱网判断标识
        MyApplication.instance.notShowNoWifiDialog = false;

        super.onDestroy();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// initFlags reads this back on recreation.
		outState.putBoolean(KEY_VIEWER_START, viewerStartFlag);
	}

	@Override
	protected void onStart() {
		super.onStart();
		//开启数据库连接
		DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
	}

	@Override
	protected void onStop() {
		super.onStop();
		//尝试数据库连接关闭
		DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		//屏幕配置
		UITool.setScreenPortAtPhone(this);

		handler = new Handler();

		//get bookId
		final Intent intent = getIntent();
		// Both default to -1 when the extra is missing; bookId -1 makes onCreate finish right
		// away.
		bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
		bookType = intent.getIntExtra(KEY_BOOK_TYPE, -1);

        //loading加载显示标识
        MyApplication.instance.notShowNoWifiDialog = true;

		// Course types use a layout without progress views, so pbLoadingBar and tvLoadingText stay
		// null for them.
		if (bookType == 2 || bookType == 3) {
            //设置界面布局
			setContentView(R.layout.viewer_activity_loading_course);
        } else {
			//设置界面布局
		setContentView(R.layout.viewer_activity_loading_book);

		//loading界面vh
		pbLoadingBar = (BookDownloadProgressBar) findViewById(R.id.progress_loading);
		tvLoadingText = (TextView) findViewById(R.id.tv_progress);

		//设置pdf、epub的加载界面
			setBookView();
		}

        //初始化一些标记
        initFlags(savedInstanceState);

        // initFlags has already run, so onDestroy sees loadingCloseFlag false and viewerStartFlag
        // from any saved state.
        if ( bookId == -1 ) finish();
        else {
            initReceiver();

            // The receiver is registered first, so broadcasts triggered by this call find it in
            // place.
            BookViewerWorker.getInstance().openBook(bookId, bookType);
        }
    }

	/**
	 * Resets the bar and label to 0% for types 0 and 1 before any progress broadcast arrives.
	 */
	private void setBookView() {

        if (pbLoadingBar != null) {
            Resources r = getResources();
            pbLoadingBar.setBgProgressColor(r.getColor(R.color.progress_bar_bg_viewer_loading));
            pbLoadingBar.setProgressColor(r.getColor(R.color.text_viewer_loading));

            pbLoadingBar.setDefProgress(0);
        }

        if (tvLoadingText != null) {
            tvLoadingText.setText("0%");
        }
    }

	private void initFlags(Bundle savedInstanceState) {
        // A fresh start keeps viewerStartFlag false; only a restored state can set it.
        if(savedInstanceState != null) viewerStartFlag = savedInstanceState.getBoolean(KEY_VIEWER_START, false);

        loadingCloseFlag = false;
    }

    private void initReceiver() {
		mReceiver = new LoadReceiver();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_STOP_LOAD_OPEN_BOOK);
        intentFilter.addAction(ACTION_STOP_LOAD_OPEN_BOOK_2);
        intentFilter.addAction(ACTION_STOP_LOAD_NOT_OPEN_BOOK);
        intentFilter.addAction("download_update_progress");
        intentFilter.addAction("download_pdf_loading_update_progress");

		BroadcastTool.registerLocalReceiver(mReceiver, intentFilter);
	}

	/**
	 * The parameter shadows the field, which is read as this.bookId. Example: progress 42 for this
	 * book shows "42%" and moves the bar to 42; any other id is ignored.
	 */
	private void setBookLoadProgress(int bookId, int progress) {
        if ( this.bookId != -1 && this.bookId == bookId) {
            if (tvLoadingText != null) tvLoadingText.setText(String.format("%d%%", progress));

            if (pbLoadingBar != null) pbLoadingBar.setProgress(progress);
        }
    }

    private void whetherOpenBook(DownloadInfo downloadInfo) {
        // For types 0 and 1 a book that can open shows 100%, since its content is ready.
        boolean openFlag = BookViewerWorker.getInstance().checkOpenBook(downloadInfo.bookId, downloadInfo.bookType);

        if( openFlag ) {
            if ( downloadInfo.bookType == 0 || downloadInfo.bookType == 1 ) setBookLoadProgress(downloadInfo.bookId, 100);
        }

        // Opening also requires that RequestWorker's no-wifi flag is not set. When it is set,
        // startOpen only marks downloadInfo.openFlag instead of opening, so a later
        // ACTION_STOP_LOAD_OPEN_BOOK_2 broadcast can retry with the stored mDownInfo. A book that
        // can already open, with no download running to ask, is asked for here.
        if (openFlag && DownloadManager.getInstance().getThreadDownloadInfo() == null) RequestWorker.whetherSendNoWifiNotify();
        // Both checks are always evaluated. Example: checkOpenBook true but the no-wifi flag set
        // gives false, so startOpen parks the DownloadInfo.
        openFlag = (RequestWorker.getSendNoWifiFlag() ? false : true ) & openFlag;

        startOpen(openFlag, downloadInfo);
    }

    /**
     * Yes to the mobile-data prompt: a book that could already open waited only for the answer.
     */
    @Override
    public void onAlertPosClick(String tag, View v) {
        super.onAlertPosClick(tag, v);
        // openFlag true marks a DownloadInfo parked by startOpen. Clearing it first lets
        // whetherOpenBook set it again if opening is still blocked.
        if (mDownInfo != null && mDownInfo.openFlag) {
            mDownInfo.openFlag = false;
            whetherOpenBook(mDownInfo);
        }
    }

    private void startOpen(boolean openFlag, final DownloadInfo downloadInfo) {
        if( openFlag ) {
            // The thread starts 300 ms later on the main thread; a close during that wait is
            // caught by the thread's loadingCloseFlag checks.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new OpenBookThread(downloadInfo).start();
                }
            }, 300);

        } else {
            // Parks the info for a later retry broadcast or a positive alert click.
            downloadInfo.openFlag = true;
        }
    }

    /**
     * Fills the fields shared by book and epub states and returns the BookInfo so each caller can
     * read the fields of its own type.
     */
    private BookInfo setCommentState(ViewerBaseState viewerBaseState, Book book, Series series, DownloadInfo downloadInfo) throws SQLException {
		BookInfo bi = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);

		// A millisecond timestamp identifying this reading session; for type 0 it is also passed
		// to StatisticWorker.openCloseBook.
		viewerBaseState.serialNo = System.currentTimeMillis();

		viewerBaseState.book = book;
		viewerBaseState.series = series;

		// shidu is false for a bought book (payed == 2). Otherwise it is true when charge is 3, or
		// when charge is 2 and a logged-in member has type 2, and false in every other case.
		viewerBaseState.isBuy = book.payed == 2;

		if (viewerBaseState.isBuy) {
			viewerBaseState.shidu = false;
		} else {
			if (book.charge == 3 )
				viewerBaseState.shidu = true;
			else if (book.charge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
				viewerBaseState.shidu = true;
			} else{
				viewerBaseState.shidu = false;
			}
		}

		viewerBaseState.bookId = downloadInfo.bookId;
		viewerBaseState.userId = downloadInfo.memberId;
		viewerBaseState.isOffLineRead = downloadInfo.isOffline;

		// The menu shows only when bookMenuVisible is 2, and the cover only when bookDisplay is 1.
		viewerBaseState.isShowMenu = 2 == bi.bookMenuVisible;
		viewerBaseState.haveCover = 1 == bi.bookDisplay;

		viewerBaseState.deviceDensity = DimensionTool.getDisplayMetrics().density;

		return bi;
	}

	private ViewerBookState setBookState(Book book, Series series, DownloadInfo downloadInfo) throws SQLException, SdCardNotMountException {
		ViewerBookState bookState = new ViewerBookState();

		final BookInfo bi = setCommentState(bookState, book, series, downloadInfo);

		if(MyApplication.instance.member != null) {
			bookState.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(downloadInfo.bookId, MyApplication.instance.member.id);
		} else {
			bookState.bookmarks = new ArrayList<>();
		}

		bookState.pdfTotalPages = bi.bookPage;
		// Free pages are capped at the total. Example: bookFreePage 20 with bookPage 12 gives 12.
		bookState.bookFreePages = bi.bookFreePage > bi.bookPage ? bi.bookPage : bi.bookFreePage;

		if (bookState.shidu) {
			bookState.pageCounts = bookState.bookFreePages;
		} else {
			bookState.pageCounts = bookState.pdfTotalPages;
		}

		// A stored page outside 1..pageCounts restarts at page 1 and saves that record. Example:
		// lastPageNo 30 in a 12-page trial resets to 1.
		if (book.lastPageNo < 1 || book.lastPageNo > bookState.pageCounts) {
			bookState.lastReadPage = 1;
			BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, 1);
		} else {
			bookState.lastReadPage = book.lastPageNo;
		}

		bookState.pdfWidth = bi.bookWidth;
		bookState.pdfHeight = bi.bookHeight;
	
			bookState.bookFileBaseUrl = bi.bookFileUrl;
			bookState.bookBigPdfFileUrl = bi.bookBigPdfUrl;
			bookState.bookFontFileUrl = bi.bookFontUrl;
			bookState.linkSettingArray = ViewerDAO.getInstance().getLinkSetting(downloadInfo.bookId);
		
		// The menu data comes back packed: index 0 holds the menu list and index 1 the page index
		// map, cast here without checks.
		SparseArray<Object> o = ViewerDAO.getInstance().getBookMenu(downloadInfo.bookId);
		bookState.bookMenuArray = (ArrayList)o.get(0);
		bookState.bookMenuPageIndex = (HashMap)o.get(1);
		
		bookState.imgPath = FileTool.getJpgFilePathFormatSD(bookState.bookId);
		return bookState;
	}

	//打开书籍
	class OpenBookThread extends Thread {
		/**
		 * Supplies the type that picks the viewer; the book record itself is read with the
		 * activity's bookId.
		 */
		private DownloadInfo downloadInfo;

        public OpenBookThread (DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
		}

		@Override
		public void run() {

			try {
				final Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookId);

                Series series = null;

                // Only for appType 4 is a series attached, taken from the first series of the
                // first channel in book-set data 5; otherwise it stays null.
                if(MyApplication.instance.appInfo.appType == 4) {
					//read series
					series = ((Channel) BookStoreAndSetDAO.getInstance().getBookSetData(5).get(0)).seriesList.get(0);
                }

                // Checked after the database reads, so a screen closed meanwhile builds no state.
                if(loadingCloseFlag) return;

				Intent i = null;

                ViewerBookState bookState = null;
                ViewerEpubState epubState = null;
				    // A type outside 0–3 leaves i null; startViewerActivity then sets its flags
				    // but starts nothing.
				    if (downloadInfo.bookType == 0) {
                    bookState = setBookState(book, series, downloadInfo);

                        // A book with no readable pages returns without starting a viewer. The
                        // loading screen is closed here before returning.
                        if( bookState.pageCounts == 0 ) {
                            finish();
                            return;
                        }

                        i = new Intent(ViewerLoadingActivity.this, BookActivity.class);
                        i.putExtra("KEY_PDF_STATE_DATA", bookState);
                    } else if(downloadInfo.bookType == 1){
					epubState = setEpubState(book, series, downloadInfo);

						i = new Intent(ViewerLoadingActivity.this, EpubActivity.class);
					    i.putExtra("KEY_EPUB_STATE_DATA", epubState);

                } else if (downloadInfo.bookType == 2 || downloadInfo.bookType == 3) {

					final Course course = ViewerDAO.getInstance().getCourseInfoById(downloadInfo.bookId);

					// A course with no lessons cannot play, so the user is told and the screen
					// closes.
					if (course.mLessons == null || course.mLessons.isEmpty()) {
						toast(R.string.open_url_error);
						finish();
						return ;
				    }

					final ViewerCourseState courseState = new ViewerCourseState();
					setMultiMediaData(book, course, courseState);

					if (downloadInfo.bookType == 2) {

						i = new Intent(ViewerLoadingActivity.this, ContentAudioActivity.class);

						MultiMediaWorker.setAudioVideoIntent(i, book, course, courseState);

					} else {
						i = new Intent(ViewerLoadingActivity.this, ContentVideoActivity.class);

						MultiMediaWorker.setAudioVideoIntent(i, book, course, courseState);
					}
                }

                // Checked again after the slower state building, just before the viewer would
                // start.
                if (loadingCloseFlag) return;

					// Only type 0 builds bookState, so only it reports the open to statistics.
					if (bookType == 0) StatisticWorker.openCloseBook(true, bookId, bookState.book.companyId, bookState.lastReadPage, bookState.serialNo, bookState.isBuy);
				startViewerActivity(downloadInfo.bookType, i);

            } catch (Exception e) {
                // Any failure while building the state is logged, and the screen still closes
                // below.
                LogTool.error(e);
            }

            // Runs after the viewer starts or after an error. viewerStartFlag is already set on
            // success, so onDestroy leaves the download running.
            finish();
        }

		private void setMultiMediaData(Book book, Course course, ViewerCourseState courseState) throws SQLException {

			// Uses the same rule as setCommentState to decide shidu.
			if (book.payed == 2) {
				courseState.shidu = false;
			} else {
				if (book.charge == 3 )
					courseState.shidu = true;
				else if (book.charge == 2 && MyApplication.instance.member!= null && MyApplication.instance.member.type == 2 ) {
					courseState.shidu = true;
				} else{
					courseState.shidu = false;
				}
			}
			
			// validLessonNo is the trial lesson count in a trial, otherwise the full lesson count.
			if (courseState.shidu) {
				courseState.validLessonNo = course.courseTrial;
			} else {
				courseState.validLessonNo = course.courseLessonCount;
			}
			
			// An out-of-range last lesson is corrected only on this Course object, which is then
			// handed to setAudioVideoIntent. Example: lastLesson 0 becomes 1.
			if (course.lastLesson < 1 || course.lastLesson > courseState.validLessonNo) {
				course.lastLesson = 1;
			}

			courseState.serialNo = System.currentTimeMillis();

			courseState.isOffLineRead = downloadInfo.isOffline;
		}  
	}

	/**
	 * Builds the epub state: the shared fields, then bookmarks, reading position, local display
	 * settings, file paths and page geometry.
	 */
	private ViewerEpubState setEpubState(Book book, Series series, DownloadInfo downloadInfo) throws SQLException, IOException, ZipException {
		final ViewerEpubState epubState = new ViewerEpubState();
		final BookInfo bi = setCommentState(epubState, book, series, downloadInfo);
		
		if (MyApplication.instance.member != null) {
			epubState.epubBookmarks = ViewerDAO.getInstance().getMemberEpubBookmarksByBookId(downloadInfo.bookId, MyApplication.instance.member.id);
		} else {
			epubState.epubBookmarks = new ArrayList<>();
		}

            float progress = 0;

            if( MyApplication.instance.member != null ) {
                Object[] epubReadRecord = ViewerDAO.getInstance().getEpubReadRecordByBookId(downloadInfo.bookId, MyApplication.instance.member.id);

                // Index 1 of the record holds the progress within the section as a Float. Without
                // a member the progress stays 0.
                progress = (Float)epubReadRecord[1];
            }

            epubState.readSection = book.lastPageNo;
            epubState.readProgressInSection = progress;

            //没有有效的阅读记录时从第一节开始
			if (epubState.readSection < 1) {
				epubState.readSection = 1;
				epubState.readProgressInSection = 0;
				BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, 1);
			}
		
		// The free section count is taken as stored, with no cap.
		epubState.shiduSectionNum = bi.bookFreePage;

		epubState.pageBrightness = EpubPrefsWorker.getEpubLocalBrightness();
		epubState.fontSize = EpubPrefsWorker.getEpubLocalFontSize();
        epubState.pageColor = EpubPrefsWorker.getEpubLocalPageColor();

        //字体颜色随背景颜色改变
        if("#000000".equals(epubState.pageColor)) {
            epubState.fontColor="#666666";
        } else {
            epubState.fontColor="#333333";
        }

		epubState.epubFilePath = FileTool.getMergeEpubFile(bi.bookId, bi.bookBigPdfUrl).getAbsolutePath();

		// The "epubBook" asset is copied and unzipped into the book directory on every epub open,
		// and the font path below points into that folder.
		FileWorker.copyAndUnzipFileFromAssets(FileTool.getBookDir().getAbsolutePath(), "epubBook");
		
		final String bookPath =  FileTool.getBookDir().getAbsolutePath();
		epubState.epubFontPath = bookPath + File.separator + "epubBook" + File.separator + epubState.fontName;
		
		DisplayMetrics dm = DimensionTool.getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		
		//页面大小设置
		if (epubState.isLand) {
			epubState.epubPageWidth = screenWidth;
			epubState.epubPageHeight = screenHeight;
		} else {
			epubState.epubPageWidth = screenWidth;
			epubState.epubPageHeight = screenHeight;
		}

		// getDimension returns pixels, which the int cast truncates.
		epubState.pageBorderTopBottom = (int) getResources().getDimension(R.dimen.epub_page_border_top_bottom);
		epubState.pageBorderLeftRight =(int) getResources().getDimension(R.dimen.epub_page_border_left_right);

		// Called only after the page size and borders are set.
		epubState.initOddLeft();

		//菜单显示判断
		epubState.isShowMenu = true;
		
		//封面规格
		epubState.haveCover = false;
		
		return epubState;
	}

    private void startViewerActivity(int bookType, Intent intent) {
        // The flags are set before the activity starts, so onDestroy, which runs after this
        // thread's finish, sees viewerStartFlag true.
        MyApplication.instance.inViewer = true;
        MyApplication.instance.inViewerBookId = bookId;

        viewerStartFlag = true;

        if (intent != null) startActivity(intent);
    }

    /**
     * Posted to the UI thread because it is called from OpenBookThread.
     */
    private void toast(final int res) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ViewerLoadingActivity.this, res, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
