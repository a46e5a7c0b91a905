/*
 * Holds the shared string keys for passing a course id, lesson number and lesson audio path in
 * intents. It also holds the keys and action names for broadcasting lesson play status, progress
 * and audio-decode success, and the int codes for play status.
 */
package com.bravano.vvportal.viewer.course.constants;

/**
 * 课程阅读的常量
 */

public class ViewerCourseConstants {
    /**
     * intent参数
     */
    public static final String KEY_PARAM_COURSE_ID = "KEY_PARAM_COURSE_ID";
    public static final String KEY_PARAM_LESSON_NO = "KEY_PARAM_LESSON_NO";
    public static final String KEY_PARAM_LESSON_AUDIO_PATH = "KEY_PARAM_LESSON_AUDIO_PATH";

    /**
     * broadcast intent参数
     */
    public static final String KEY_PARAM_LESSON_PLAY_STATUS = "KEY_PARAM_LESSON_PLAY_STATUS";
    public static final String KEY_PARAM_LESSON_CURRENT_PROGRESS = "KEY_PARAM_LESSON_CURRENT_PROGRESS";
    public static final String KEY_PARAM_LESSON_PROGRESS = "KEY_PARAM_LESSON_PROGRESS";

    /**
     * broadcast
     */
    public static final String BROADCAST_LESSON_PLAY_STATUS_CHANGE = "com.bravano.vvportal.viewer.lesson.play.status.change";
    public static final String BROADCAST_LESSON_AUDIO_DECODE_SUCCESS = "com.bravano.vvportal.viewer.lesson.audio.decode.Success";

    /**
     * 课程音频播放状态
     * */
    public static abstract class LessonPlayStatus {
        /**
         * STOP and PLAYING are the only two play status codes defined here; the nested class is
         * abstract, so it serves only as a holder of constants.
         */
        public static final int STOP = 0;
        public static final int PLAYING = 1;
    }
}
