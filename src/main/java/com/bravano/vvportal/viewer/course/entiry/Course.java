/*
 * Carries one course's metadata, its lesson list and the number of the last lesson, and flattens
 * itself into an Android Parcel so it can travel between components. writeToParcel and the Parcel
 * constructor must handle the twelve fields in exactly the same order and with the same types.
 * CREATOR is the entry point the framework uses to rebuild a course from that stream.
 */
package com.bravano.vvportal.viewer.course.entiry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 课程
 */

public class Course implements Parcelable {
    public int courseId;
    public int courseType;
    public String courseName;
    public String courseAuthor;
    public String courseCoverUrl;
    public String courseMediaUrl;
    public long courseSize;
    public int courseTrial;
    public int courseLessonCount;
    public long courseUpdateTime;
    public ArrayList<Lesson> mLessons;
    public int lastLesson;

    public Course(int courseId, int courseType, String courseName, String courseAuthor, String courseCoverUrl, String courseMediaUrl, long courseSize,int courseTrial
            , int courseLessonCount, long courseUpdateTime, ArrayList<Lesson> mLessons,int lastLesson) {
        this.courseId = courseId;
        this.courseType = courseType;
        this.courseName = courseName;
        this.courseAuthor = courseAuthor;
        this.courseCoverUrl = courseCoverUrl;
        this.courseMediaUrl = courseMediaUrl;
        this.courseSize = courseSize;
        this.courseTrial = courseTrial;
        this.courseLessonCount = courseLessonCount;
        this.courseUpdateTime = courseUpdateTime;
        this.mLessons = mLessons;
        this.lastLesson = lastLesson;
    }

    /**
     * Reads fields back in the order writeToParcel wrote them; adding, removing or reordering a
     * field on one side only would shift every later read.
     */
    protected Course(Parcel in) {
        courseId = in.readInt();
        courseType = in.readInt();
        courseName = in.readString();
        courseAuthor = in.readString();
        courseCoverUrl = in.readString();
        courseMediaUrl = in.readString();
        courseSize = in.readLong();
        courseTrial = in.readInt();
        courseLessonCount = in.readInt();
        courseUpdateTime = in.readLong();
        // Each lesson is rebuilt through Lesson.CREATOR; a list written as null comes back as null
        // rather than empty.
        mLessons = in.createTypedArrayList(Lesson.CREATOR);
        lastLesson = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(courseId);
        dest.writeInt(courseType);
        dest.writeString(courseName);
        dest.writeString(courseAuthor);
        dest.writeString(courseCoverUrl);
        dest.writeString(courseMediaUrl);
        dest.writeLong(courseSize);
        dest.writeInt(courseTrial);
        dest.writeInt(courseLessonCount);
        dest.writeLong(courseUpdateTime);
        dest.writeTypedList(mLessons);
        dest.writeInt(lastLesson);
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * Required by Parcelable; newArray only allocates an array of nulls of the given size.
     */
    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };
}
