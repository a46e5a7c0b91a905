/*
 * One parsed lyric file: its source url, the values from its ti, ar, al and by header lines, and
 * its timed lines in lrcList.
 */
package com.bravano.vvportal.viewer.audio;

import java.util.ArrayList;

public class VVPLrc {
    public String url;
    public String title;
    public String artist;
    public String album;
    public String bySomeBody;
    public String offset;

    /**
     * Starts empty rather than null, so the parser can add to it directly.
     */
    public ArrayList<VVPLrcModel> lrcList = new ArrayList<>();

    @Override
    public String toString() {
        return "VVPLrc{" +
                "title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", bySomeBody='" + bySomeBody + '\'' +
                ", offset='" + offset + '\'' +
                ", lrcList=" + lrcList +
                '}';
    }
}
