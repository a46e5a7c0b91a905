/*
 * Collects the media links and background-music entries for the page or page pair on screen and
 * sorts them into per-kind lists that subclasses read. The page media switch itself is left to a
 * subclass, reached through a Handler message. A page change flows through prepareChangePageMedia:
 * it records the read page, empties the page lists and prunes the media cache, then queries the
 * viewer database for the visible pages' links and BGM. Each link then gets its display setting,
 * the links are filtered into the audio lists, and CHANGE_MEDIA_MESSAGE is posted so handleMessage
 * calls changePageMedia. setBookState must run before that first call, since every query keys on
 * bookState's bookId and page numbers.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkSetting;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 管理页内所有媒体播放管理类
 */
public abstract class MediaManagerInterface  implements Handler.Callback {
	/**
	 * The only message code this Handler callback acts on; handleMessage ignores any other what
	 * value.
	 */
	private static final int CHANGE_MEDIA_MESSAGE = 0;
	
	/**
	 * The page lists below stay null until the first clear; after that the same list objects are
	 * cleared and refilled on each page change.
	 */
	public ArrayList<MediaBaseEntity> orderAudioArray;
	public ArrayList<MediaBaseEntity> imageAudioArray;
	public ArrayList<MediaBaseEntity> linkAudioArray;
	/**
	 * Book-wide BGM, loaded once while the field is null and kept across page changes; only
	 * clearAllPageMediaData empties it.
	 */
	protected ArrayList<MediaBaseEntity> bookBgmAudioArray;
	protected ArrayList<MediaBaseEntity> pageBgmAudioArray;
	/**
	 * Every link of the visible page or pages; the three audio lists above hold subsets of these
	 * same objects.
	 */
	protected ArrayList<MediaBaseEntity> pageAllLinkList;

	public int playAudioLinkIndex;
	public int audioPlayMode;
	public ViewerBookState bookState;

	protected boolean isLand;
	public MediaBaseEntity currentPlayMediaData;
	
	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs this manager, so
	 * changePageMedia runs on that thread after prepareChangePageMedia returns.
	 */
	private Handler mHandler = new Handler(this);

	/** 初始化书籍信息 */
	public void setBookState(ViewerBookState bookState) {
		this.bookState = bookState;
	}

	/**
	 * 切换播放模式
	 */
	public void changeAudioPlayMode(int set) {
		audioPlayMode = set;
	}
	
	/**
	 * synchronized keeps two page changes from interleaving their clear and fill of the shared
	 * lists, and the message is posted only after the lists are complete.
	 */
	public synchronized void prepareChangePageMedia(int readPageNo, boolean isLand, boolean isTurnPage, boolean isRotation) {
		this.isLand = isLand;
		DatabaseWorker.insertReadRecord(bookState.bookId, readPageNo);
		clearCurrentPageMediaData(isTurnPage);
		fillCurrentPageMediaData();
		// The two flags travel as arg1 and arg2, 1 for true and 0 for false; handleMessage decodes
		// them back with == 1.
		Message message = mHandler.obtainMessage(CHANGE_MEDIA_MESSAGE, isTurnPage ? 1 : 0, isRotation ? 1 : 0);
		mHandler.sendMessage(message);
	}
	
	public boolean handleMessage(Message msg) {
		if (msg.what == CHANGE_MEDIA_MESSAGE) {
			changePageMedia(bookState, msg.arg1 == 1, msg.arg2 == 1);
		}
		// Returning true marks every message as handled, including unknown codes.
		return true;
	}
	
	/**
	 *	切换页面时需要页面对应的媒体播放控制
	 * @param bookState	书籍状态
	 * @param isTurnPage 是否为翻页
	 * @param isRotation 是否为旋转屏幕
	 */
	public abstract void changePageMedia(ViewerBookState bookState, final boolean isTurnPage, final boolean isRotation);
	
	public abstract void init(BookActivity activity, FrameLayout baseLayout, ImageButton audioCtrlPlayBtn, ImageButton audioCtrlPrevBtn, ImageButton audioCtrlNextBtn);

