/*
 * A process-wide singleton that holds the audio link being played and the position of the current
 * entry in its URL list. It drives playback either by starting MediaPlayerService with the entity,
 * the index and the book state, or by sending local broadcasts for pause, seek, volume, info and
 * mode changes. Callers first pass the link and state to setAudioLinkParam, then call
 * startPlayAudio. When audioUrlPlayEnd moves past the last URL, MediaManager.audioLinkPlayFinished
 * ends the link, while nextUrlPlaying wraps back to the first URL instead. All this state lives in
 * plain fields shared by every caller.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

public class MediaPlayerModel {

    private ViewerBookState bookState;
    /**
     * volatile makes the double-checked lock in getInstance publish a fully built object to other
     * threads.
     */
    private static volatile MediaPlayerModel instance;
    public MediaBaseEntity mediaModelObj;//需要播放的audio的链接信息
    public String lastAudioCachePath;//最近播放的audio下载地址
    public int urlIndex;//数组地址的位置
    private boolean isAudioPlaying;

    private MediaPlayerModel() {}

    public static MediaPlayerModel getInstance() {
        if (instance == null) {
            synchronized (MediaPlayerModel.class) {
                if (instance == null) {
                    instance = new MediaPlayerModel();
                }
            }
        }
        return instance;
    }

    /**
     * This only stores the link and state and resets the index to 0; nothing plays until
     * startPlayAudio.
     */
    public void setAudioLinkParam(MediaBaseEntity mediaObj, ViewerBookState state) {
        this.mediaModelObj = mediaObj;
        urlIndex = 0;
        bookState = state;
    }

    public void startPlayAudio() {
        urlIndex = 0;
        playAudioWithUrlIndex(this.urlIndex);
    }

    public void nextUrlPlaying() {
        urlIndex++;
        // This wraps around at the end: with 3 URLs, index 2 becomes 3 and is reset to 0. If the
        // list is null, the index just grows and playAudioWithUrlIndex reports the link finished.
        if (mediaModelObj != null && mediaModelObj.eventAudioUrlArray != null && urlIndex >= mediaModelObj.eventAudioUrlArray.size()) {
            urlIndex = 0;
        }
        playAudioWithUrlIndex(this.urlIndex);
    }

    public void pauseAudioPlay() {
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.pause");
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * 根据数组的index播放音频
     */
    private void playAudioWithUrlIndex(int urlIndex) {
        this.urlIndex = urlIndex;
        // A valid index shows the animated audio rectangle and starts the service; a missing list
        // or an out-of-range index ends the link instead.
        if (mediaModelObj != null && mediaModelObj.eventAudioUrlArray != null && urlIndex > -1 && this.urlIndex < mediaModelObj.eventAudioUrlArray.size()) {
            MediaManager.getInstance().showAnimAudioRect();
            startMediaPlayer();
        } else {
            MediaManager.getInstance().audioLinkPlayFinished();
        }
    }

    /**
     * The flag is only stored here; other code sets and reads it.
     */
    public void setAudioPlaying(boolean isAudioPlaying) {
        this.isAudioPlaying = isAudioPlaying;
    }

    public boolean getAudioPlaying() {
        return this.isAudioPlaying;
    }

    public void changeTimePlay(int newCurrent, int id, int index) {
        // Seek and volume requests carry the link id and URL index alongside the new value.
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.change.time");
        intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", id);
        intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", index);
        intent.putExtra("KEY_AUDIO_PARAM_CHANGE_TIME", newCurrent);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public void changeVolumePlay(float newVolume, int id, int index) {
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.change.volume");
        intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", id);
        intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", index);
        intent.putExtra("KEY_AUDIO_PARAM_CHANGE_VOLUME", newVolume);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public void audioPlayError() {
        // A failure switches MediaManager's audio play mode to 0.
        MediaManager.getInstance().changeAudioPlayMode(0);
    }

    public void audioUrlPlayEnd(int objId) {
        // End events from other objects are ignored. Unlike nextUrlPlaying there is no wrap here:
        // with 2 URLs, the end of index 1 gives 2, which finishes the link.
        if (mediaModelObj.objId == objId) {
            urlIndex++;
            playAudioWithUrlIndex(this.urlIndex);
        }
    }


    private void startMediaPlayer() {
        // The entity and the book state both travel to the service as extras, so a missing one is
        // reported through audioPlayError rather than starting the service.
        if (mediaModelObj != null && bookState != null) {
            Intent intent = new Intent(MyApplication.instance, MediaPlayerService.class);
            intent.putExtra("KEY_AUDIO_PARAM_DATA_ENTITY", mediaModelObj);
            intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", urlIndex);
            intent.putExtra("KEY_PDF_STATE_DATA", bookState);
            MyApplication.instance.startService(intent);
        } else {
            audioPlayError();
        }
    }

    public void getAudioPlayInfo() {
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.info.request");
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public void setAudioBackMode(boolean isBackMode) {
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.change.back.front.mode");
        intent.putExtra("KEY_AUDIO_PARAM_CURRENT_INFO", isBackMode);
        BroadcastTool.sendLocalBroadcast(intent);
    }
}
