/*
 * Static helpers for the audio and video lesson player. They format playback time as mm:ss, map a
 * seek-bar position to a media position, find and add the toolbar fragment under one shared tag,
 * and pick lessons from a course by index. They also pack player state into an intent, choose
 * between a cached local file and a server URL for a lesson video, and record reading progress.
 * The class has no fields. Lesson positions are zero-based indices into the course's lesson list,
 * while the lesson numbers written to records are one-based.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.fragment.VideoToolbarFragment;

import java.io.File;

public class MultiMediaWorker {

    /**
     * 设置毫秒表示的时间
     * @param tv
     * @param time
     */
    public static void setDurTimeMilli(TextView tv, int time) {
        // Integer division drops the remainder, so 61999 ms is shown as 01:01.
        setDurTimeSecond(tv, time / 1000);
    }

    /**
     * 设置秒表示的时间
     * @param tv
     * @param time
     */
    private static void setDurTimeSecond(TextView tv, int time) {
        String min = "";
        String sec = "";

        // Minutes are not wrapped into hours, so 3725 s gives 62 and 5 and is shown as 62:05. A
        // leading zero is added only to values below 10.
        int minInt = time / 60;
        int secInt = time % 60;

        if (minInt < 10) min += "0" + minInt;
        else min += minInt;

        if (secInt < 10) sec += "0" + secInt;
        else sec += secInt;

        tv.setText(min + ":" + sec);
    }

    /**
     * 根据进度条位置，计算时间轴位置；
     * @param pro
     * @return
     */
    public static int getMediaPosition(int pro, int maxProgress, int videoDuration) {
        // The float division keeps the fraction before scaling. For example, pro 250 of a
        // maxProgress of 1000 on a 60000 ms video gives 0.25 * 60000 = 15000.
        return Math.round(pro * 1.0f / maxProgress * videoDuration);
    }

    /**
     * 得到fragment video_toolbar的实例
     * @param fm
     * @return
     */
    public static VideoToolbarFragment getToolbarFragment(FragmentManager fm) {
        // Returns null when no fragment has been added under this tag, which is the same tag that
        // addToolbarFragment uses.
        return (VideoToolbarFragment) fm.findFragmentByTag("frag_video_toolbar");
    }

    /**
     * 将 video_toolbar fragment 添加到容器中
     * @param ft
     * @param toolbarFrag
     */
    public static void addToolbarFragment(FragmentTransaction ft, Fragment toolbarFrag) {
        ft.add(R.id.container_video_toolbar, toolbarFrag, "frag_video_toolbar");
        // The transaction passed in is committed here, so the caller must not commit it again.
        ft.commit();
    }

    /**
     * 得到当前课程
     * @param course
     * @param currentLesson
     * @return
     */
    public static Lesson getCurLesson(Course course, int currentLesson) {
        Lesson l = null;
        // Returns null for a null course or for an index outside the lesson list.
        if (course != null && currentLesson >= 0 && currentLesson < course.mLessons.size())
            l = course.mLessons.get(currentLesson);
        return l;
    }

    /**
     * 得到下一课程
     * @param course
     * @param currentLesson
     * @return
     */
    public static Lesson getNextLesson(Course course, int currentLesson) {
        Lesson l = null;
        int nextPos = currentLesson + 1;
        // Returns null on the last lesson. For example, with five lessons and currentLesson 4,
        // nextPos is 5, which is past the last index of 4. A null course also gives null.
        if (course != null && course.mLessons.size() - 1 != currentLesson && course.mLessons.size() - 1 >= nextPos) l = course.mLessons.get(nextPos);
        return l;
    }

    /**
     * intent中设置数据
     * @param intent
     * @return
     */
    public static Intent setAudioVideoIntent(Intent intent, Book curBook, Course curCourse, ViewerCourseState courseState) {
        intent.putExtra("KEY_COURSE_DATA", curCourse);
        intent.putExtra("KEY_BOOK_DATA", curBook);
        intent.putExtra("KEY_MEDIA_STATE_DATA", courseState);
        return intent;
    }

    /**
     * 设置要播放课程的文件路径
     * @param l
     */
    public static void setVideoPath(VideoView vv, Lesson l) {
        File fileVideoLessonLocalPath = null;
        // If the SD card is not mounted, the exception is swallowed and the file stays null, which
        // sends playback to the server URL below.
        try {
            fileVideoLessonLocalPath = getVideoLessonLocalPath(l.lessonCourseId, l.lessonFileUrl);
        } catch (SdCardNotMountException e) {
        }

        if (fileVideoLessonLocalPath != null && fileVideoLessonLocalPath.exists()) { //优先考虑是否已缓存
            String localPath = fileVideoLessonLocalPath.getAbsolutePath();
            vv.setVideoPath(localPath);
        } else { //无缓存直接走服务器加载
            String serverPath = getVideoLessonUrl(l.lessonFileUrl);
            Uri uri = Uri.parse(serverPath);
            vv.setVideoURI(uri);
        }
    }

    private static String getVideoLessonUrl(String fileUrl) {
        return DownloadTool.getServerUrl(fileUrl, 22);
    }

    private static File getVideoLessonLocalPath(int courseId, String fileUrl) throws SdCardNotMountException {
        return FileTool.getLocalFileByUrl(courseId, fileUrl);
    }

    public static int getIndexByNo(int lessonNo) {
        int index = 0;
        // Maps a one-based lesson number to a zero-based index. Because 0 is treated as the first
        // lesson, both 0 and 1 give index 0.
        if (lessonNo != 0) index = lessonNo -1;
        return index;
    }

    /**
     * 插入阅读记录
     * @param curCourse
     * @param bufferCourseLessonPos
     * @param msPosition
     */
    public static void insertRecord(Course curCourse, int bufferCourseLessonPos, int msPosition) {
        // Converts the zero-based buffer position to a one-based lesson number, so position 2 is
        // stored as lesson 3. That number goes to the course, to the remote read record and to the
        // local database record. MyApplication.instance.member must be set before this is called.
        curCourse.lastLesson = bufferCourseLessonPos + 1;
        int memberId = MyApplication.instance.member.id;
        int lessonId = bufferCourseLessonPos + 1;
        long readTime = System.currentTimeMillis();
        BookViewerWorker.getInstance().insertCourseReadRecord(curCourse.courseId, memberId, lessonId, msPosition, readTime);
        DatabaseWorker.insertReadRecord(curCourse.courseId, curCourse.lastLesson);
    }
}