	/** 隐藏所有video播放控件 */
	public abstract void hiddenAllEmbedVideoView();
	
	/** 展示所有video播放控件 */
	public abstract void showAllEmbedVideoView();

	/** 后台时触发的事件 */
	public abstract void onEnterBackground();

	/** 前台时触发的事件 */
	public abstract void onEnterForeground();

	/** 删除当前页面的相关媒体控件 */
	public abstract void removeMediaLink();
	
	/** 暂停所有的Video播放 */
	public abstract void pauseAllVideo();
	
	/** 关闭有声书播放 */
	public abstract void closeAudioModeWhenPlayVideo();

	/** 切换音频设定的菊花状态 */
	public abstract void switchAudioLoadInfo(boolean isShow);

	/**
	 * 当页移动放大比例发生变化时
	 * 
	 * @param scalePrecent
	 * @param px
	 * @param py
	 */
	public abstract void changeMediaPageScale(float scalePrecent, float px, float py);

	/**
	 * 当页移动近移位数发生变化时
	 * 
	 * @param moveX
	 * @param moveY
	 */
	public abstract void changeMediaPageTranslate(float moveX, float moveY);
	
	/** 点击事件响应 **/
	public abstract boolean checkClickPageLink(float x, float y);

	/** 展示全屏video播放 */
	public abstract void existFullscreenVideo(int userId, int shopId, int resId, boolean isNet);
	
	/** 展示有声书图标动画 */
	public abstract void showAnimAudioRect();
	
	/** 隐藏有声书图标动画 */
	public abstract void hideAnimAudioRect();
	
	/** 清空播放源 */
	public abstract void clearDataSource();
	
	/** 在播放视频时关闭有声书音频 */
	public abstract void closeAudioModeWhenShowFullscreenVideo();
	
	public abstract void onDestroy();
	
	/** 半屏下收听刷新图书信息 */
	public abstract void refreshLinkImageByMediaIdPageNo(int mediaId, int pageNo);

	/** 保存audioPlayMode用于恢复MediaManager */
	public abstract void onSaveMediaState(Bundle outState);

	/** 恢复有声书的播放模式以及初始化按钮的状态 */
	public abstract void onRestoreMediaState(Bundle savedInstanceState);
	
	/**
	 * 清除当前页媒体的全部信息
	 *
	 */
	protected void clearAllPageMediaData() {
        // Passing true also prunes the book's media cache directory.
        clearCurrentPageMediaData(true);
        if (null != bookBgmAudioArray) {
        	bookBgmAudioArray.clear();
        }
    }
    

	/**
	 * 清除当前页媒体显示信息
	 *
	 */
	private void clearCurrentPageMediaData(boolean isChangePage) {
        if (null != orderAudioArray) {
        	orderAudioArray.clear();
        } else {
        	orderAudioArray = new ArrayList<MediaBaseEntity>();
        }

        if (null != imageAudioArray) {
        	imageAudioArray.clear();
        } else {
        	imageAudioArray = new ArrayList<MediaBaseEntity>();
        }

        if (null != pageBgmAudioArray) {
        	pageBgmAudioArray.clear();
        } else {
        	pageBgmAudioArray = new ArrayList<MediaBaseEntity>();
        }

        if (null != linkAudioArray)	 {
        	linkAudioArray.clear();
        } else {
        	linkAudioArray = new ArrayList<MediaBaseEntity>();
        }

        if (null != pageAllLinkList)	 {
        	pageAllLinkList.clear();
        } else {
        	pageAllLinkList = new ArrayList<MediaBaseEntity>();
        }

        // Book BGM is queried only while this list is null, so later page changes reuse the first
        // result, even when it found nothing.
        if (null == bookBgmAudioArray)	 {
        	bookBgmAudioArray = new ArrayList<MediaBaseEntity>();
        	getBookBgm(bookBgmAudioArray);
        }
        
        //如果是本页有效的翻页
        if (isChangePage) {
        	// Every file in the book's media cache is deleted except the one at the player's last
        	// cache path, so the audio the player last cached keeps its file.
        	String nowAudioCachePath = MediaPlayerModel.getInstance().lastAudioCachePath;
            File cacheDir = FileTool.getMediaCacheDir(bookState.bookId);
        	File[] files = cacheDir.listFiles();
        	// listFiles returns null when the directory is missing or unreadable, and then nothing
        	// is deleted.
        	if (files != null) {
        		for (File file: files) {
        			if (nowAudioCachePath != null && file.getAbsolutePath().equals(nowAudioCachePath)) {
        				continue;
        			}
        			if (file.exists()) {
	    				// Each file is renamed with a "_delete" suffix and then deleted; the
	    				// results of renameTo and delete are not checked.
	    				File deleteFile = new File(file.getAbsolutePath() + "_delete");
	    				file.renameTo(deleteFile);
	    				deleteFile.delete();
        			}
        		}
        	}
        }
    }
	
