/*
 * One timed lyric line: its text, its start time in milliseconds, and whether it is highlighted.
 */
package com.bravano.vvportal.viewer.audio;

public class VVPLrcModel implements Comparable<VVPLrcModel>{
    public String content;
    public int time;
    public boolean enable;

    public VVPLrcModel(String content, int time) {
        this.content = content;
        this.time = time;
    }

    @Override
    public int compareTo(VVPLrcModel another) {
        // Orders lines by ascending start time.
        return this.time - another.time;
    }
}
