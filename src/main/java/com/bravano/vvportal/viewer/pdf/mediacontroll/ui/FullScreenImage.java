/*
 * Shows one image from the open book full screen, and a tap anywhere on it closes the view.
 * newInstance puts the path into the fragment arguments, and onCreate reads it back. onCreateView
 * then builds the layout and calls showImage, which pauses all video and decodes the cached file
 * on a new thread. The worker stores a Movie for GIFs or a Bitmap otherwise, then posts message 0.
 * handleMessage runs on the thread that created the Handler and puts the result into a view it
 * creates lazily, unless the fragment has detached.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;

public class FullScreenImage extends Fragment implements Handler.Callback
{
    //fields
    private BookActivity mActivity;
    private MediaManagerInterface mediaManagerInterface;
    private String imagePath;
    /**
     * Set true in onDetach and false in onCreateView; handleMessage checks it so a decode that
     * finishes after detach never touches the views.
     */
    private boolean isViewDetach;
    /**
     * Written by the worker thread before it sends the message, and chooses which branch
     * handleMessage takes.
     */
    private boolean isGifImage;

    //controls
    private RelativeLayout rlFullscreenView;
    //gif_image
    private GifMovieView fullscreenGifView;
    /**
     * Result of the worker's GIF decode, read later by handleMessage.
     */
    private Movie fullscreenMovie;
    //normal_image
    private ImageView fullscreenImageView;
    /**
     * Result of the worker's non-GIF decode, read later by handleMessage.
     */
    private Bitmap fullscreenBitmap;
    //handler
    private Handler mHandler;

    /**
     * The path travels in the arguments bundle under "imagePath", the same key onCreate reads.
     */
    public static FullScreenImage newInstance(String path) {
        FullScreenImage frag = new FullScreenImage();
        Bundle data = new Bundle();
        data.putString("imagePath", path);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        // Arguments are null when the fragment is built without newInstance, which leaves
        // imagePath null.
        if(data != null){
            imagePath = data.getString("imagePath");
        }
        // The Handler binds to the looper of the thread running onCreate, so handleMessage runs
        // there and can change views.
        mHandler = new Handler(this);
        mediaManagerInterface = MediaManager.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isViewDetach = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a BookActivity. The fields used later
        // (fragmentManager, bookState) and the Context for new views all come from this cast.
        mActivity = (BookActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_layout_fullscreen_image, container, false);
        // Reset so a fragment shown again after an earlier detach accepts new results.
        isViewDetach = false;

        //层布局
        getView(v);
        //设置监听
        setView();
        //获取图片
        showImage();
        return v;
    }

    /**
     * Only looks up the container; the returned view is ignored by the caller.
     */
    private View getView(View v){
        rlFullscreenView = (RelativeLayout) v.findViewById(R.id.rl_fullscreen_image_view);
        return v;
    }

    private void setView(){
        rlFullscreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the fragment through the activity's manager is the only way this screen
                // closes.
                FragmentTransaction fragmentTransaction = mActivity.fragmentManager.beginTransaction();
                fragmentTransaction.remove(FullScreenImage.this).commit();
            }
        });
    }

    private void showImage() {
        //停止多媒体
        mediaManagerInterface.pauseAllVideo();

        new Thread(){
            @Override
            public void run() {
                try{
                    // A null result means no cached file exists, so no message is sent and the
                    // screen stays empty.
                    String cacheFilePath = FileUtil.getCacheFile(mActivity.bookState.bookId, imagePath, "startiasoftstartiasoft");
                    if(cacheFilePath != null){
                        String formatString = FileUtil.checkImageType(cacheFilePath);
                        // Any other type string, including null, goes to BitmapFactory.
                        if ("image/gif".equals(formatString)) {
                            //gif格式图片
                            isGifImage = true;
                            fullscreenMovie = Movie.decodeFile(cacheFilePath);
                        } else {
                            //普通图片
                            isGifImage = false;
                            fullscreenBitmap = BitmapFactory.decodeFile(cacheFilePath);
                        }
                        // The message's what value is ignored; it only signals that decoding
                        // finished.
                        mHandler.sendEmptyMessage(0);
                    }

                }catch (Exception e){
                    // On an exception no message is sent, so the screen stays empty.
                    LogTool.error(e);
                }
            }
        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(!isViewDetach){
            if(isGifImage){
                //gif图片
                if (fullscreenGifView == null) {
                    fullscreenGifView = new GifMovieView(mActivity);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    fullscreenGifView.setLayoutParams(layoutParams);
                    rlFullscreenView.addView(fullscreenGifView);
                }

                // decodeFile returns null when it cannot decode, which leaves the view blank.
                if (fullscreenMovie != null){
                    fullscreenGifView.setMovie(fullscreenMovie);
                }
            } else {
                //普通图片
                if(fullscreenImageView == null){
                    fullscreenImageView = new ImageView(mActivity);
                    rlFullscreenView.addView(fullscreenImageView);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    fullscreenImageView.setLayoutParams(layoutParams);
                    fullscreenImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                if (fullscreenBitmap != null){
                    fullscreenImageView.setImageBitmap(fullscreenBitmap);
                }
            }
        }
        // Returning false lets Handler.handleMessage run as well after this callback.
        return false;
    }
}