	/**
	 * 填充有效页数的对应信息
	 */
	private void fillCurrentPageMediaData() {
		// Portrait shows one page, so only leftPageNo is queried. Landscape queries leftPageNo and
		// then rightPageNo, and left entries come first in the merged lists. A page that fails
		// checkMediaValidPage contributes nothing.
		if (!isLand) {
			if (PdfUtil.checkMediaValidPage(isLand, bookState.haveCover, bookState.pageCounts, bookState.bookId, bookState.leftPageNo, bookState.shidu)) {
				getAllLinkInfoByPageNo(bookState.leftPageNo, pageAllLinkList);
				getPageBgmByPageNo(bookState.leftPageNo, pageBgmAudioArray);
			}
		} else {
			ArrayList<MediaBaseEntity> tmpLeftArr = new ArrayList<MediaBaseEntity>();
			ArrayList<MediaBaseEntity> tmpRightArr = new ArrayList<MediaBaseEntity>();

			ArrayList<MediaBaseEntity> tmpBgmLeftArr = new ArrayList<MediaBaseEntity>();
			ArrayList<MediaBaseEntity> tmpBgmRightArr = new ArrayList<MediaBaseEntity>();
			if (PdfUtil.checkMediaValidPage(isLand, bookState.haveCover, bookState.pageCounts, bookState.bookId, bookState.leftPageNo, bookState.shidu)) {
				getAllLinkInfoByPageNo(bookState.leftPageNo, tmpLeftArr);
				getPageBgmByPageNo(bookState.leftPageNo, tmpBgmLeftArr);
			}
			if (PdfUtil.checkMediaValidPage(isLand, bookState.haveCover, bookState.pageCounts, bookState.bookId, bookState.rightPageNo, bookState.shidu)) {
				getAllLinkInfoByPageNo(bookState.rightPageNo, tmpRightArr);
				getPageBgmByPageNo(bookState.rightPageNo, tmpBgmRightArr);
			}
			pageAllLinkList.addAll(tmpLeftArr);
			pageAllLinkList.addAll(tmpRightArr);
			
			pageBgmAudioArray.addAll(tmpBgmLeftArr);
			pageBgmAudioArray.addAll(tmpBgmRightArr);
		}
		
		// Settings are attached before filtering, so the audio lists receive entries that already
		// carry linkShowSetting.
		for (MediaBaseEntity linkInfo : pageAllLinkList) {
			linkInfo.linkShowSetting = getSettingByLink(linkInfo);
		}

		// A link with eventType 2 goes to orderAudioArray whatever its showType. Links with
		// eventType 3 are split by showType: 4 goes to imageAudioArray and 1 goes to
		// linkAudioArray.
		getRectAudioLinkInfo(pageAllLinkList, orderAudioArray);
		getImageAudioLinkInfo(pageAllLinkList, imageAudioArray);
		getLinkAudioLinkInfo(pageAllLinkList, linkAudioArray);
    }

	/**
	 * 媒体与图标的关联检索
	 * 
	 */
	private LinkSetting getSettingByLink(MediaBaseEntity mMediaEntity) {
		// Maps showType to an index into bookState.linkSettingArray: 1 to 1, 2 to 2, 4 to 3, and
		// any other value to 0. For example, showType 4 returns linkSettingArray.get(3).
		int linkFormat = 0;
		// 新的循环图片
		if (mMediaEntity.showType == 1) {
			linkFormat = 1;
			// 圆型
		} else if (mMediaEntity.showType == 2) {
			linkFormat = 2;
			// 有声书
		} else if (mMediaEntity.showType == 4) {
			linkFormat = 3;
		}
		return getLinkFormat(linkFormat);
	}

