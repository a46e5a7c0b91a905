/*
 * Lists parsed lyric lines in a RecyclerView, highlights the line being played and keeps it
 * scrolled into view. The activity drives it: setNewData loads lines from a VVPLrc, setLrcPos
 * moves the highlight, and tapping a line makes onLrcClick ask the activity to seek to that line's
 * time. lastIndex and curIndex survive recreation through the saved-instance bundle, with -1
 * meaning no line. Auto-scrolling is paused while the user drags the list and resumes two seconds
 * after the drag ends.
 */
package com.bravano.vvportal.viewer.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.RVWithoutAlphaAnim;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;

import java.util.ArrayList;

public class AudioLrcFragment extends VVPBaseFragment implements LrcHolder.OnLrcClickListener {

    private static final String LAST_INDEX = "key_last_index";
    private static final String CUR_INDEX = "key_cur_index";
    private static final int LAST_INDEX_DEF = -1;
    private RecyclerView rv;
    /**
     * Set when a drag starts and cleared by the delayed reset; while it is true, setLrcPos
     * highlights but does not scroll.
     */
    public boolean startScroll;
    private LrcAdapter adapter;
    private VVPLrc vvpLrc;
    private ContentAudioActivity mActivity;

    /**
     * The row currently highlighted, or -1. setLrcPos compares against it so that only rows that
     * changed are redrawn.
     */
    private int lastIndex;
    /**
     * The index most recently passed to setLrcPos, or -1; the delayed reset scrolls back to it
     * after a fling.
     */
    private int curIndex;

    private Handler lrcHandler;

    public AudioLrcFragment() {
    }

    public static AudioLrcFragment newInstance() {
        AudioLrcFragment fragment = new AudioLrcFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ContentAudioActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the main thread's looper and must exist before
        // onCreateView registers the scroll listener that posts to it.
        lrcHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_lrc, container, false);
        // Indexes are restored before the views are built, so later setLrcPos calls compare
        // against the saved highlight.
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        return view;
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lastIndex = savedInstanceState.getInt(LAST_INDEX);
            curIndex = savedInstanceState.getInt(CUR_INDEX);
        } else {
            // A fresh fragment starts with no line highlighted.
            setIndexDef();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(LAST_INDEX, lastIndex);
        outState.putInt(CUR_INDEX, curIndex);

    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv_lrc);
    }

    private void setViews() {
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter = new LrcAdapter(mActivity, this);
        rv.setAdapter(adapter);
        rv.setItemAnimator(new RVWithoutAlphaAnim());
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
                // Every other state posts its own reset: SETTLING after a fling, and IDLE when the
                // list stops. A drag that ends in a fling therefore posts two resets.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    startScroll = true;
                } else {

                    // resume following the current line a while after the user stops scrolling
                    lrcHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startScroll = false;

                            // Only the reset posted on SETTLING jumps back to the current line.
                            // The reset from IDLE just re-enables auto-scroll for the next
                            // setLrcPos.
                            if (newState == RecyclerView.SCROLL_STATE_SETTLING) rv.scrollToPosition(curIndex);
                        }
                    }, 2000);
                }
            }
        });

        // Lyrics parsed before this view existed are held on the activity and loaded here; later
        // ones arrive through setNewData.
        if (mActivity.vvpLrc != null) {
            setNewData(mActivity.vvpLrc);
        }
    }

    /**
     * Requires onCreateView to have run, since the adapter is created there.
     */
    public void setNewData(VVPLrc vvpLrc) {
        this.vvpLrc = vvpLrc;
        adapter.refreshData(vvpLrc);
    }

    public void setIndexDef() {
        lastIndex = LAST_INDEX_DEF;
        curIndex = LAST_INDEX_DEF;
    }

    public void setLrcPos(int index) {
        curIndex = index;

        if (lastIndex != index) {
            adapter.setItemSelected(lastIndex, index);
            lastIndex = index;
        }

        if (!startScroll) rv.scrollToPosition(index);
    }

    @Override
    public void onLrcClick(int position) {
        // Positions outside the current list are ignored. The seek target is the line's start time
        // in milliseconds.
        if (vvpLrc != null && position >= 0 && position < vvpLrc.lrcList.size()) {
            VVPLrcModel vvpLrcModel = vvpLrc.lrcList.get(position);
            mActivity.playAudioAtPos(vvpLrcModel.time);
        }
    }

    /**
     * Copies only references from the VVPLrc, so the enable flags it sets land on the same
     * VVPLrcModel objects the activity holds.
     */
    private class LrcAdapter extends RecyclerView.Adapter<LrcHolder> {

        private ArrayList<VVPLrcModel> list;
        private final LayoutInflater inflater;
        private LrcHolder.OnLrcClickListener lrcClickLis;

        public LrcAdapter(Context context, LrcHolder.OnLrcClickListener lrcClickLis) {
            inflater = LayoutInflater.from(context);
            list = new ArrayList<>();
            this.lrcClickLis = lrcClickLis;
        }

        @Override
        public LrcHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.holder_lrc, parent, false);
            LrcHolder lrcHolder = new LrcHolder(view, lrcClickLis);
            return lrcHolder;
        }

        @Override
        public void onBindViewHolder(LrcHolder holder, int position) {
            VVPLrcModel vvpLrcModel = list.get(position);

            holder.bindModel(vvpLrcModel, position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Clears first so a new file's lines replace the old ones rather than appending; vvpLrc
         * must be non-null.
         */
        public void refreshData(VVPLrc vvpLrc) {
            list.clear();
            list.addAll(vvpLrc.lrcList);
            notifyDataSetChanged();
        }

        /**
         * Either index may be -1 or out of range, and that side is then skipped. The first call,
         * with lastIndex -1, only highlights index.
         */
        public void setItemSelected(int lastIndex, int index) {
            int size = list.size();
            if (lastIndex >= 0 && lastIndex < size) {
                list.get(lastIndex).enable = false;
                notifyItemChanged(lastIndex);
            }
            if (index >= 0 && index < size) {
                list.get(index).enable = true;
                notifyItemChanged(index);
            }
        }
    }

}
