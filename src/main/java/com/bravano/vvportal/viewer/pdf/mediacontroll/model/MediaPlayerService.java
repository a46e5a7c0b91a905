/*
 * Plays one audio entry of a media entity as a started service with no binding. onStartCommand
 * reads the book state, the entity and a URL index from the intent. If the source file is missing
 * it asks DownloadManager to fetch it and waits for a matching "jump.over" broadcast. Otherwise it
 * decodes the file on a worker thread and broadcasts decode success back to itself. The receiver
 * then loads the player, and playback runs prepare, then seek to the start time, then start. The
 * progress and end-time timers, loop counting and results reported to MediaPlayerModel all share
 * this instance's fields.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import java.io.File;
import java.util.HashMap;

/**
 * 播放媒体的Service
 */
public class MediaPlayerService extends Service {
	/** Handler **/
	// Timer
	private Handler mHandler;
	/**
	 * Interval in ms between progress broadcasts while the player is playing.
	 */
	private final int UPDATE_PROGRESS_TIME_INTERVAL = 200;
	protected final int MESSAGE_MUSIC_URL_PLAY_FINISH = 1;
	protected final int MESSAGE_LESSON_UPDATE_PROGRESS = 2;

	/** Broadcast **/
	private MediaPlayerReceiver mReceiver;

	/** Player **/
	private MediaPlayer player;
	/**
	 * audioLoopCount of 0 replays without end; for N>0, audioLoopIndex counts finished plays, so
	 * N=3 gives plays at index 0, 1 and 2 before the URL ends.
	 */
	private int audioLoopCount;
	private int audioLoopIndex;

	/**
	 * audioSrcPath is checked with File.exists; audioDecodePath is filled by the worker thread in
	 * decodeMedia and read by the receiver once decoding succeeds.
	 */
	private String audioSrcPath;
	private String audioDecodePath;
	private String audioPWD;
	private int audioObjId;
	private int audioEventType;
	private int audioMediaId;
	/**
	 * Times are milliseconds as MediaPlayer uses them; audioEndTime 0 means play to the natural
	 * end of the file.
	 */
	private int audioStartTime;
	private int audioEndTime;
	private int audioCurrentTime;
	private int audioTotalTime;

	// 是否后台播放
	private boolean isBackGroundPlay;

	/**
	 * Fetched lazily in onStartCommand; its audioPlayMode of 0 makes audioStartPlayHandler pause
	 * instead of start.
	 */
	private MediaManagerInterface mediaManagerInterface;
	private ViewerBookState bookState;
	private MediaBaseEntity playerDataObj;
	/**
	 * Index into eventAudioUrlArray; it is echoed in progress broadcasts and must match incoming
	 * time and volume change requests.
	 */
	private int urlIndex;
	private MediaPlayerModel mMediaPlayerModel;

