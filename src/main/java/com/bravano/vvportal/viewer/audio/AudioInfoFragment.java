/*
 * Shows the author, the current and next track names, and a cover background for the course held
 * by ContentAudioActivity. The cover is looked up in three tiers: first the memory LRU cache, then
 * the disk cache through DecodeTask on the application's executor, then a Volley request whose
 * result fills both caches. The ImageView's tag holds the key of the cover it is waiting for, so a
 * late reply is drawn only if it still matches. The activity pushes track names in through the two
 * setters, which only work once the view exists.
 */
package com.bravano.vvportal.viewer.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.entiry.Course;

public class AudioInfoFragment extends VVPBaseFragment{

    private TextView tvAuthor;
    private TextView tvCurTrack;
    private TextView tvNextTrack;
    private ImageView ivBg;

    private ContentAudioActivity mActivity;

    public AudioInfoFragment() {
    }

    public static AudioInfoFragment newInstance() {
        AudioInfoFragment fragment = new AudioInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for setViews, which reads the course from it; the cast throws if the host is any
        // other activity.
        mActivity = ((ContentAudioActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_info, container, false);
        getViews(view);
        setViews();
        return view;
    }

    private void getViews(View view) {
        tvAuthor = (TextView) view.findViewById(R.id.tv_audio_author);
        tvCurTrack = (TextView) view.findViewById(R.id.tv_audio_cur_track);
        tvNextTrack = (TextView) view.findViewById(R.id.tv_audio_next_track);
        ivBg = (ImageView) view.findViewById(R.id.iv_audio_bg);
    }

    private void setViews() {

        // A null course leaves the layout defaults in place. When a course is present,
        // courseCoverUrl must be non-null because isEmpty is called on it directly.
        Course course = mActivity.course;
        if (course != null) {

            TextTool.setText(tvAuthor, course.courseAuthor);

            if (course.courseCoverUrl.isEmpty()) {
                ivBg.setImageResource(R.mipmap.bg_course_audio);

            } else {

                String coverUrl = DownloadTool.getServerUrl(course.courseCoverUrl);
                // The ".audio" suffix keeps this cache entry apart from any entry keyed by the
                // same URL without it.
                String key = VVPMD5.md5(coverUrl + ".audio");

                Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(key);
                if (bitmapFromCache != null) {
                    ivBg.setImageBitmap(bitmapFromCache);
                } else {
                    // The view is tagged before loading starts, so the network callbacks can check
                    // whether this view still wants this image.
                    ivBg.setTag(key);
                    new DecodeTask(key, coverUrl).executeOnExecutor(MyApplication.instance.executorService);
                }
            }
        }

        mActivity.setLessonName(null);
    }

    /**
     * Returns false while the view is not yet created (tvCurTrack is null), so the caller knows
     * the name was not shown and can set it again later.
     */
    public boolean setCurTrackName(String name) {
        if (tvCurTrack != null) {
            TextTool.setText(tvCurTrack, name);
            return true;
        }
        return false;
    }

    public boolean setNextTrackName(String name) {
        if (tvNextTrack != null) {
            TextTool.setText(tvNextTrack, name);
            return true;
        }
        return false;
    }

    /**
     * Reads the cover from the disk cache off the main thread. Back on the main thread it either
     * shows the cover and promotes it to the memory cache, or falls back to the network. The
     * varargs params are not read; the key and URL come through the constructor.
     */
    class DecodeTask extends AsyncTask<String, Void, Bitmap> {

        private final String key;
        private final String coverUrl;

        public DecodeTask(String key, String coverUrl) {
            this.key = key;
            this.coverUrl = coverUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return MyApplication.instance.mDiskCache.getImageSync(key);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
                ivBg.setImageBitmap(bitmap);
            } else {
                getBitmapFromNet(coverUrl, key);
            }
        }
    }

    private void getBitmapFromNet(final String coverUrl, final String key) {
        // Passing 0 for the maximum width and height means no size limit, so the bitmap is decoded
        // at full size.
        ImageRequest request = new ImageRequest(coverUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                String ivKey = (String) ivBg.getTag();

                // Both caches are filled even if the view has moved on, so the next request for
                // this key is served from memory.
                MyApplication.instance.mMemoryCache.addToLruCache(key, response);

                MyApplication.instance.mDiskCache.putBitmap(key, response);

                // The bitmap is drawn only if the view is still tagged with this key; the isEmpty
                // check covers a view with no tag.
                if (!TextUtils.isEmpty(ivKey) && ivKey.equals(key)) {
                    ivBg.setImageBitmap(response);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the default book background is shown, again only while the tag still
                // matches.
                String ivKey = (String) ivBg.getTag();
                if (!TextUtils.isEmpty(ivKey) && ivKey.equals(key)) {
                    ivBg.setImageResource(R.mipmap.bg_def_book);
                }
            }
        });
        MyApplication.instance.mRequestQueue.add(request);
    }
}
