/*
 * Serializable holder of a course reader's state: a serial number, an offline-read flag, the shidu
 * flag and a valid lesson number; toString prints all four fields.
 */
package com.bravano.vvportal.viewer.course.variables;

import java.io.Serializable;

/**
 * 保持课程书的阅读状态
 */

public class ViewerCourseState implements Serializable {
    public long serialNo;
    public boolean isOffLineRead;
    public boolean shidu;
    public int validLessonNo;

    @Override
    public String toString() {
        return "ViewerCourseState{" +
                "serialNo=" + serialNo +
                ", isOffLineRead=" + isOffLineRead +
                ", shidu=" + shidu +
                ", validLessonNo=" + validLessonNo +
                '}';
    }
}
