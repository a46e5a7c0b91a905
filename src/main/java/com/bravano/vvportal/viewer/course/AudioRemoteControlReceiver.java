/*
 * Turns media-button broadcasts, such as headset or lock-screen keys, into app-local broadcasts
 * the lesson player can listen for. Only key-up events count, so each press acts once. Next and
 * previous map to their own actions, while play/pause and the headset hook share one toggle
 * action.
 */
package com.bravano.vvportal.viewer.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.bravano.vvportal.tools.BroadcastTool;

/**
 * 锁屏要接收到的监听
 */
public class AudioRemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //判断是否是MediaButton事件
        if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
        {
            // A broadcast that carries no key event is ignored.
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(keyEvent != null)
            {
                //确保仅在抬起按钮时调用一次
                if(keyEvent.getAction() == KeyEvent.ACTION_UP)
                {
                    int keyCode = keyEvent.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            pushNextPlay();
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            pushPrePlay();
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            pushPlayOrPause();
                            break;
                    }
                    //关闭事件继续传播
                    abortBroadcast();
                }
            }
        }
    }

    private void pushPlayOrPause() {
        BroadcastTool.sendLocalBroadcast(new Intent("lesson_remote_switch_play"));
    }

    private void pushPrePlay() {
        BroadcastTool.sendLocalBroadcast(new Intent("lesson_remote_prev_play"));
    }

    private void pushNextPlay() {
        BroadcastTool.sendLocalBroadcast(new Intent("lesson_remote_next_play"));
    }
}
