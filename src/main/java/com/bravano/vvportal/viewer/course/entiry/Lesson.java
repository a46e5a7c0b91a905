/*
 * Describes one lesson of a course: its position, media and subtitle addresses, duration, size,
 * download progress and state, last playback position and play state. It is Parcelable, so it can
 * be passed between components or nested in a Course lesson list. The Parcel constructor and
 * writeToParcel walk the fourteen fields in one fixed order, and CREATOR rebuilds instances from
 * that stream.
 */
package com.bravano.vvportal.viewer.course.entiry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 课时
 */

public class Lesson implements Parcelable {
    public int lessonId;
    public int lessonCourseId;
    public int lessonCourseType;
    public int lessonNo;
    public String lessonName;
    public String lessonFileUrl;
    public String lessonSubtitleUrl;
    public int lessonHasSubtitle;
    public int lessonDuration;
    public long lessonSize;
    public int lessonDownloadProgress;
    public int lessonDownloadState;
    public int lastPosition;
    public int playState;

    public Lesson(int lessonId, int lessonCourseId,int lessonCourseType, int lessonNo, String lessonName, String lessonFileUrl, String lessonSubtitleUrl
            , int lessonHasSubtitle, int lessonDuration, long lessonSize, int lessonDownloadProgress, int lessonDownloadState, int lastPosition, int playState) {
        this.lessonId = lessonId;
        this.lessonCourseId = lessonCourseId;
        this.lessonCourseType = lessonCourseType;
        this.lessonNo = lessonNo;
        this.lessonName = lessonName;
        this.lessonFileUrl = lessonFileUrl;
        this.lessonSubtitleUrl = lessonSubtitleUrl;
        this.lessonHasSubtitle = lessonHasSubtitle;
        this.lessonDuration = lessonDuration;
        this.lessonSize = lessonSize;
        this.lessonDownloadProgress = lessonDownloadProgress;
        this.lessonDownloadState = lessonDownloadState;
        this.lastPosition = lastPosition;
        this.playState = playState;
    }

    /**
     * Must read exactly in the order writeToParcel writes: ten ints, three strings and one long.
     * For example, lessonSize is the only readLong, so moving it alone would garble every field
     * after it.
     */
    protected Lesson(Parcel in) {
        lessonId = in.readInt();
        lessonCourseId = in.readInt();
        lessonCourseType = in.readInt();
        lessonNo = in.readInt();
        lessonName = in.readString();
        lessonFileUrl = in.readString();
        lessonSubtitleUrl = in.readString();
        lessonHasSubtitle = in.readInt();
        lessonDuration = in.readInt();
        lessonSize = in.readLong();
        lessonDownloadProgress = in.readInt();
        lessonDownloadState = in.readInt();
        lastPosition = in.readInt();
        playState = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same fourteen fields in the sequence the Parcel constructor reads them; a new
     * field must be added at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(lessonId);
        dest.writeInt(lessonCourseId);
        dest.writeInt(lessonCourseType);
        dest.writeInt(lessonNo);
        dest.writeString(lessonName);
        dest.writeString(lessonFileUrl);
        dest.writeString(lessonSubtitleUrl);
        dest.writeInt(lessonHasSubtitle);
        dest.writeInt(lessonDuration);
        dest.writeLong(lessonSize);
        dest.writeInt(lessonDownloadProgress);
        dest.writeInt(lessonDownloadState);
        dest.writeInt(lastPosition);
        dest.writeInt(playState);
    }

    /**
     * Used by Course when it rebuilds its lesson list, as well as for single lessons and arrays.
     */
    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };
}
