/*
 * Shows a course's lessons as a side-panel list whose width is a fixed fraction of the screen
 * width. Course, book and current lesson position come from the arguments set by newInstance and
 * are read again from saved state when the fragment is recreated. onCreateView builds a
 * RecyclerView with a VideoPlaylistAdapter that receives the click listener, then marks the
 * current lesson as playing once the list has been set up. The host then drives the list through
 * setPlayListPlaying, refreshBookObj and notifyAdapterWhenStatusChange, which need the adapter and
 * so work only after onCreateView has run.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.RVWithoutAlphaAnim;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.recyclerview.adapter.VideoPlaylistAdapter;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.course.entiry.Course;

public class VideoPlaylistFragment extends VVPBaseFragment {

    private static final String KEY_COURSE_DATA = "KEY_COURSE_DATA";
    private static final String KEY_CURRENT_LESSON_POS = "KEY_CURRENT_LESSON_POS";
    private static final String KEY_BOOK_DATA = "KEY_BOOK_DATA";

    /**
     * Fraction of the screen width the panel takes: a third on a pad, 0.4 otherwise, so a 1200 px
     * wide phone screen gives a 480 px panel.
     */
    public static final float WIDTH_GRAVITY = DimensionTool.isPad() ? 0.33333334f : 0.4f;

    private ContentVideoActivity mActivity;
    /**
     * Handed to the adapter when the view is built, so it has to be set before onCreateView for
     * clicks to reach it.
     */
    private OnPlaylistClickListener listener;

    private VideoPlaylistAdapter adapter;
    private Course course;

    private int currentLessonPos;
    private Book book;

    private TextView tvCount;
    private RecyclerView rv;

    public static VideoPlaylistFragment newInstance(Course course, Book book, int currentLessonPos) {
        VideoPlaylistFragment videoPlaylistFragment = new VideoPlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_COURSE_DATA, course);
        args.putSerializable(KEY_BOOK_DATA, book);
        args.putInt(KEY_CURRENT_LESSON_POS, currentLessonPos);
        videoPlaylistFragment.setArguments(args);
        return videoPlaylistFragment;
    }

    public void setOnPlaylistClickListener(OnPlaylistClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to ContentVideoActivity; any other host throws
        // ClassCastException here.
        mActivity = (ContentVideoActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first and saved state second, so after recreation the saved values
        // win, including a lesson position changed by setPlayListPlaying.
        initVar();
        restoreData(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_COURSE_DATA, course);
        outState.putSerializable(KEY_BOOK_DATA, book);
        outState.putInt(KEY_CURRENT_LESSON_POS, currentLessonPos);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            course = savedInstanceState.getParcelable(KEY_COURSE_DATA);
            book = (Book) savedInstanceState.getSerializable(KEY_BOOK_DATA);
            // Falls back to -1 when the key is absent.
            currentLessonPos = savedInstanceState.getInt(KEY_CURRENT_LESSON_POS, -1);
        }
    }

    private void initVar() {
        Bundle args = getArguments();
        if (args != null) {
            course = args.getParcelable(KEY_COURSE_DATA);
            book = (Book) args.getSerializable(KEY_BOOK_DATA);
            currentLessonPos = args.getInt(KEY_CURRENT_LESSON_POS, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_playlist, container, false);

        // Inflating against container without attaching gives the root layout params from the
        // parent, so this relies on a non-null container; only the width is changed.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = (int) (DimensionTool.getWidthPX() * WIDTH_GRAVITY);

        getViews(view);
        setViews();
        return view;
    }

    private void setViews() {
        // Shows the lesson count in brackets, such as "(12)" for twelve lessons.
        TextTool.setText(tvCount, "(" + course.mLessons.size() + ")");

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));

        adapter = new VideoPlaylistAdapter(mActivity, course, book, listener);
        rv.setAdapter(adapter);
        rv.setItemAnimator(new RVWithoutAlphaAnim());

        // Posting queues the call on the view's message queue, so the playing lesson is marked
        // after this setup pass instead of while the list is still empty on screen.
        rv.post(new Runnable() {
            @Override
            public void run() {
                setPlayListPlaying(currentLessonPos);
            }
        });
    }

    private void getViews(View view) {
        tvCount = (TextView) view.findViewById(R.id.tv_video_playlist_title_count);
        rv = (RecyclerView) view.findViewById(R.id.rv_video_playlist);
    }

    /**
     * Updates the adapter and remembers the index so it is saved in onSaveInstanceState and
     * reapplied after recreation.
     */
    public void setPlayListPlaying(int index) {
        adapter.startPlay(index);
        currentLessonPos = index;
    }

    /**
     * Keeps the field in step with the adapter so the new book is also the one saved with the
     * instance state.
     */
    public void refreshBookObj(Book book) {
        this.book = book;
        adapter.refreshBook(book);
    }

    public void notifyAdapterWhenStatusChange(int pos) {
        adapter.downloadStatusChangeNotify(pos);
    }
}