	/**
	 * 根据媒体类型检索并赋值
	 * 
	 * @param fmt
	 * @return
	 */
	public LinkSetting getLinkFormat(int fmt) {
		LinkSetting resultSetting = null;
		// Returns null when the settings list is null or empty, so links then carry no setting.
		if (bookState.linkSettingArray != null && bookState.linkSettingArray.size() > 0) {
			resultSetting = bookState.linkSettingArray.get(fmt);
		}
		return resultSetting;
	}
	
	/**
	 * 从数据库中检索到BGM信息
	 * 
	 */
	private void getBookBgm(ArrayList<MediaBaseEntity> bgmArray) {
		MediaBaseEntity nowPageBgmEntity;
		// A null row or an SQLException leaves bgmArray unchanged.
		try {
			nowPageBgmEntity = ViewerDAO.getInstance().getBookBgmById(bookState.bookId);
			if (nowPageBgmEntity == null) {
				return;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		bgmArray.add(nowPageBgmEntity);
	}

	/**
	 * 从数据库中检索到BGM信息
	 * 
	 */
	private void getPageBgmByPageNo(int pageNo, ArrayList<MediaBaseEntity> bgmArray) {
		MediaBaseEntity nowPageBgmEntity;
		// Adds at most one entry per page number; a null result or an SQLException adds nothing.
		try {
			nowPageBgmEntity = ViewerDAO.getInstance().getPageBgmByPageNo(bookState.bookId, pageNo);
			if (nowPageBgmEntity == null) {
				return;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		bgmArray.add(nowPageBgmEntity);
	}

	/**
	 * 依据页码检索图书内的媒体、Grout等与图片的映射关系
	 * 
	 * @param pageNo
	 */
	private void getAllLinkInfoByPageNo(int pageNo, ArrayList<MediaBaseEntity> baseArray) {
		ArrayList<MediaBaseEntity> linkArray;
		// Page numbers of 0 or below are skipped.
		if (pageNo > 0) {
			try {
				linkArray = ViewerDAO.getInstance().getBookLinkData(bookState.bookId, pageNo);
			} catch (SQLException e) {
				e.printStackTrace();
				// When the query fails, nothing from this page is added.
				return;
			}
			for (MediaBaseEntity data : linkArray) {
				// Stored coordinates are divided by one million in place on the returned objects,
				// so a positionX of 250000 becomes 0.25.
				data.positionX = data.positionX / 1000000f;
				data.positionY = data.positionY / 1000000f;

				data.positionW = data.positionW / 1000000f;
				data.positionH = data.positionH / 1000000f;
				baseArray.add(data);
			}
		}
	}

	/**
	 * 找到循环播放的链接信息
	 */
	private void getRectAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray, ArrayList<MediaBaseEntity> rectLinkArray) {
		for (MediaBaseEntity linkInfo : allLinkArray) {
			if (linkInfo.eventType == 2) {
				rectLinkArray.add(linkInfo);
			}
		}
	}

	/**
	 * 检索IMAGE关联的音频播放信息
	 */
	private void getImageAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray, ArrayList<MediaBaseEntity> imageLinkArray) {
		for (MediaBaseEntity linkInfo : allLinkArray) {
			if (linkInfo.showType == 4) {
				// 图标类型链接资源
				if (linkInfo.eventType == 3) {
					imageLinkArray.add(linkInfo);
				}
			}
		}
	}

	/**
	 * 检索Link连接关联的音频播放信息
	 */
	private void getLinkAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray, ArrayList<MediaBaseEntity> rectLinkArray) {
		for (MediaBaseEntity linkInfo : allLinkArray) {
			if (linkInfo.showType == 1) {
				if (linkInfo.eventType == 3) {
					rectLinkArray.add(linkInfo);
				}
			}
		}
	}
}
