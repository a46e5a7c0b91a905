/*
 * Shows one tappable link rectangle over a PDF page. It places the rectangle from the media
 * entity's fractional page coordinates. Depending on showType it draws a styled, optionally
 * blinking highlight, or embeds a video, an image or text from the book cache. Taps are routed by
 * eventType to page, URL or service callbacks on the activity, to audio playback through
 * MediaPlayerModel and the manager's arrays, or to full-screen fragments and the video activity.
 * Worker threads load files and post results to mHandler, which does all view changes on its
 * looper. initLink must run first, since every other method reads the bookState, entity and
 * activity it stores.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.constants.ViewerBookConstants;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkSetting;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PageLinkBox extends PageBox
{
	/**
	 * Message codes for mHandler. Each is a distinct value handled by MyCallBack, so a new code
	 * needs a new case there.
	 */
	private final int		LINK_BILNK		=	0;
	private final int		LINK_HIDDEN		=	1;
	
	private final int		LOAD_TEXTS		=	2;
	private final int		LOAD_IMAGE		=	3;
	
	private final int		SHOW_FULLSCREEN_VIDEO		=	4;
	
	/**
	 * Used by showEmbedText; setTextSize(float) reads 12 as scaled pixels (sp).
	 */
	public final static String DEFAULT_TEXT_COLOR	= "#000000";
	public final static int DEFAULT_TEXT_SIZE = 12;
	
	/**
	 * Written by the text-loading thread, then read by the handler when LOAD_TEXTS arrives.
	 */
	private String	text;
	private View	flashRectView;
	private View	animRectView;
	private Bitmap	embedBitmap;
	private Movie	embedMovie;
	
	private TextView				embedText;
	private ImageView				embedImageView;
	/**
	 * Set by the image thread from whether the cache file existed, so refreshEmbedImage reloads
	 * only after a load that found no file.
	 */
	private boolean					embedImageExist;
	private GifMovieView			embedGifView;
	
	/**
	 * Taken lazily from the entity's linkShowSetting in showLinkStyle; startBlink reads the blink
	 * count from it.
	 */
	private LinkSetting				linkSetting;
	/**
	 * True only while showLinkStyle shows a highlight; the blink thread checks it on each step and
	 * stops once it is false.
	 */
	private boolean					needBlink;
	private Fragment				fullScreenFragment;
	
	/**
	 * Set on detach and cleared in createMediaLink; while it is set the handler ignores every
	 * message and the text reader stops early.
	 */
	private boolean 				isViewDetach;
	private boolean 				isGifImage;
	
	private final Context mContext;
	
	private Handler mHandler;
	/**
	 * Box in the parent's pixel coordinates, computed by setLinkPosition and used by
	 * checkInLinkRect for hit testing.
	 */
	public float boxTop;
	public float boxLeft;
	public float boxWidth;
	public float boxHeight;
	private BookActivity mActivity;
	private boolean isLand;
	private ViewerBookState bookState;
	private boolean isPlayRight;
	
	private LinkEventListener linkEventListener;
	private MediaManagerInterface mngrInterface;
	/**
	 * Non-null only when createMediaLink handled showType 3.
	 */
	private PageLinkVideoBox embedVideo;

	public PageLinkBox(Context context, MediaManagerInterface mngrInterface)
	{
		super(context);
		this.mContext = context;
		this.mngrInterface = mngrInterface;
		// The Handler binds to the creating thread's Looper, so messages posted from worker
		// threads run MyCallBack on that thread.
		this.mHandler = new Handler(new MyCallBack());
		
        setOnClickListener(this);
	}
	
	class MyCallBack implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			//父view脱离当前view时
			if (!isViewDetach)
			{
			    switch (msg.what) 
				{
					case LINK_BILNK:
						// Alpha is toggled between exactly 1 and 0, so each LINK_BILNK message
						// flips the highlight.
						if (flashRectView.getAlpha() == 1)
						{
							hiddenFlashRect();
						}
						else
						{
							showFlashRect();
						}
						break;
						
					case LINK_HIDDEN:
						hiddenFlashRect();
						break;
					
					case LOAD_TEXTS:
						if (embedText != null)
						{
							embedText.setText(text);
						}
						break;
						
					case LOAD_IMAGE:
						// The views are created on the first LOAD_IMAGE only, so a later refresh
						// reuses the same view and just swaps its content.
						if (isGifImage)
						{
							if (embedGifView == null)
							{
								embedGifView = new GifMovieView(mActivity);
								addView(embedGifView);
								RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
								embedGifView.setLayoutParams(layoutParams);
							}
							if (embedMovie != null)
							{
								embedGifView.setMovie(embedMovie);
							}
						}
						else
						{
							if (embedImageView == null)
							{
								embedImageView = new ImageView(mActivity);
								addView(embedImageView);
								RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
								embedImageView.setLayoutParams(layoutParams);
								embedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							}
							
							if (embedBitmap != null)
							{
								embedImageView.setImageBitmap(embedBitmap);
							}
						}
						break;
					case SHOW_FULLSCREEN_VIDEO:
						initFullscreenVideo();
						break;
				}
			}
		    // Returning false lets Handler also run its own handleMessage after this callback.
		    return false;
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Stops queued handler messages and the text-reading loop from touching this view after it
		// leaves the window.
		isViewDetach = true;
	}
	
	@Override
	public void initLink(MediaBaseEntity mMediaEntity, BookActivity activity, ViewerBookState bookState, boolean isPlayRight)
	{
		// resetParam must run before setLinkPosition, because the position math reads bookState,
		// mMediaEntity and isLand.
		resetParam(mMediaEntity, activity, bookState, isPlayRight);
		setLinkPosition();
		try {
			createMediaLink();
		} catch (SdCardNotMountException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void resetParam(MediaBaseEntity mMediaEntity, BookActivity activity, ViewerBookState bookState, boolean isPlayRight)
	{
		this.mActivity = activity;
		isLand = activity.isLand;
		this.bookState = bookState;
		this.mMediaEntity = mMediaEntity;
		this.isPlayRight = isPlayRight;
		// The activity is also the LinkEventListener that receives page, URL and service taps.
		this.setLinkEventListener(activity);
	}
	
	@Override
	public void resetLinkStyle()
	{
		// Only showTypes 1 and 2 are restyled here; type 4 gets its style only when the link is
		// created.
		if (mMediaEntity.showType == 1 || mMediaEntity.showType == 2)
		{
			showLinkStyle();
		}
	}
	
	@Override
	public void setLinkPosition()
	{
		// In portrait, pageX 0, pageW 1000, positionX 0.2 and positionW 0.1 give boxLeft 200 and
		// boxWidth 100. In landscape each page takes half of pageW and the right page is shifted
		// by that half: with pageW 2000 it gives boxLeft 1000 + 200 = 1200 and boxWidth 100.
		boxTop = bookState.pageY + mMediaEntity.positionY * bookState.pageH;
		if (isLand)
		{
			if (isPlayRight)
			{
				boxLeft = bookState.pageX + bookState.pageW / 2 + mMediaEntity.positionX * bookState.pageW / 2;
				boxWidth = mMediaEntity.positionW * (bookState.pageW / 2);
				boxHeight = mMediaEntity.positionH * (bookState.pageH);
			}
			else
			{
				boxLeft = bookState.pageX + mMediaEntity.positionX * bookState.pageW / 2;
				boxWidth = mMediaEntity.positionW * (bookState.pageW / 2);
				boxHeight = mMediaEntity.positionH * (bookState.pageH);
			}
		}
		else
		{
			boxLeft = bookState.pageX + mMediaEntity.positionX * bookState.pageW;
			boxWidth = mMediaEntity.positionW * bookState.pageW;
			boxHeight = mMediaEntity.positionH * bookState.pageH;
		}
		
		//设置布局位置
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
		// There are no params on the first call, so new FrameLayout params are made. Sizes and
		// margins are truncated to int pixels, and the position is carried by the left and top
		// margins.
		if (layoutParams == null)
		{
			layoutParams = new FrameLayout.LayoutParams((int) boxWidth, (int) boxHeight);
		}else{
			layoutParams.width = (int) boxWidth;
			layoutParams.height = (int) boxHeight;
		}
		
		layoutParams.setMargins((int)boxLeft, (int)boxTop, 0, 0);
		setLayoutParams(layoutParams);
		
		setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean checkInLinkRect(float x, float y)
	{
		boolean isInRect = false;
		// The comparisons are strict, so a point exactly on an edge counts as outside.
		if (x > boxLeft && x < boxLeft + boxWidth && y > boxTop && y < boxTop + boxHeight)
		{
			isInRect = true;
		}
		return isInRect;
	}
	
	private void setLinkEventListener(LinkEventListener listener)
	{
		this.linkEventListener = listener;
	}
	
	private void createMediaLink() throws SdCardNotMountException
	{
		// Clears state left from an earlier use of this box so handler messages and blinking work
		// again.
		isViewDetach = false;
		needBlink = false;
		
		//初始化闪烁区域
		initFlashRect();
		
		//初始化动画区域
		initAnimRect();
		
		// showType 1 and 2 show the highlight only, 3 embeds video, 4 shows the highlight plus an
		// image, 5 shows text, and 6 and any other value show nothing extra.
		if(mMediaEntity.showType == 1
				|| mMediaEntity.showType == 2)
		{
			//显示link样式
			showLinkStyle();
		}else if(mMediaEntity.showType == 3)
		{
			//内嵌视频
			showEmbedVideo();
		}else if(mMediaEntity.showType == 4)
		{
			showLinkStyle();
			//显示内嵌图片
			showEmbedImage();
		}else if(mMediaEntity.showType == 5)
		{
			//显示内嵌文本
			showEmbedText();
		}else if(mMediaEntity.showType == 6)
		{
		}
	}

	private void initFlashRect()
	{
		//初始化闪烁效果
		flashRectView = new View(mContext);
		// This full-size overlay starts invisible. It is added before any embedded view, and
		// children added later draw above it.
		flashRectView.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		flashRectView.setVisibility(View.INVISIBLE);
		
		addView(flashRectView);
	}
	
	private void initAnimRect()
	{
		//初始化播放动画
		animRectView = new View(mContext);
		animRectView.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		animRectView.setVisibility(View.INVISIBLE);
		
		addView(animRectView);
	}
	
	private void showEmbedVideo()
	{
		// Fills the whole box; initParameter gets the activity's current orientation.
		embedVideo = new PageLinkVideoBox(mActivity);
		addView(embedVideo);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		embedVideo.setLayoutParams(layoutParams);
		embedVideo.initParameter(mActivity, bookState, mMediaEntity, mActivity.isLand);
	}
	
	@Override
	public void resetEmbedVideo(int playState, int mediaPosition, boolean toolbarIsShow)
	{
		// Does nothing unless this link embeds video.
		if(embedVideo != null)
		{
			embedVideo.resetSmallVideo(playState, mediaPosition, toolbarIsShow);
		}
	}
	
	private void refreshEmbedImage()
	{
		// Reloads only when the previous attempt found no cached file.
		if(!embedImageExist)
		{
			getEmbedImageAndShow();
		}
	}
	
	private void showEmbedImage()
	{
		getEmbedImageAndShow();
	}
	
	private void getEmbedImageAndShow()
	{
		new Thread()
		{
			public void run() {
				try {
					// Runs on a worker thread. When no cache path comes back, nothing is posted
					// and the box stays without an image.
					String cacheFilePath = FileUtil.getCacheFile(bookState.bookId, mMediaEntity.showFilePath, "CACHE_KEY_PLACEHOLDER");
					if(cacheFilePath != null)
					{
						// Recorded before decoding. A file that is missing or cannot be decoded
						// leaves embedMovie or embedBitmap null, and the handler then leaves the
						// view empty.
						embedImageExist = new File(cacheFilePath).exists();
						String formatString = FileUtil.checkImageType(cacheFilePath);
						// The type string from checkImageType picks Movie decoding for GIF
						// animation and Bitmap decoding for everything else.
						if("image/gif".equals(formatString))
						{
							isGifImage = true;
							embedMovie = Movie.decodeFile(cacheFilePath);
						}else{
							isGifImage = false;
							embedBitmap = BitmapFactory.decodeFile(cacheFilePath);
						}
						// The image fields are written on this thread before the post, and the
						// handler reads them afterwards.
						mHandler.sendEmptyMessage(LOAD_IMAGE);
					}
				} catch (Exception e) {
					LogTool.error(e);
				}
			};
		}.start();
	}
	
	private void showEmbedText()
	{
		//初始化TextView
		View view = LayoutInflater.from(mActivity).inflate(R.layout.viewer_layout_link_text_view, null);
		embedText = (TextView) view.findViewById(R.id.tv_embed_view);
		embedText.setTextColor(Color.parseColor(DEFAULT_TEXT_COLOR));
		embedText.setTextSize(DEFAULT_TEXT_SIZE);
		
		//初始化文本
		new Thread()
		{
			public void run() {
				try {
					text = "";
					StringBuilder builder = new StringBuilder();
					FileInputStream fileInputStream = null;
					try {
						String cacheFilePath = com.bravano.vvportal.viewer.pdf.util.FileUtil.getCacheFile(bookState.bookId, mMediaEntity.showFilePath, "CACHE_KEY_PLACEHOLDER");
						if(cacheFilePath == null)
						{
							text = "";
							mHandler.sendEmptyMessage(LOAD_TEXTS);
							return;
						}
						File file = new File(cacheFilePath);
						fileInputStream = new FileInputStream(file);
						InputStreamReader streamReader = new InputStreamReader(fileInputStream);
						BufferedReader reader = new BufferedReader(streamReader);
						String line = "";
						
						// Every line gets a trailing newline, so a file holding "a" and "b" yields
						// "a\nb\n".
						while ((line = reader.readLine()) != null)
						{
							builder.append(line);
							builder.append("\n");
							// On detach, reading stops and nothing is posted, so the handler never
							// sets text on the detached view.
							if (isViewDetach)
							{
								fileInputStream.close();
								text = "";
								return;
							}
						}
						
						text = builder.toString();
					} catch (Exception e) {
						e.printStackTrace();
						// On any read failure the localized load-error string is shown instead of
						// file content.
						text = MyApplication.instance.getString(R.string.link_load_error);
					}finally
					{
						if (fileInputStream != null)
						{
							try {
								fileInputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Posted on both success and error, so the TextView always gets a value unless
					// the view detached.
					mHandler.sendEmptyMessage(LOAD_TEXTS);
				} catch (Exception e) {
					LogTool.error(e);
				}
			};
		}.start();
		
		addView(view);
	}

	@Override
	public void refreshLinkImage(int mediaId, int pageNo)
	{
		// showValue holds the media id as text, so mediaId 42 matches only "42", and only on the
		// same page.
		if (mMediaEntity.pageNo == pageNo && mMediaEntity.showValue.equals(String.valueOf(mediaId)))
		{
			if (mMediaEntity.showType == 3)
			{
				if(embedVideo != null)
				{
					embedVideo.refreshFirstImage();
				}
			}else if (mMediaEntity.showType == 4)
			{
				refreshEmbedImage();
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Taps that were part of a page drag are ignored.
		if (!bookState.isDragAction)
		{
			clickLink(v);
		}
	}
	
	@Override
	public void clickLink(View v)
	{
		// Every tap is counted in statistics before it is dispatched, including taps with an
		// eventType that nothing handles.
		StatisticWorker.clickLink(bookState.bookId, bookState.book.companyId, mMediaEntity.pageNo, bookState.serialNo, mMediaEntity.objId);
		
		// eventType 4, 5 and 6 open full-screen media, 1 goes to a page, 7 to a URL, 2 to
		// read-aloud audio, 3 to normal audio and 10 to a service. The non-audio types first
		// switch the audio mode to 0.
		if(		mMediaEntity.eventType == 4
				|| mMediaEntity.eventType == 5
				|| mMediaEntity.eventType == 6)
		{
			mngrInterface.changeAudioPlayMode(0);
			
			clickFullScreenMediaLink();
			
		}else if(mMediaEntity.eventType == 1)
		{
			mngrInterface.changeAudioPlayMode(0);
			
			linkEventListener.onLinkToPage(mMediaEntity.eventValue);
			
		}
		else if(mMediaEntity.eventType == 7)
		{
			//切换音频播放状态
			mngrInterface.changeAudioPlayMode(0);
			
			linkEventListener.onLinkToUrl(mMediaEntity.eventValue);
			
		}else if(mMediaEntity.eventType == 2)
		{
			//点击的是链接到朗读音频的link
			clickReadAudioLink();
		}else if(mMediaEntity.eventType == 3)
		{
			//点击的是链接到普通音频的link
			clickNormalAudioLink();
		}
		else if(mMediaEntity.eventType == 10)
		{
			//切换音频播放状态
			mngrInterface.changeAudioPlayMode(0);
			
			//打开外部服务
			linkEventListener.onLinkToService(mMediaEntity.eventValue);
		}
	}
	
	
	/**
	 * 点击的是链接到顺序音频和图片音频的link
	 */
	private void clickNormalAudioLink() {
		
		//判断该link是普通音频图片link
		if(mMediaEntity.showType == 1)
		{
			//切换并记录该link音频状态
			mngrInterface.changeAudioPlayMode(2);
			
			//记录音频link在列表中位置
			for(int index = 0;index < mngrInterface.linkAudioArray.size();index ++)
			{
				// Matches by identity, not equals. If no element is this instance,
				// playAudioLinkIndex keeps its old value.
				MediaBaseEntity entity = mngrInterface.linkAudioArray.get(index);
				if(entity != null)
				{
					if(entity == mMediaEntity)
					{
						mngrInterface.playAudioLinkIndex = index;
						break;
					}
				}
			}
		}else if(mMediaEntity.showType == 4)
		{
			//切换并记录该link音频状态
			mngrInterface.changeAudioPlayMode(6);
			
			//记录音频link在列表中位置
			for(int index = 0;index < mngrInterface.imageAudioArray.size();index ++)
			{
				MediaBaseEntity entity = mngrInterface.imageAudioArray.get(index);
				if(entity != null)
				{
					if(entity == mMediaEntity)
					{
						mngrInterface.playAudioLinkIndex = index;
						break;
					}
				}
			}
		}
		
		// Playback starts for any showType; only types 1 and 4 also switch mode and record the
		// index.
		MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
		mngrInterface.currentPlayMediaData = mMediaEntity;
		//初始化音频文件相关信息
		audioPlayerModel.setAudioLinkParam(mMediaEntity, bookState);
		//开始播放
		audioPlayerModel.startPlayAudio();
		
	}

	/**
	 * 点击的是链接到朗读音频的link
	 */
	private void clickReadAudioLink() {
		
		//判断当前播放link是否和点击的link一样，将音频播放到下一个列表
		if((mngrInterface.currentPlayMediaData != null && mngrInterface.currentPlayMediaData.equals(mMediaEntity) && mMediaEntity.eventType == 2))
		{
			// Tapping the read-aloud link that is already playing moves on to its next URL instead
			// of restarting.
			MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
			
			//播放下一个音频
			audioPlayerModel.nextUrlPlaying();
			
		}else{
			//关闭其余视频播放
			mngrInterface.pauseAllVideo();
			
			// Mode 1 is kept as it is; any other mode becomes 3 before playback.
			if(mngrInterface.audioPlayMode != 1)
			{
				//切换音频播放状态
				mngrInterface.changeAudioPlayMode(3);
			}
			
			if(mMediaEntity.showType == 2)
			{
				//记录音频link在列表中位置
				for(int index = 0;index < mngrInterface.orderAudioArray.size();index ++)
				{
					MediaBaseEntity entity = mngrInterface.orderAudioArray.get(index);
					if(entity != null)
					{
						if(entity == mMediaEntity)
						{
							mngrInterface.playAudioLinkIndex = index;
							break;
						}
					}
				}
				
				
			}
			
			MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
			mngrInterface.currentPlayMediaData = mMediaEntity;
			//初始化音频文件相关信息
			audioPlayerModel.setAudioLinkParam(mMediaEntity, bookState);
			
			//开始播放音频文件
			audioPlayerModel.startPlayAudio();
		
		}
	}

	/**
	 * 点击的是链接到全屏图片，全屏视频，txt的link
	 */
	private void clickFullScreenMediaLink() {
		
		if(mMediaEntity.eventType == 4)
		{
			mngrInterface.currentPlayMediaData = mMediaEntity;
			// An empty eventValue gives media id 0.
			int videoMediaId = TextUtils.isEmpty(mMediaEntity.eventValue) ? 0 : Integer.parseInt(mMediaEntity.eventValue);
			getVideoUrlById(videoMediaId);
			
		}else if (mMediaEntity.eventType == 5)
		{
			//判断文件是否存在,并显示View
			if (!new File(mMediaEntity.eventFilePath).exists())
			{
				// When the file is missing, the load info is shown and no fragment is created.
				mngrInterface.switchAudioLoadInfo(true);
				return;
			}
			fullScreenFragment = FullScreenImage.newInstance(mMediaEntity.eventFilePath);
		}else if (mMediaEntity.eventType == 6)
		{
			//判断文件是否存在,并显示View
			if (!new File(mMediaEntity.eventFilePath).exists())
			{
				mngrInterface.switchAudioLoadInfo(true);
				return;
			}
			fullScreenFragment = FullScreenText.newInstance(mMediaEntity.eventFilePath);
		
		}
		
		//fullScreenFragment添加到Fragment队列中
		if(fullScreenFragment != null)
		{
			if (mMediaEntity.eventType == 4)
			{
				FragmentTransaction transaction = ((BookActivity)mActivity).fragmentManager.beginTransaction();
				transaction.add(R.id.container_fullscreen_link,fullScreenFragment,"tag_frag_fullscreen_video" + mMediaEntity.objId).commit();
				((FullScreenVideo) fullScreenFragment).startVideo();
			}else{
				
				FragmentTransaction transaction = ((BookActivity)mActivity).fragmentManager.beginTransaction();
				// Image and text fragments go into the full-screen container with no tag.
				transaction.add(R.id.container_fullscreen_link,fullScreenFragment).commit();
			}
		}
	}
	
	private String videoUrl;
	private String videoFullUrl;
	private void getVideoUrlById(final int videoMediaId) {
		// Runs on the shared executor; a DAO failure posts nothing, so the UI step runs only with
		// this click's videoUrl.
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try
				{
					try
					{
						// The URL is looked up off the UI thread; the full URL is speedUrl + "/" +
						// videoUrl, and the handler then starts the video activity.
						videoUrl = ViewerDAO.getInstance().getMediaUrlByMediaId(bookState.bookId, videoMediaId);
						videoFullUrl = MyApplication.instance.appInfo.speedUrl + "/" + videoUrl;
						mHandler.sendMessage(mHandler.obtainMessage(SHOW_FULLSCREEN_VIDEO));
					}
					catch (Exception e1){
						e1.printStackTrace();
					}
				}catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}
	
	private void initFullscreenVideo()
	{
		//初始化弹出界面
		MyApplication.instance.videoview = new FullScreenVideoView(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		MyApplication.instance.videoview.setLayoutParams(layoutParams);
		Intent i = new Intent(mActivity, PDFVideoActivity.class);
		boolean hasSubtitle = !TextUtils.isEmpty(mMediaEntity.videoSubtitle);
		int videoMediaId = TextUtils.isEmpty(mMediaEntity.eventValue) ? 0 : Integer.parseInt(mMediaEntity.eventValue);
		//获取第一帧图
		String firstImageUrl = videoUrl.substring(0, videoUrl.lastIndexOf(".")) + ".jpg";
		//图片全路径
		String firstImageFullUrl = MyApplication.instance.appInfo.speedUrl + "/" + firstImageUrl;
		// Stays empty if storage is not mounted.
		String firstImageLocalPath = "";
		try {
			File file = FileTool.getLocalFileByUrl(bookState.bookId, firstImageUrl);
			firstImageLocalPath = file.getAbsolutePath();
		} catch (SdCardNotMountException e) {
			e.printStackTrace();
		}
		// The subtitle flag is sent as 1 or 0. Play state and start position are fixed values; the
		// local and network video paths are both passed along.
		i.putExtra("KEY_HAS_SUBTITLE", hasSubtitle ? 1 : 0);
		i.putExtra("KEY_SUBTITLE_URL", mMediaEntity.videoSubtitle);
		i.putExtra("KEY_FILE_STATUS", mMediaEntity.videoFileStatus);
		i.putExtra("KEY_BOOK_ID", bookState.bookId);
		i.putExtra("KEY_PLAY_STATE", 1);
		i.putExtra("KEY_CURRENT_MEDIA_POSITION", 0);
		i.putExtra("KEY_OFFLINE_READ", bookState.isOffLineRead);
		i.putExtra("KEY_MEDIA_ID", videoMediaId);
		i.putExtra("KEY_LINK_ID", mMediaEntity.objId);
		i.putExtra("KEY_IMAGE_URL", firstImageFullUrl);
		i.putExtra("KEY_IMAGE_LOCAL_PATH", firstImageLocalPath);
		i.putExtra("KEY_PDF_VIDEO_ZOOM", false);
		i.putExtra("KEY_VIDEO_LOCAL_PATH", mMediaEntity.eventFilePath);
		i.putExtra("KEY_VIDEO_NTE_PATH", videoFullUrl);
		i.putExtra("KEY_VIDEO_IS_FROM_LINK", true);
		mActivity.startActivity(i);
	}
	
	private void hiddenFlashRect()
	{
		// Uses alpha rather than visibility, so the view stays visible while the blink toggles it.
		flashRectView.setAlpha(0);
	}
	
	private void showFlashRect()
	{
		flashRectView.setAlpha(1);
	}

	@Override
	public void startBlink() {
		new Thread() {
			public void run() {
				try {

					// 不闪烁或无底纹
					if (linkSetting == null || linkSetting.getLinkBlink() == 0) {
						return;
					}

					// n blinks give 2n+1 toggles, one per LINK_BLINK_TIME. Starting at alpha 1
					// with n = 2, the five toggles end hidden.
					for (int i = 0; i < linkSetting.getLinkBlink() * 2 + 1; i++) {
						if (needBlink) {
							try {
								sleep(ViewerBookConstants.LINK_BLINK_TIME);
								mHandler.sendEmptyMessage(LINK_BILNK);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							// 停止闪烁并隐藏
							mHandler.sendEmptyMessage(LINK_HIDDEN);
							break;
						}

					}

				} catch (Exception e) {
					LogTool.error(e);
				}
			};
		}.start();
	}
	
	@Override
	public void stopBlink()
	{
		// Only clears the flag; the blink thread sees it on its next step.
		needBlink = false; 
	}
	
	@Override
	public void pauseVideoMedia()
	{
		// An embedded video takes precedence over a full-screen video fragment.
		if (embedVideo != null)
		{
			embedVideo.pauseVideo();
		}else if (fullScreenFragment != null && fullScreenFragment instanceof FullScreenVideo)
		{
			((FullScreenVideo)fullScreenFragment).pauseVideo();
		}
	}
	
	@Override
	public void hiddenEmbedVideoView() {
		if (embedVideo != null)
		{
			embedVideo.hiddenVideoView();
		}
	}

	@Override
	public void showEmbedVideoView() {
		if (embedVideo != null)
		{
			embedVideo.showVideoView();
		}
	}
	
	private void showLinkStyle()
	{
		if (linkSetting == null)
		{
			linkSetting = mMediaEntity.linkShowSetting;
		}
		if (linkSetting != null)
		{
			// Display 1 shows the highlight and starts blinking; any other value hides it through
			// alpha 0.
			if (linkSetting.getLinkDisplay() == 1)
			{
				flashRectView.setVisibility(View.VISIBLE);
				needBlink = true;
				
				settingDrawable(linkSetting, flashRectView);
				startBlink();
			}else
			{
				hiddenFlashRect();
			}
		}
	}
	
	@Override
	public void showAudioAnimRectColorByUrlIndex(int urlIndex)
	{
		//获取播放格式
		int linkFormat = 4;
		if (urlIndex == 1)
		{
			linkFormat = 5;
		}
		LinkSetting setting = MediaManager.getInstance().getLinkFormat(linkFormat);
		//设置颜色
		settingDrawable(setting, animRectView);
	}
	
	@Override
	public void hiddenAudioAnimRectColor()
	{
		// Only read-aloud links (eventType 2) hide their animation rectangle here.
		if(mMediaEntity != null &&animRectView!= null 
				&& mMediaEntity.eventType == 2)
		{
			animRectView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void settingDrawable(LinkSetting setting, View rectView)
	{
		if (setting != null && rectView != null)
		{
			if (setting.getLinkDisplay() == 1)
			{
				rectView.setVisibility(View.VISIBLE);
				//设置样式
				//设置边框颜色
				int tempBorderColor = Color.parseColor("#" + setting.getLinkBorderColor());
				int borderColorR = Color.red(tempBorderColor);
				int borderColorG = Color.green(tempBorderColor);
				int borderColorB = Color.blue(tempBorderColor);
				int borderColorA = (int)((setting.getLinkBorderOpacity() / 100f) * 255);
				int borderColor = Color.argb(borderColorA, borderColorR, borderColorG, borderColorB);
				//设置填充颜色
				int tempFillColor = Color.parseColor("#" + setting.getLinkFillColor());
				int fillColorR = Color.red(tempFillColor);
				int fillColorG = Color.green(tempFillColor);
				int fillColorB = Color.blue(tempFillColor);
				int fillColorA = (int)((setting.getLinkFillOpacity() / 100f) * 255);
				int fillColor = Color.argb(fillColorA, fillColorR, fillColorG, fillColorB);
				
				int strokeWidth = 2; // 边框宽度
				// 4 dp is scaled by screen density, so density 2.0 gives an 8 px radius; the 2 px
				// stroke is not scaled.
				int roundRadius = (int)(4 * DimensionTool.getDisplayMetrics().density); // 4dp 矩形四个圆角半径
				// Reuses this box's own background drawable when one exists, otherwise makes a new
				// one. Either way it is applied to rectView, not to the box.
				GradientDrawable gd = (GradientDrawable) getBackground();
				if(gd == null)
				{
					gd = new GradientDrawable();
				}
				gd.setColor(fillColor);
				gd.setCornerRadius(roundRadius);
				gd.setStroke(strokeWidth, borderColor);
				
				rectView.setBackground(gd);
			}
		}
	}

	/**
	 * Implemented by the activity given to resetParam; each callback receives the link's
	 * eventValue.
	 */
	public interface LinkEventListener
	{
		void onLinkToPage(String data);
		void onLinkToUrl(String data);
		void onLinkToService(String data);
	}
}
