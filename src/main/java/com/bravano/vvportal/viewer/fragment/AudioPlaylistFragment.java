/*
 * A bottom dialog that lists a course's lessons as an audio playlist and marks the lesson now
 * playing. newInstance packs the course, book and lesson position into the arguments. onCreate
 * reads them back, and saved state then overrides them after recreation. onCreateView builds the
 * list adapter with the click listener and, once the list has been laid out, highlights the
 * current lesson. The host must be a ContentAudioActivity. setPlayListPlaying, refreshBookObj and
 * notifyAdapterWhenStatusChange all use the adapter, so they work only after onCreateView has run.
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
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.recyclerview.adapter.AudioPlaylistAdapter;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.entiry.Course;

public class AudioPlaylistFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    /**
     * Both the argument bundle and the saved-state bundle use these keys, so initVar and
     * restoreData read the same three values.
     */
    private static final String KEY_COURSE_DATA = "KEY_COURSE_DATA";
    private static final String KEY_BOOK_DATA = "KEY_BOOK_DATA";
    private static final String KEY_CURRENT_LESSON_POS = "KEY_CURRENT_LESSON_POS";

    /**
     * Set in onAttach; the cast throws ClassCastException if another activity type hosts this
     * fragment.
     */
    private ContentAudioActivity mActivity;
    /**
     * The adapter gets this reference when setViews runs, so the listener must be set before the
     * view is created. Setting a new one later does not reach an adapter that already exists.
     */
    private OnPlaylistClickListener listener;
    public static AudioPlaylistFragment newInstance(Course course, Book book, int currentLessonPos) {
        AudioPlaylistFragment audioPlaylistFragment = new AudioPlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_COURSE_DATA, course);
        bundle.putSerializable(KEY_BOOK_DATA, book);
        bundle.putInt(KEY_CURRENT_LESSON_POS, currentLessonPos);
        audioPlaylistFragment.setArguments(bundle);
        return audioPlaylistFragment;
    }

    public void setOnPlaylistClickListener(OnPlaylistClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ContentAudioActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference so the destroyed fragment no longer holds on to the listener.
        listener = null;
    }

    private Course course;
    private Book book;
    /**
     * Holds -1 when the bundle it was read from had no position.
     */
    private int currentLessonPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first and saved state second, so a position changed by
        // setPlayListPlaying survives recreation instead of going back to the original argument.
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
            currentLessonPos = savedInstanceState.getInt(KEY_CURRENT_LESSON_POS, -1);
        }
    }

    private void initVar() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            course = bundle.getParcelable(KEY_COURSE_DATA);
            book = (Book) bundle.getSerializable(KEY_BOOK_DATA);
            currentLessonPos = bundle.getInt(KEY_CURRENT_LESSON_POS, -1);
        }
    }

    private TextView tvTitle;
    private TextView tvCount;
    private TextView tvClose;
    private RecyclerView rv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog style and animation are applied before the layout is inflated.
        DialogTool.initDialogStyle(getDialog(),true);
        DialogTool.setDialogAnim(getDialog(),R.style.bot_playlist);
        View view = inflater.inflate(R.layout.fragment_audio_playlist, container, false);
        getViews(view);
        setViews();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist size is reapplied every time the dialog starts.
        DialogTool.setAudioPlaylistSize(getDialog());
    }

    private AudioPlaylistAdapter adapter;

    private void setViews() {
        tvClose.setOnClickListener(this);

        TextTool.setText(tvTitle, getString(R.string.play_list));
        // Shows the lesson count in brackets, so 12 lessons gives "(12)". A course missing from
        // the bundle causes a NullPointerException here.
        TextTool.setText(tvCount, "(" + course.mLessons.size() + ")");

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        adapter = new AudioPlaylistAdapter(mActivity, course, book, listener);
        rv.setAdapter(adapter);
        rv.setItemAnimator(new RVWithoutAlphaAnim());
        // Posting to the list queues the highlight behind the current UI work, so the adapter is
        // attached before startPlay runs.
        rv.post(new Runnable() {
            @Override
            public void run() {
                setPlayListPlaying(currentLessonPos);
            }
        });
    }

    private void getViews(View view) {
        tvTitle = (TextView) view.findViewById(R.id.tv_audio_playlist_title);
        tvCount = (TextView) view.findViewById(R.id.tv_audio_playlist_title_count);
        tvClose = (TextView) view.findViewById(R.id.tv_audio_playlist_close);
        rv = (RecyclerView) view.findViewById(R.id.rv_audio_playlist);
    }

    /**
     * Also stores the position, so onSaveInstanceState keeps the lesson most recently marked.
     */
    public void setPlayListPlaying(int lesson_pos) {
        adapter.startPlay(lesson_pos);
        currentLessonPos = lesson_pos;
    }

    /**
     * Updates the field as well as the adapter, so saved state carries the newest book.
     */
    public void refreshBookObj(Book book) {
        this.book = book;
        this.adapter.refreshBook(book);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_audio_playlist_close:
                // Dismissing with state loss allowed also works after the activity has saved its
                // state.
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Passes the lesson id to the adapter so it can refresh that lesson's download status.
     */
    public void notifyAdapterWhenStatusChange(int lesson_id) {
        adapter.downloadStatusChangeNotify(lesson_id);
    }
}
