/*
 * Playlist row actions: download, play or pause a Lesson, plus pay and login requests that carry
 * no lesson.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.viewer.course.entiry.Lesson;

public interface OnPlaylistClickListener {

    void onPlaylistDownloadClick(Lesson lesson);

    void onPlaylistPayClick();

    void onPlaylistLoginClick();

    void onPlaylistPlayClick(Lesson lesson);

    void onPlaylistPauseClick(Lesson lesson);
}
