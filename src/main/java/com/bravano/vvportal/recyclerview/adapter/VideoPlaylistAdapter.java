/*
 * Binds one playlist row per lesson of a course, passing the whole course, the current book and
 * the row position to each holder. Download-state changes and book changes redraw rows, and
 * startPlay moves the playing mark from one lesson to another.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.recyclerview.viewholder.VideoPlaylistHolder;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;

/**
 * 播放列表数据绑定
 */

public class VideoPlaylistAdapter extends RecyclerView.Adapter<VideoPlaylistHolder> {
    private LayoutInflater layoutInflater;
    private OnPlaylistClickListener listener;
    private final Course course;
    private Book book;

    public VideoPlaylistAdapter(Context context, Course course, Book book, OnPlaylistClickListener listener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
        this.course = course;
        this.book = book;
    }

    @Override
    public VideoPlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.holder_video_playlist, parent, false);
        return new VideoPlaylistHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(VideoPlaylistHolder holder, int position) {
        holder.bindModel(course, book, position);
    }

    @Override
    public int getItemCount() {
        // A null course gives an empty list, which also makes every position fail the range checks
        // below.
        return course != null ? course.mLessons.size() : 0;
    }

    /**
     * 个别视频下载状态改变
     *
     * @param position 缓存视频的位置
     */
    public void downloadStatusChangeNotify(int position) {
        // Positions outside the current rows are ignored rather than passed to notifyItemChanged.
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    public void refreshBook(Book book) {
        this.book = book;
        this.notifyDataSetChanged();
    }

    public void startPlay(int pos) {
        if (pos >= 0 && pos < getItemCount()) {
            // 1 = 播放中, 0 = 未播放
            for (Lesson lesson : course.mLessons) {
                // Only the first playing lesson found is cleared. Its row is taken as lessonNo -
                // 1, so lesson numbers are treated as one-based row positions. If pos itself was
                // playing, it is cleared and set again, which refreshes that row twice.
                if (lesson.playState == 1) {
                    lesson.playState = 0;
                    notifyItemChanged(lesson.lessonNo - 1);
                    break;
                }
            }
            course.mLessons.get(pos).playState = 1;
            notifyItemChanged(pos);
        }
    }
}
