/*
 * Wraps the system AudioManager so a caller can request and release music-stream audio focus and
 * learn whether it was granted. It also relays the focus changes the system reports to a callback.
 * Both requests pass this object as the listener, so changes arrive in onAudioFocusChange. That
 * method maps gain, full loss, duckable transient loss and plain transient loss to the four
 * callback methods and ignores any other code.
 */
package com.bravano.vvportal.viewer.course;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private Context mContext;
    private AudioManager audioManager;
    private AudioFocusChangeCallBack focusChangeCallBack;

    public AudioFocusHelper(Context ctx, AudioFocusChangeCallBack changeCallBack) {
        mContext = ctx;
        focusChangeCallBack = changeCallBack;

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus() {
        // True only when the system grants focus at once; any other result returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusChangeCallBack.onGainAudioFocus();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                focusChangeCallBack.onLossAudioFocus();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusChangeCallBack.onLossTransientCanDuckAudioFocus();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusChangeCallBack.onLossTransientAudioFocus();
                break;
        }
    }

    public interface AudioFocusChangeCallBack{
        void onGainAudioFocus();

        void onLossAudioFocus();

        void onLossTransientCanDuckAudioFocus();

        void onLossTransientAudioFocus();
    }
}
