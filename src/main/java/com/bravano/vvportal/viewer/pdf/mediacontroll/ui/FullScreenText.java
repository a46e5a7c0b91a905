/*
 * Shows one text file from the open book full screen, with a close button. newInstance puts the
 * path into the arguments, and onCreate reads it back. onCreateView binds the views and calls
 * showText, which pauses all video. showText then reads the cached file line by line on the app's
 * shared executor. Once the text is built, or replaced by an error string, the worker posts
 * message 0, and handleMessage sets it on the TextView unless the fragment has detached.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FullScreenText extends Fragment implements Handler.Callback {
    //fields
    private BookActivity mActivity;
    private MediaManagerInterface mediaManagerInterface;
    private String textPath;
    /**
     * Set true in onDetach. The reader checks it after each line to stop early, and handleMessage
     * checks it before touching the view.
     */
    private boolean isViewDetach;
    /**
     * Built by the worker thread and read by handleMessage after the message arrives.
     */
    private String text;

    //controls
    private RelativeLayout rlFullscreenTextView;
    private ImageView closeBtn;
    private TextView mTextView;

    //handler
    private Handler mHandler;

    public static FullScreenText newInstance(String path) {
        FullScreenText frag = new FullScreenText();
        Bundle data = new Bundle();
        data.putString("textPath", path);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        if (data != null) {
            // Falls back to an empty path when the key is missing.
            textPath = data.getString("textPath", "");
        }
        mHandler = new Handler(this);
        mediaManagerInterface = MediaManager.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isViewDetach = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_layout_fullscreen_text, container, false);
        isViewDetach = false;

        //层布局
        getView(v);
        //设置监听
        setView();
        //获取文本
        showText();
        return v;

    }

    private View getView(View v) {
        rlFullscreenTextView = (RelativeLayout) v.findViewById(R.id.rl_fullscreen_text_view);
        closeBtn = (ImageView) v.findViewById(R.id.aa_lcy_fullscreen_text_close);
        mTextView = (TextView) v.findViewById(R.id.aa_lcy_fullscreen_text_textview);
        // Black text at size 12, which setTextSize(float) measures in scaled pixels.
        mTextView.setTextColor(Color.parseColor("#000000"));
        mTextView.setTextSize(12);
        return v;
    }

    private void setView() {
        // An empty listener still makes the background clickable, so taps are consumed here and do
        // not reach views underneath.
        rlFullscreenTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = mActivity.fragmentManager.beginTransaction();
                fragmentTransaction.remove(FullScreenText.this).commit();
            }
        });
    }

    private void showText() {
        //停止多媒体
        mediaManagerInterface.pauseAllVideo();
        // Runs on the application's shared executor rather than on a new thread.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first so a repeated call does not append to earlier content.
                    text = "";
                    FileInputStream fis = null;
                    try {
                        // If getCacheFile returns null, new File(null) throws
                        // NullPointerException, which is handled below as a load error.
                        fis = new FileInputStream(new File(FileUtil.getCacheFile(mActivity.bookState.bookId, textPath, "startiasoftstartiasoft")));
                        InputStreamReader isr = new InputStreamReader(fis);
                        BufferedReader br = new BufferedReader(isr);
                        String content;
                        while ((content = br.readLine()) != null) {
                            // Each line gets a trailing newline; for example, lines "a" and "b"
                            // become "a\nb\n".
                            text += content + "\n";
                            // On detach the partial text is dropped and no message is sent. The
                            // finally block still runs.
                            if (isViewDetach) {
                                fis.close();
                                text = "";
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The error string takes the place of the content, so the user still
                        // receives a message.
                        text = getString(R.string.link_load_error);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached after a full read or a read error, but not after the early return on
                    // detach.
                    mHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(!isViewDetach){
            //显示文本内容
            mTextView.setText(text);
        }
        return false;
    }
}
