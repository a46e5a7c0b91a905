/*
 * Holds one subtitle cue and carries it across components in a Parcel. The Parcel constructor
 * reads the fields in the order writeToParcel writes them. CREATOR uses that constructor to
 * rebuild single instances and sizes arrays for them.
 */
package com.bravano.vvportal.viewer.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条字幕（SRT）：序号、开始/结束时间（毫秒）和文字
 */
public class VVPSubtitle implements Parcelable {
    public int id;
    public int start;
    public int end;
    public String text;

    public VVPSubtitle(int id, int start, int end, String text) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.text = text;
    }

    /**
     * Reads id, start, end and text in exactly writeToParcel's order; reordering one side without
     * the other shifts every later field.
     */
    protected VVPSubtitle(Parcel in) {
        id = in.readInt();
        start = in.readInt();
        end = in.readInt();
        text = in.readString();
    }

    public static final Creator<VVPSubtitle> CREATOR = new Creator<VVPSubtitle>() {
        @Override
        public VVPSubtitle createFromParcel(Parcel in) {
            return new VVPSubtitle(in);
        }

        @Override
        public VVPSubtitle[] newArray(int size) {
            return new VVPSubtitle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeString(text);
    }
}
