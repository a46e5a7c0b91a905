/*
 * Lists a course's lessons as audio playlist rows, one row per lesson, each bound with the shared
 * course, the book and its row position. Row clicks go to the OnPlaylistClickListener handed to
 * every holder. startPlay moves the single playing marker between lessons and redraws only the
 * rows it touches, while refreshBook and downloadStatusChangeNotify redraw after outside changes.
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
import com.bravano.vvportal.recyclerview.viewholder.AudioPlaylistHolder;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;

public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistHolder> {

    private LayoutInflater layoutInflater;
    private OnPlaylistClickListener listener;
    /**
     * May be null, in which case the list shows no rows.
     */
    private final Course course;
    private Book book;

    public AudioPlaylistAdapter(Context context, Course course, Book book, OnPlaylistClickListener listener) {
        layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
        this.course = course;
        this.book = book;
    }

    @Override
    public AudioPlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.holder_audio_playlist, parent, false);
        return new AudioPlaylistHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(AudioPlaylistHolder holder, int position) {
        holder.bindModel(course, book, position);
    }

    @Override
    public int getItemCount() {
        // 返回课程的课数
        return course != null ? course.mLessons.size() : 0;
    }

    /**
     * Clears the first lesson found with playState 1, taking its row as lessonNo - 1, then marks
     * row "to" as playing; e.g. with lesson 3 playing, startPlay(4) redraws rows 2 and 4.
     */
    public void startPlay(int to) {
        // Out-of-range targets are ignored, which covers every target when the course is null or
        // has no lessons.
        if(to < 0 || to >= getItemCount()) {
            return;
        } else {
            for(Lesson lesson : course.mLessons) {
                if(lesson.playState == 1) {
                    lesson.playState = 0;
                    notifyItemChanged(lesson.lessonNo - 1);
                    break;
                }
            }

            course.mLessons.get(to).playState = 1;
            notifyItemChanged(to);
        }
    }

    /**
     * Every row is bound with the book, so all rows are redrawn.
     */
    public void refreshBook(Book book) {
        this.book = book;
        notifyDataSetChanged();
    }

    /**
     * Redraws one row after its download state changes; positions outside the list are ignored.
     */
    public void downloadStatusChangeNotify(int position) {
        if(position < 0 || position >= getItemCount()) {
            return;
        } else {
            notifyItemChanged(position);
        }
    }
}