	/**
	 * Set when playback starts and reset to -1 on error or destroy; it is the id reported to
	 * audioUrlPlayEnd.
	 */
	private int playLinkObjId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears state first, then drops pending messages and the handler, and only then releases
		// the player so no queued tick touches a released player.
		resetVariable();
		removeFinishHandler();
		removePlayer();
		BroadcastTool.unregisterLocalReceiver(mReceiver);
	}

	private void resetVariable() {
		playLinkObjId = -1;
		mMediaPlayerModel.lastAudioCachePath = null;
	}

	/**
	 * Removes every pending message, so both the progress loop and the end-time check stop.
	 */
	public void clearFinishHandler() {
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}

	private void removeFinishHandler() {
		clearFinishHandler();
		mHandler = null;
	}

	private void removePlayer() {
		if (player != null) {
			// The shared model is told playback stopped before the player is released.
			mMediaPlayerModel.setAudioPlaying(false);

			if (player.isPlaying())
				player.stop();

			player.release();
			player = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mMediaPlayerModel = MediaPlayerModel.getInstance();

		// onCreate runs on the main thread, so all timer messages are handled on the main looper.
		mHandler = new Handler(new MediaPlayCallBack());

		if (player == null) {
			player = new MediaPlayer();

			initAudioListener();
		}

		initReceiver();
	}

	private void initReceiver() {
		mReceiver = new MediaPlayerReceiver();
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.download.media.jump.over");
		filter.addAction("com.bravano.vvportal.viewer.media.audio.pause");
		filter.addAction("com.bravano.vvportal.viewer.media.audio.decode.Success");
		filter.addAction("com.bravano.vvportal.viewer.media.audio.info.request");
		filter.addAction("com.bravano.vvportal.viewer.media.audio.change.time");
		filter.addAction("com.bravano.vvportal.viewer.media.audio.change.volume");
		filter.addAction("com.bravano.vvportal.viewer.media.audio.change.back.front.mode");
		// Registered as a local receiver; the service is also the sender of decode.Success.
		BroadcastTool.registerLocalReceiver(mReceiver, filter);
	}

	private void initAudioListener() {
		if (player != null) {
			// 播放器准备完成
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Duration is kept for info replies when no end time is set.
					audioTotalTime = player.getDuration();
					// 开始播放
					audioStartPlay(audioStartTime);
				}
			});

			// player调用seek
			player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					// This also fires after a seek from changeTimePlayHandler, so a user seek
					// restarts the progress timer and schedules a new end check.
					audioStartPlayHandler();
				}
			});

			// player播放完成
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// 完成播放播放
					oncePlayEnd();
				}
			});

			// player错误
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					playError();
					// Returning true marks the error handled, so MediaPlayer does not also call
					// onCompletion.
					return true;
				}
			});
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any current playback is paused before the new request is read; a null intent from a
		// system restart does nothing.
		if (intent != null) {
			// 暂停播放
			pauseAudioHandler();

			// 获取播放数据
			bookState = (ViewerBookState) intent.getSerializableExtra("KEY_PDF_STATE_DATA");
			playerDataObj = (MediaBaseEntity) intent.getSerializableExtra("KEY_AUDIO_PARAM_DATA_ENTITY");
			urlIndex = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);

			// 获取播放参数
			if (getPlayParamsWithIntent() && !TextUtils.isEmpty(audioSrcPath)) {

				if (mediaManagerInterface == null) {
					mediaManagerInterface = MediaManager.getInstance();
				}

				File audioFile = new File(audioSrcPath);
				// 文件不存在
				if (!audioFile.exists()) {
					// Only modes 2, 3 and 6 switch the load info on for a missing file, while an
					// existing file always switches it off.
					if (mediaManagerInterface.audioPlayMode == 2 || mediaManagerInterface.audioPlayMode == 3 || mediaManagerInterface.audioPlayMode == 6) {
						mediaManagerInterface.switchAudioLoadInfo(true);
					}
					// 跳转下载
					jumpDownloadAudioFile();
				} else {
					mediaManagerInterface.switchAudioLoadInfo(false);
					// 解码
					decodeMedia();
				}
			} else {
				// 获取参数失败，播放错误
				playError();
			}
		}

		// The start mode is left at the superclass default.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 获取播放参数
	 * 
	 * @return bool 是否获取成功
	 */
	private boolean getPlayParamsWithIntent() {
		// Fails when the entity or its URL list is null or urlIndex is outside the list.
		if (playerDataObj != null && playerDataObj.eventAudioUrlArray != null && urlIndex > -1 && urlIndex < playerDataObj.eventAudioUrlArray.size()) {
			// url数据map
			HashMap<String, String> audioMap = playerDataObj.eventAudioUrlArray.get(urlIndex);
			// 音频名称
			audioSrcPath = audioMap.get("KEY_FILE_NAME");
			// 解码后音频路径
			audioDecodePath = "";

			String startStr = audioMap.get("KEY_START_TIME");
			String endStr = audioMap.get("KEY_END_TIME");
			String loopStr = audioMap.get("KEY_LOOP_COUNT");

			try {
				// Empty values default to 0; one unparsable value resets all three to start 0, end
				// 0 and loop 1, even values that parsed.
				audioStartTime = TextUtils.isEmpty(startStr) ? 0 : Integer.parseInt(startStr);
				audioEndTime = TextUtils.isEmpty(endStr) ? 0 : Integer.parseInt(endStr);
				audioLoopCount = TextUtils.isEmpty(loopStr) ? 0 : Integer.parseInt(loopStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				audioStartTime = 0;
				audioEndTime = 0;
				audioLoopCount = 1;
			}

			//播放时间
			audioCurrentTime = audioStartTime;
			//密码
			audioPWD = audioMap.get("KEY_MEDIA_PWD");

			//循环次数：只有类型 9 与 8 保留设置的循环次数，其它只播放一次
			switch(playerDataObj.eventType) {
				case 9:
				case 8:
					break;

				default:
					audioLoopCount = 1;
					break;
			}

            //循环索引
            audioLoopIndex = 0;
			//对象ID
			audioObjId = playerDataObj.objId;
			//类型
			audioEventType = playerDataObj.eventType;
			//ID
			audioMediaId = Integer.parseInt(audioMap.get("KEY_MEDIA_ID"));

			return true;
		} else
			return false;
	}

	/**
	 * 跳转下载文件页面
	 */
	private void jumpDownloadAudioFile() {
		if (bookState != null) {
			// Without bookState no download is requested and nothing more happens until the next
			// start.
			DownloadManager.getInstance().mediaJump(bookState.bookId, bookState.book.type, bookState.isOffLineRead, audioObjId, audioEventType, audioMediaId);
		}
	}

	/**
	 * 解码MP3
	 */
	private void decodeMedia() {
		// Decoding runs on the application's executor, so playError may be reached off the main
		// thread.
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 解码文件
					if (bookState != null) {
						// 解码放入缓存文件夹
						audioDecodePath = FileUtil.getCacheFile(bookState.bookId, audioSrcPath, audioPWD);

						if (audioDecodePath != null) {
							// 解码文件存在
							File decodeFile = new File(audioDecodePath);
							boolean isExist = decodeFile.exists();

							if (isExist) {
								// The click statistic is recorded only once the decoded file
								// exists.
								StatisticWorker.clickAudio(bookState.bookId, bookState.book.companyId, playerDataObj.pageNo, bookState.serialNo, audioMediaId);

								mMediaPlayerModel.lastAudioCachePath = audioDecodePath;
								// 发送解码成功广播
								sendDecodeSuccess();
                            } else {
								// 播放失败
								playError();
							}
						} else {
							// 播放失败
							playError();
						}
					} else {
						// 播放失败
						playError();
					}
				} catch (Exception e) {
                    LogTool.error(e);
                }
			}
		});
	}

	/**
	 * 发送解码成功消息
	 */
	private void sendDecodeSuccess(){
		// Going through a broadcast moves player setup from the worker thread to the receiver on
		// the main thread.
		Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.decode.Success");
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * 设置开始播放时间
	 * 
	 * @param time int
	 */
	private void audioStartPlay(int time) {
		player.seekTo(time);
	}

	/**
	 * 开始播放
	 */
	private void audioStartPlayHandler() {
		// A play mode of 0 at the moment the seek completes cancels playback.
		if (mediaManagerInterface.audioPlayMode == 0) {
			// 退出播放
			pauseAudioHandler();
		} else {
			try {
				{
					player.start();
					// 开启timer
					mHandler.removeMessages(MESSAGE_LESSON_UPDATE_PROGRESS);
					mHandler.sendEmptyMessageDelayed(MESSAGE_LESSON_UPDATE_PROGRESS, UPDATE_PROGRESS_TIME_INTERVAL);

					mMediaPlayerModel.setAudioPlaying(true);
					playLinkObjId = playerDataObj.objId;

					if (audioEndTime > 0) {
						// The first end check is set 500 ms before the end time and
						// whetherStopAudio then polls every 10 ms; with end 30000 and position
						// 5000 it fires after 24500 ms, and a negative delay is run at once by
						// Handler.
						mHandler.sendEmptyMessageDelayed(MESSAGE_MUSIC_URL_PLAY_FINISH, audioEndTime - player.getCurrentPosition() - 500);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();

				playError();
			}
		}
	}

	/**
	 * 停止播放
	 */
	private void pauseAudioHandler() {
		// The paused broadcast is sent even when the player was not playing.
		mMediaPlayerModel.setAudioPlaying(false);

		if (player != null && player.isPlaying()) {
			player.pause();
			mHandler.removeMessages(MESSAGE_LESSON_UPDATE_PROGRESS);
		}

		// This also ends the progress loop, because every pending message is removed.
		clearFinishHandler();
		// 通知Acitivty播放停止
		Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.paused");
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * 一次播放结束
	 */
	private void oncePlayEnd() {
		// Event type 8 or foreground play honours the loop count; other background plays end the
		// URL after one pass. Each replay runs decodeMedia again, so it goes back through prepare
		// and the seek to audioStartTime.
		if (audioEventType == 8 || !isBackGroundPlay) {
			// 循环直到0次
			if (audioLoopCount == 0) {
				// 重新播放
				decodeMedia();
			} else {
				// 目前循环index小于设置循环index
				audioLoopIndex++;
                if (audioLoopIndex < audioLoopCount) {
					// 重新播放
					decodeMedia();
				} else {
					// url播放结束
					urlPlayEnd();
				}
			}
		} else {
			urlPlayEnd();
		}
	}

	/**
	 * 一个url播放结束
	 */
	private void urlPlayEnd() {
        // playLinkObjId tells the model which entity finished.
        mMediaPlayerModel.audioUrlPlayEnd(playLinkObjId);
	}

    /**
     * 播放错误
     */
    private void playError() {
		// The cached decode path is cleared and all timers stop before the model is told of the
		// error.
		resetVariable();
		clearFinishHandler();

        mMediaPlayerModel.audioPlayError();
    }

	/**
	 * 改变播放时间
	 */
	private void changeTimePlayHandler(int currentTime, int linkId, int urlIdx) {
		// Applies only while playing and only when the request names the current entity and URL
		// index; the seek then triggers onSeekComplete.
		if (player != null && player.isPlaying() && playerDataObj.objId == linkId && urlIdx == urlIndex) {
			player.seekTo(currentTime);
		}
	}

	/**
	 * Maximum music stream volume, read in getAudioInfo.
	 */
	private int musicMaxValue;

	/**
	 * 当前播放时候的音量
	 * 
	 * @param volume
	 * @param linkId
	 */
	private void changeVolumePlayHandler(float volume, int linkId, int urlIdx) {
		if (player != null && player.isPlaying() && playerDataObj.objId == linkId && urlIdx == urlIndex) {
			AudioManager mAudioManager = (AudioManager) MediaPlayerService.this.getSystemService(Context.AUDIO_SERVICE);
			// The ratio is scaled to the maximum and truncated: a maximum of 15 and volume 0.5
			// give 7.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (musicMaxValue * volume), AudioManager.FLAG_PLAY_SOUND);
		}
	}

	/**
	 * Polling interval in ms once the end-time check is near the end.
	 */
	private final int CHECK_COMPLETE_TIME_INTERVAL = 10;

	/**
	 * 检查播放是否到达结束时间
	 */
	private void whetherStopAudio() {
		mHandler.removeMessages(MESSAGE_MUSIC_URL_PLAY_FINISH);

		audioCurrentTime = player.getCurrentPosition();

		// On reaching the end time, playback pauses, which clears all timers, and then the loop
		// logic decides on replay or URL end.
		if (audioEndTime > 0 && audioCurrentTime >= audioEndTime) {
			// 停止播放
			pauseAudioHandler();

			// 完成了一次播放
			oncePlayEnd();

		} else {
			// 10毫秒后重新检查完成状态
			mHandler.sendEmptyMessageDelayed(MESSAGE_MUSIC_URL_PLAY_FINISH, CHECK_COMPLETE_TIME_INTERVAL);
		}
	}

	/**
	 * 获取音乐播放的信息
	 * 
	 * @return 获取音乐信息数组
	 */
	private String[] getAudioInfo() {
		// While paused, the last value stored by the timer or end check is reported.
		int crtTime;
		if (player.isPlaying())
			crtTime = player.getCurrentPosition();
		else
			crtTime = audioCurrentTime;

		// The reported length is the end time when one is set, else the file duration.
		int i = audioEndTime > 0 ? audioEndTime : audioTotalTime;

		//把媒体音量值转换为比例返回
		AudioManager mAudioManager = (AudioManager) MediaPlayerService.this.getSystemService(Context.AUDIO_SERVICE);
		musicMaxValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int musicCurrentValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The volume is reported as a ratio, for example 7 of 15 gives about 0.467.
		float volumeValue = (float) musicCurrentValue / (float) musicMaxValue;

		int linkId = playerDataObj.objId;
		// Order is fixed: start, current, end or total, volume ratio, link id and URL index;
		// receivers read it by position.
		String[] params = {String.valueOf(audioStartTime), String.valueOf(crtTime), String.valueOf(i), String.valueOf(volumeValue), String.valueOf(linkId), String.valueOf(urlIndex)};
		return params;
	}

	/**
	 * 设置后台播放模式
	 */
	private void callSetBackGroundMode(boolean isBack) {
		// Read by oncePlayEnd to choose between looping and ending the URL.
		isBackGroundPlay = isBack;
	}

	/**
	 * AudioHandler
	 */
	class MediaPlayCallBack implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_MUSIC_URL_PLAY_FINISH:
					whetherStopAudio();
					break;
				case MESSAGE_LESSON_UPDATE_PROGRESS:
					{
						// Progress is broadcast only while playing, but the tick is posted again
						// as long as a player exists.
						if (player != null && player.isPlaying()) {
							audioCurrentTime = player.getCurrentPosition();

							Intent i1 = new Intent("com.bravano.vvportal.viewer.media.audio.progress.response");
							i1.putExtra("KEY_AUDIO_PARAM_LINK_ID", playerDataObj.objId);
							i1.putExtra("KEY_AUDIO_PARAM_URL_INDEX", urlIndex);
							i1.putExtra("KEY_AUDIO_PARAM_CURRENT_TIME", audioCurrentTime);
							BroadcastTool.sendLocalBroadcast(i1);
						}
						if (player != null)
							mHandler.sendEmptyMessageDelayed(MESSAGE_LESSON_UPDATE_PROGRESS, UPDATE_PROGRESS_TIME_INTERVAL);
					}
			}
			// Every message is reported handled, including unknown codes.
			return true;
		}
	}

	class MediaPlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "com.bravano.vvportal.viewer.download.media.jump.over":
					// Decoding resumes only when both the object id and the event type match the
					// pending download.
					int prmLinkId = intent.getIntExtra("jumpLinkId", 0);
					int prmEventType = intent.getIntExtra("jumpEventType", 0);

					if(prmLinkId == audioObjId && prmEventType == audioEventType)
						decodeMedia();

					break;
				case "com.bravano.vvportal.viewer.media.audio.pause":
					pauseAudioHandler();
					break;
				case "com.bravano.vvportal.viewer.media.audio.decode.Success":
					try {
						// reset returns the reused player to idle, which setDataSource needs;
						// prepareAsync then leads to onPrepared.
						player.reset();
						player.setDataSource(audioDecodePath);
						player.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						playError();
					}
					break;
				case "com.bravano.vvportal.viewer.media.audio.info.request":
					// 发送当前位置
					String[] audioInfo = getAudioInfo();
					Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.info.response");
					// The info array is sent under the KEY_SEARCH_ONE_PAGE_RESULT extra.
					i.putExtra("KEY_SEARCH_ONE_PAGE_RESULT", audioInfo);
					BroadcastTool.sendLocalBroadcast(i);
					break;
				case "com.bravano.vvportal.viewer.media.audio.change.time":
					// 播放位置变动
					int changeTime = intent.getIntExtra("KEY_AUDIO_PARAM_CHANGE_TIME", audioCurrentTime);
					int linkId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0);
					int urlIdx = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);
					changeTimePlayHandler(changeTime, linkId, urlIdx);
					break;
				case "com.bravano.vvportal.viewer.media.audio.change.back.front.mode":
					//切换后台/前台播放状态
					boolean isBackMode = intent.getBooleanExtra("KEY_AUDIO_PARAM_CURRENT_INFO", false);
					callSetBackGroundMode(isBackMode);
					break;
				case "com.bravano.vvportal.viewer.media.audio.change.volume":
					// 播放音量变动
					float changeVolume = intent.getFloatExtra("KEY_AUDIO_PARAM_CHANGE_VOLUME", 0.5f);
					int linkId2 = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0);
					int urlIdx2 = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);
					changeVolumePlayHandler(changeVolume, linkId2, urlIdx2);
					break;
			}
		}
	}
}
